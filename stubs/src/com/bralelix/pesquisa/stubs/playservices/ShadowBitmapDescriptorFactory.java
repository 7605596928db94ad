// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of BitmapDescriptorFactory whose default marker icon holds the hue the app
// asks for.
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Needs no map initialization, unlike the real factory.
 */
@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor defaultMarker(float matiz) {
        return new BitmapDescriptor(ObjectWrapper.wrap(matiz));
    }
}
