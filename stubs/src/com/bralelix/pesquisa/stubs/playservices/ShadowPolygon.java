// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of Polygon holding, instead of the map's renderer, the points and clickable
// flag of the PolygonOptions it was added with and what the app sets on it.
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(Polygon.class)
public class ShadowPolygon {

    private List<LatLng> pontos;
    private boolean clicavel;
    private Object tag;

    static Polygon criar(PolygonOptions opcoes) {
        Polygon poligono = ReflectionHelpers.callConstructor(Polygon.class, ClassParameter.from(zzaa.class, null));
        ShadowPolygon sombra = Shadow.extract(poligono);
        sombra.pontos = new ArrayList<>(opcoes.getPoints());
        sombra.clicavel = opcoes.isClickable();
        return poligono;
    }

    /**
     * Ignores the delegate; the real constructor throws on the null that criar passes.
     */
    @Implementation
    protected void __constructor__(zzaa delegate) {
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return new ArrayList<>(pontos);
    }

    @Implementation
    protected void setPoints(List<LatLng> pontos) {
        this.pontos = new ArrayList<>(pontos);
    }

    @Implementation
    protected boolean isClickable() {
        return clicavel;
    }

    @Implementation
    protected void setClickable(boolean clicavel) {
        this.clicavel = clicavel;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }
}
