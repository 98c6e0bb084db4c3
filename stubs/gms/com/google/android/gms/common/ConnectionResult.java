// Stand-in for Google Play services (no host here has the Play services program): the result codes
// that the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
