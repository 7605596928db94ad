// The app's start on this machine: Robolectric is its host. Starts the stand-in web service,
// points Service.URL at it, launches the manifest's launcher activity and writes a PNG of the
// screen to target/tela.png. Run with: mvn -q test -Dtest=Iniciar
package com.bralelix.pesquisa.stubs;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bralelix.pesquisa.model.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        ServidorWeb servidor = ServidorWeb.iniciar();
        try {
            Service.URL = servidor.url();
            Intent principal = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> lancadores = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(principal, 0);
            Class<? extends android.app.Activity> classe = Class.forName(lancadores.get(0).activityInfo.name)
                    .asSubclass(android.app.Activity.class);
            android.app.Activity tela = Robolectric.buildActivity(classe).setup().get();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            View raiz = tela.getWindow().getDecorView();
            Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagem));
            try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
                imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
            }
            System.out.println("Tela gravada em target/tela.png: " + classe.getName());
        } finally {
            servidor.parar();
        }
    }
}
