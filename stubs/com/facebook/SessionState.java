/*
 * Stand-in for the Facebook SDK's SessionState (sign-in service, not reachable here): the states a
 * stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
    /**
     * The SDK has more states, such as OPENING and CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
