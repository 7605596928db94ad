// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of CameraUpdateFactory whose updates hold the camera position the app asks
// for (ShadowGoogleMap takes it when the app moves the camera).
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    /**
     * Works without map initialization, unlike the real factory, which throws then.
     */
    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng alvo, float zoom) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(CameraPosition.fromLatLngZoom(alvo, zoom))));
    }
}
