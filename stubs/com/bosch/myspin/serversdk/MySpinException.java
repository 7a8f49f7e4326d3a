/* Stand-in for the car head-unit SDK's MySpinException: a call made before the application registered. */
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {
    public MySpinException(String message) {
        super(message);
    }
}
