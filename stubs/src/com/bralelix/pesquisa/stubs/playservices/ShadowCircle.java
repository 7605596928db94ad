// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of Circle holding, instead of the map's renderer, the centre and radius of
// the CircleOptions it was added with and the centre the app moves it to.
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Circle.class)
public class ShadowCircle {

    private LatLng centro;
    private double raio;

    static Circle criar(CircleOptions opcoes) {
        Circle circulo = ReflectionHelpers.callConstructor(Circle.class, ClassParameter.from(zzl.class, null));
        ShadowCircle sombra = Shadow.extract(circulo);
        sombra.centro = opcoes.getCenter();
        sombra.raio = opcoes.getRadius();
        return circulo;
    }

    /**
     * Ignores the delegate; the real constructor throws on the null that criar passes.
     */
    @Implementation
    protected void __constructor__(zzl delegate) {
    }

    @Implementation
    protected LatLng getCenter() {
        return centro;
    }

    @Implementation
    protected void setCenter(LatLng centro) {
        this.centro = centro;
    }

    @Implementation
    protected double getRadius() {
        return raio;
    }
}
