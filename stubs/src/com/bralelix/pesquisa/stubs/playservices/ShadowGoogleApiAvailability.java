// Stand-in for the device's Google Play services app, which Robolectric lacks: a Robolectric
// shadow that reports the services as present, so the code that needs them runs. A test can make
// the device's services report another result with definirResultado; a new application (a new
// test) starts with them present.
package com.bralelix.pesquisa.stubs.playservices;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    private static Application aparelho;
    private static int resultado;

    /** The device's services now report this ConnectionResult code, e.g. SERVICE_VERSION_UPDATE_REQUIRED. */
    public static void definirResultado(int codigo) {
        aparelho = RuntimeEnvironment.getApplication();
        resultado = codigo;
    }

    /**
     * Reports SUCCESS without checking the device, unless a test set another code.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return aparelho == RuntimeEnvironment.getApplication() ? resultado : ConnectionResult.SUCCESS;
    }
}
