// Stand-in for the fused location service of the device's Google Play services app, which
// Robolectric lacks: a Robolectric shadow of the client that
// LocationServices.getFusedLocationProviderClient returns (com.google.android.gms.internal.location.zzbp
// in play-services-location 21.0.1). Like the device's service it keeps the callbacks the app
// registers until the app removes them; a test moves the device with entregar(Location), which
// hands the location to each of them on its looper. The service belongs to the device, so a new
// application (a new test) starts with none.
package com.bralelix.pesquisa.stubs.playservices;

import android.app.Application;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.google.android.gms.internal.location.zzbp")
public class ShadowFusedLocationProviderClient {

    private static Application aparelho;
    private static final Map<LocationCallback, Looper> pedidos = new LinkedHashMap<>();

    /**
     * The request's interval and priority are ignored: a callback gets only what entregar hands
     * it, unlike the device's service.
     */
    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest pedido, LocationCallback callback, Looper looper) {
        pedidos().put(callback, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        pedidos().remove(callback);
        return Tasks.forResult(null);
    }

    /** The device is now at this location: each registered callback receives it on its looper. */
    public static void entregar(Location local) {
        for (Map.Entry<LocationCallback, Looper> pedido : new ArrayList<>(pedidos().entrySet())) {
            new Handler(pedido.getValue()).post(() -> pedido.getKey().onLocationResult(LocationResult.create(List.of(local))));
        }
    }

    private static Map<LocationCallback, Looper> pedidos() {
        if (aparelho != RuntimeEnvironment.getApplication()) {
            aparelho = RuntimeEnvironment.getApplication();
            pedidos.clear();
        }
        return pedidos;
    }
}
