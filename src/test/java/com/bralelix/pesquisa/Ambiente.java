package com.bralelix.pesquisa;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.stubs.ServidorWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Base of the tests: the stand-in web service for each test, and waits on the app's AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Ambiente {

    protected ServidorWeb servidor;

    @Before
    public void iniciarServidor() {
        servidor = ServidorWeb.iniciar();
        Service.URL = servidor.url();
    }

    @After
    public void pararServidor() throws Exception {
        servidor.parar();
        // DbHelper keeps one helper for the process; each test has a new application and database
        Field instancia = DbHelper.class.getDeclaredField("instance");
        instancia.setAccessible(true);
        DbHelper helper = (DbHelper) instancia.get(null);
        if (helper != null) helper.close();
        instancia.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > fim) throw new AssertionError("condição não atingida");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the screen started, waiting for it. */
    public static Intent proximaTela(Activity tela) {
        esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        return shadowOf(tela).getNextStartedActivity();
    }

    /** The text of the latest toast, shown through the app's customtoast layout. */
    public static String textoDoToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txtToast)).getText().toString();
    }
}
