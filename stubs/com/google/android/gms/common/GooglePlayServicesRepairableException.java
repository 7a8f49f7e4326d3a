/* Stand-in for Google Play services' exception: the Play services app needs an install or update by the user. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
