// Stand-in for Google Play services (no host here has the Play services program): the scope under
// which GCM tokens are asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
