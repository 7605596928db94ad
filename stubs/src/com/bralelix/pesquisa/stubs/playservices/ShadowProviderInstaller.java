// Stand-in for the device's Google Play services app, which Robolectric lacks: a Robolectric
// shadow of ProviderInstaller whose install finds the JVM's security provider already current.
package com.bralelix.pesquisa.stubs.playservices;

import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProviderInstaller.class)
public class ShadowProviderInstaller {

    /**
     * Never throws, unlike the real installer.
     */
    @Implementation
    protected static void installIfNeeded(Context context) {
    }
}
