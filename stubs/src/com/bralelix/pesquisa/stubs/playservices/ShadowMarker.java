// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of Marker holding, instead of the map's renderer, the position and title of
// the MarkerOptions it was added with and the position the app moves it to.
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Marker.class)
public class ShadowMarker {

    private LatLng posicao;
    private String titulo;

    static Marker criar(MarkerOptions opcoes) {
        Marker marcador = ReflectionHelpers.callConstructor(Marker.class, ClassParameter.from(zzx.class, null));
        ShadowMarker sombra = Shadow.extract(marcador);
        sombra.posicao = opcoes.getPosition();
        sombra.titulo = opcoes.getTitle();
        return marcador;
    }

    /**
     * Ignores the delegate; the real constructor throws on the null that criar passes.
     */
    @Implementation
    protected void __constructor__(zzx delegate) {
    }

    @Implementation
    protected LatLng getPosition() {
        return posicao;
    }

    @Implementation
    protected void setPosition(LatLng posicao) {
        this.posicao = posicao;
    }

    @Implementation
    protected String getTitle() {
        return titulo;
    }
}
