/*
 * Robolectric tests of the login screen NovaTelaInicialView. They cover the header texts (version,
 * update date, Android id), when the connect button is enabled, online and offline login, the
 * wrong-password message, opening the privacy policy PDF, switching the day/night theme, upgrading
 * an older database file, and startup when Google Play services needs an update. abrir launches
 * the screen with no intent extras. entrar fills the login and password and taps connect, after
 * which the tests read the next started intent or the latest toast.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.stubs.playservices.ShadowGoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class NovaTelaInicialViewTest extends Ambiente {

    private NovaTelaInicialView abrir() {
        return Robolectric.buildActivity(NovaTelaInicialView.class).setup().get();
    }

    /**
     * Typing into both fields before the tap means the connect button is enabled, as the first
     * test shows it must be.
     */
    private void entrar(NovaTelaInicialView tela, String login, String senha) {
        ((EditText) tela.findViewById(R.id.txtLoginMat)).setText(login);
        ((EditText) tela.findViewById(R.id.txtSenhaMat)).setText(senha);
        tela.findViewById(R.id.btnConectarMat).performClick();
    }

    @Test
    public void telaMostraVersaoDataEAndroidIdEHabilitaOBotaoSoComOsDoisCampos() {
        // A known ANDROID_ID is written so the id shown on screen can be compared exactly.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        NovaTelaInicialView tela = abrir();
        // The expected text includes the app's version name, so this assertion changes whenever
        // that name changes.
        assertEquals("Versão: 6.3.0.0", ((TextView) tela.findViewById(R.id.txtVersaoMat)).getText().toString());
        assertTrue(((TextView) tela.findViewById(R.id.txtDataMat)).getText().toString().startsWith("Atualizado em "));
        assertEquals("a1b2c3d4", ((TextView) tela.findViewById(R.id.txtAndroidId)).getText().toString());

        // The button is enabled only while both login and password hold text. Filling only the
        // login keeps it disabled, and clearing the login again disables it.
        assertFalse(tela.findViewById(R.id.btnConectarMat).isEnabled());
        ((EditText) tela.findViewById(R.id.txtLoginMat)).setText("ana");
        assertFalse(tela.findViewById(R.id.btnConectarMat).isEnabled());
        ((EditText) tela.findViewById(R.id.txtSenhaMat)).setText("ana123");
        assertTrue(tela.findViewById(R.id.btnConectarMat).isEnabled());
        ((EditText) tela.findViewById(R.id.txtLoginMat)).setText("");
        assertFalse(tela.findViewById(R.id.btnConectarMat).isEnabled());
    }

    @Test
    public void loginOnlineAbreAListaDePesquisas() {
        NovaTelaInicialView tela = abrir();
        entrar(tela, "ana", "ana123");
        // The next screen is the list, carrying a user whose key is the typed login and
        // sincronizar set to true, and the login screen finishes.
        Intent lista = proximaTela(tela);
        assertEquals(NovaPesquisasView.class.getName(), lista.getComponent().getClassName());
        assertEquals("ana", ((Usuario) lista.getSerializableExtra("usuario")).getChave());
        assertTrue(lista.getBooleanExtra("sincronizar", false));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void semConexaoEntraPeloBancoDepoisDoPrimeiroLogin() {
        // The download stores the user locally first. With no active network, the same credentials
        // still open the list with the stored user, whose id is 1.
        baixarPesquisa("ana", "ana123", 102);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        NovaTelaInicialView tela = abrir();
        entrar(tela, "ana", "ana123");
        Intent lista = proximaTela(tela);
        assertEquals(NovaPesquisasView.class.getName(), lista.getComponent().getClassName());
        assertEquals(1, ((Usuario) lista.getSerializableExtra("usuario")).getId());
    }

    @Test
    public void senhaErradaMostraAMensagemEFicaNaTela() {
        NovaTelaInicialView tela = abrir();
        entrar(tela, "ana", "errada");
        // The test waits for any toast, then checks the message, which also says the first login
        // needs internet. The screen must stay open.
        esperar(() -> textoDoToast() != null);
        assertEquals("Usuário ou senha inválidos, você precisa estar conectado a internet para o primeiro login",
                textoDoToast());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void politicaDePrivacidadeAbreOPdf() {
        NovaTelaInicialView tela = abrir();
        tela.findViewById(R.id.txtPP).performClick();
        // The click starts a chooser. The actual request sits in its EXTRA_INTENT: an ACTION_VIEW
        // of type application/pdf, served through the app's own content authority, with a path
        // ending in PP.pdf.
        Intent escolha = shadowOf(tela).getNextStartedActivity();
        Intent ver = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        Uri uri = ver.getData();
        assertEquals("com.bralelix.pesquisa.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("PP.pdf"));
    }

    @Test
    public void menuTrocaOTemaDiaNoite() {
        NovaTelaInicialView tela = abrir();
        // Choosing dark mode sets the default night mode to YES and restarts the same screen, and
        // normal mode sets it back to NO. This mode is static, so it stays set after the call.
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_modo_escuro));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(NovaTelaInicialView.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_modo_normal));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void inicioQueRefazARespostaComMinimoInteiroGuardaAsRespostas() {
        Context contexto = RuntimeEnvironment.getApplication();
        // Before the screen opens, an older version-1 database is built in the app's database
        // file. Its pesquisa_resposta table declares minimo as an integer and holds one row.
        // Opening the screen lets DbHelper upgrade this file, and the stored answer must survive.
        // If abrir ran first, the helper would create a fresh database instead.
        File arquivo = contexto.getDatabasePath("gds_pesquisa.db");
        arquivo.getParentFile().mkdirs();
        // a database of an older version, where minimo was an integer
        try (SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(arquivo, null)) {
            antigo.execSQL("CREATE TABLE pesquisa_resposta(id int(11),pergunta int(11),seq int(11),resposta varchar(500),"
                    + "aberta varchar(25),ordem int(11),minimo int(11),PRIMARY KEY (id,pergunta,seq))");
            antigo.execSQL("INSERT INTO pesquisa_resposta VALUES (101,1,1,'Sim','n',1,2)");
            // setVersion writes the database's user_version, which SQLiteOpenHelper compares to
            // decide whether to upgrade. The try block closes the file before the helper opens it.
            antigo.setVersion(1);
        }
        abrir();
        try (Cursor c = DbHelper.getHelper(contexto).getReadableDatabase().rawQuery("select resposta from pesquisa_resposta", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Sim", c.getString(0));
        }
    }

    @Implements(ProviderInstaller.class)
    public static class ProviderADesatualizar {
        @Implementation
        protected static void installIfNeeded(Context contexto) throws GooglePlayServicesRepairableException {
            throw new GooglePlayServicesRepairableException(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, "atualizar", new Intent());
        }
    }

    @Test
    @Config(shadows = ProviderADesatualizar.class)
    public void providerDesatualizadoMostraODialogoDoPlayServicesEATelaSegue() {
        NovaTelaInicialView tela = abrir();
        // A dialog is showing, and the version text is still filled in, so screen setup continued
        // past the exception.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) tela.findViewById(R.id.txtVersaoMat)).getText().toString().startsWith("Versão: "));
    }

    @Test
    public void semPlayServicesAtualizadoOMenuAindaTrocaOTema() {
        // ShadowGoogleApiAvailability is set to report that an update is required. The theme menu
        // must still work in that state.
        ShadowGoogleApiAvailability.definirResultado(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        NovaTelaInicialView tela = abrir();
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_modo_escuro));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
