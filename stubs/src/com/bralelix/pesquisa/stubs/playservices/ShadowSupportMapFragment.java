// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of SupportMapFragment whose getMapAsync hands the callback, on the main
// looper as the real one does, the GoogleMap built here for the fragment (ShadowGoogleMap holds
// what the app draws on it).
package com.bralelix.pesquisa.stubs.playservices;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private GoogleMap mapa;

    /**
     * No main-thread check, unlike the real fragment, which throws off it.
     */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (mapa == null) {
            mapa = ReflectionHelpers.callConstructor(GoogleMap.class, ClassParameter.from(IGoogleMapDelegate.class, null));
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mapa));
    }

    /** The map handed to the app (null until the app asks for it). */
    public GoogleMap mapa() {
        return mapa;
    }
}
