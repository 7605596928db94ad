// Stand-in for the map of the device's Google Play services app, which Robolectric lacks: a
// Robolectric shadow of GoogleMap that draws nothing. It holds what the app gives it (map type,
// click listeners, camera position) and hands back Polygon, Marker and Circle objects holding
// what the app gave for them; a test reads them and clicks a polygon as a user would.
package com.bralelix.pesquisa.stubs.playservices;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    private int tipo = GoogleMap.MAP_TYPE_NORMAL;
    private GoogleMap.OnPolygonClickListener cliquePoligono;
    private GoogleMap.OnPolylineClickListener cliqueLinha;
    private CameraPosition camera;
    private final List<Polygon> poligonos = new ArrayList<>();
    private final List<Marker> marcadores = new ArrayList<>();
    private final List<Circle> circulos = new ArrayList<>();

    /**
     * Ignores the delegate; the real constructor throws on null.
     */
    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    @Implementation
    protected void setMapType(int tipo) {
        this.tipo = tipo;
    }

    @Implementation
    protected int getMapType() {
        return tipo;
    }

    @Implementation
    protected void setOnPolygonClickListener(GoogleMap.OnPolygonClickListener listener) {
        cliquePoligono = listener;
    }

    @Implementation
    protected void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
        cliqueLinha = listener;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions opcoes) {
        Polygon poligono = ShadowPolygon.criar(opcoes);
        poligonos.add(poligono);
        return poligono;
    }

    @Implementation
    protected Marker addMarker(MarkerOptions opcoes) {
        Marker marcador = ShadowMarker.criar(opcoes);
        marcadores.add(marcador);
        return marcador;
    }

    @Implementation
    protected Circle addCircle(CircleOptions opcoes) {
        Circle circulo = ShadowCircle.criar(opcoes);
        circulos.add(circulo);
        return circulo;
    }

    @Implementation
    protected void moveCamera(CameraUpdate atualizacao) {
        camera = ObjectWrapper.unwrap(atualizacao.zza());
    }

    /**
     * Jumps at once, unlike the real map, which moves the camera over time.
     */
    @Implementation
    protected void animateCamera(CameraUpdate atualizacao) {
        camera = ObjectWrapper.unwrap(atualizacao.zza());
    }

    /**
     * Null until the app moves the camera; a real map always has a position.
     */
    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    /** The polygons the app added, in order. */
    public List<Polygon> poligonos() {
        return poligonos;
    }

    public List<Marker> marcadores() {
        return marcadores;
    }

    public List<Circle> circulos() {
        return circulos;
    }

    /** A user's tap on the polygon: the map reports it to the listener when it is clickable. */
    public void clicar(Polygon poligono) {
        if (cliquePoligono != null && poligono.isClickable()) {
            cliquePoligono.onPolygonClick(poligono);
        }
    }
}
