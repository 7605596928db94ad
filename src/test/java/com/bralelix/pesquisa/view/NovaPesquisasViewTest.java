/*
 * Robolectric tests of the survey list screen NovaPesquisasView, which shows an online list and a
 * downloaded list. They cover downloading from the online list, the reload and change-user menu
 * items, a synchronization that upgrades a stored survey, the rules for deleting a survey, and
 * refusal of an update package. abrirLista drives the activity's lifecycle step by step: it
 * captures the two ListViews right after create, then resumes the activity and waits for both
 * adapters. titulos and excluir then work on those captured fields. contar runs a single-value SQL
 * query against the app's database to check what synchronization or deletion left behind.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Usuario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class NovaPesquisasViewTest extends Ambiente {

    private NovaPesquisasView tela;
    /**
     * Set by abrirLista and replaced on every call, so after reopening the screen the helpers act
     * on the new screen's lists.
     */
    private ListView online, baixadas;

    /** Opens the list as the login does, and waits for both lists. */
    private void abrirLista() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovaPesquisasView.class);
        intent.putExtra("usuario", usuario);
        intent.putExtra("sincronizar", true);
        intent.putExtra("permissaoChecada", true);
        abrirLista(intent);
    }

    private void abrirLista(Intent intent) {
        // Only create() runs here, so the lists can still be found by their resource ids before
        // the later lifecycle steps fill them.
        ActivityController<NovaPesquisasView> controle = Robolectric.buildActivity(NovaPesquisasView.class, intent).create();
        tela = controle.get();
        // taken before the lists are filled, which changes their ids
        online = tela.findViewById(R.id.listPesquisaOnlineMat);
        baixadas = tela.findViewById(R.id.listPesquisaOfflineMat);
        controle.start().postCreate(null).resume().visible();
        // The test waits until both lists have adapters, the point at which titulos and excluir
        // can read them.
        esperar(() -> online.getAdapter() != null && baixadas.getAdapter() != null);
    }

    /**
     * Joins the survey ids of the adapter's items with single spaces. For example, surveys 101 and
     * 102 give "101 102", and an empty list gives "". Each item has to be a Pesquisa, or the cast
     * throws.
     */
    private String titulos(ListView lista) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            s.append(((Pesquisa) lista.getAdapter().getItem(i)).getId()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void listaMostraAsOnlineEAsBaixadasEOToqueNumaOnlineABaixa() {
        // Survey 102 is downloaded and its phase set to "campo". The online list must show 101 and
        // 102, and the downloaded list only 102.
        baixarPesquisa("ana", "ana123", 102);
        servidor.definirFase(102, "campo");
        abrirLista();
        assertEquals("101 102", titulos(online));
        assertEquals("102", titulos(baixadas));
        View linha = baixadas.getAdapter().getView(0, null, baixadas);
        // A downloaded row's detail shows the phase on one line and "Nenhum envio" on the next.
        assertEquals("Fase: campo\nNenhum envio", ((TextView) linha.findViewById(R.id.txtDetalheAdapterHolo)).getText().toString());

        // Position 0 of the online list is 101. Its download screen enables the back button once
        // the download finishes, and the back button returns to the list. Reopening the list from
        // that intent must show both surveys as downloaded.
        online.performItemClick(null, 0, 0);
        DownloadPesquisaView download = Robolectric.buildActivity(DownloadPesquisaView.class, proximaTela(tela)).setup().get();
        download.findViewById(R.id.btnDonwloadMatDownloadPesquisaView).performClick();
        esperar(() -> download.findViewById(R.id.btnVoltarMatDownloadPesquisaView).isEnabled());
        download.findViewById(R.id.btnVoltarMatDownloadPesquisaView).performClick();
        Intent volta = proximaTela(download);
        assertEquals(NovaPesquisasView.class.getName(), volta.getComponent().getClassName());
        abrirLista(volta);
        assertEquals("101 102", titulos(baixadas));
    }

    private long contar(String sql) {
        // Reads the first column of the first row as a long. The query must return a row:
        // otherwise moveToFirst is false and getLong throws. The cursor is closed by
        // try-with-resources.
        try (Cursor c = DbHelper.getHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void menuTrocaUsuarioERecarrega() {
        baixarPesquisa("ana", "ana123", 102);
        abrirLista();
        // Reload restarts the list for the same user with the sincronizar extra. Change-user then
        // starts the login screen and finishes the list.
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_carregarOnLine));
        Intent recarga = shadowOf(tela).getNextStartedActivity();
        assertEquals(NovaPesquisasView.class.getName(), recarga.getComponent().getClassName());
        assertEquals(usuario.getId(), ((Usuario) recarga.getSerializableExtra("usuario")).getId());
        assertTrue(recarga.hasExtra("sincronizar"));
        tela = Robolectric.buildActivity(NovaPesquisasView.class, recarga).setup().get();
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_trocaUsuario));
        assertEquals(NovaTelaInicialView.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void sincronizacaoBaixaANovaVersaoDaPesquisa() {
        baixarPesquisa("ana", "ana123", 101);
        // The server now reports version 4 for survey 101. Opening the list with sincronizar must
        // write that version into the pesquisa table.
        servidor.definirVersaoPesquisa(101, 4);
        abrirLista();
        assertEquals(4, contar("select versao from pesquisa where id=101"));
        List<Map<String, String>> sincronizacoes = servidor.chamadas("sincronizacao.php");
        // Two calls to sincronizacao.php are expected, the second with tipo "a", and the toast
        // must report success except for photos and videos.
        assertEquals(2, sincronizacoes.size());
        assertEquals("a", sincronizacoes.get(1).get("tipo"));
        assertEquals("Pesquisas Sincronizadas com sucesso, menos fotos e videos", textoDoToast());
    }

    /** Long-presses the downloaded survey and picks Excluir in its context menu. */
    private void excluir() {
        // Idling first lets the list lay out its rows. Without it, getChildAt(0) can be null
        // before the context menu is requested.
        shadowOf(Looper.getMainLooper()).idle();
        baixadas.showContextMenuForChild(baixadas.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 of the context menu is the delete item, so this helper breaks if the menu's
        // order changes.
        menu.getListView().performItemClick(null, 2, 2);
    }

    @Test
    public void excluirRemoveAPesquisaEERecusadoComColetaNaoEnviada() {
        baixarPesquisa("ana", "ana123", 101);
        // One unsent interview is enough to block deletion: a toast asks to send it first, and the
        // pesquisa row is still there.
        gravarEntrevista(101, 1, Map.of(1, 1));
        abrirLista();
        excluir();
        assertEquals("Envie as coletas antes de excluir a pesquisa", textoDoToast());
        assertEquals(1, contar("select count(*) from pesquisa where id=101"));

        // All interviews are marked sent directly in SQL. Deletion then asks for confirmation, and
        // after the positive button and an idle pass, the survey's rows in pesquisa,
        // pesquisa_pergunta and pesquisa_cotav1 are gone. The screen must also be finishing and
        // the image file p101_marca_a.png absent.
        DbHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("update entrevista set enviada=1");
        excluir();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, contar("select count(*) from pesquisa where id=101"));
        assertEquals(0, contar("select count(*) from pesquisa_pergunta where id=101"));
        assertEquals(0, contar("select count(*) from pesquisa_cotav1 where id=101"));
        assertTrue(tela.isFinishing());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p101_marca_a.png").exists());
    }

    @Test
    public void atualizacaoComApkDeAssinaturaDiferenteERecusada() throws Exception {
        baixarPesquisa("ana", "ana123", 102);
        // the app's resource package: its package name, not signed by the installed app's key
        servidor.definirAtualizacao(System.currentTimeMillis() / 1000 + 60, Files.readAllBytes(Paths.get("target/app.ap_")));
        // Even with these permissions granted and package installs allowed, the test expects a
        // refusal. That means a toast saying no update could be verified, no installer intent, no
        // downloaded apk, and the screen still open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        abrirLista();
        tela.onOptionsItemSelected(new RoboMenuItem(R.id.action_atualizarVersao));
        esperar(() -> "Não foi possível verificar por uma nova atualização".equals(textoDoToast()));
        // Drains every intent started so far, and none may be ACTION_VIEW.
        for (Intent aberta; (aberta = shadowOf(tela).getNextStartedActivity()) != null; )
            assertFalse(Intent.ACTION_VIEW.equals(aberta.getAction())); // no installer
        assertFalse(new File(tela.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "GDS Coleta.apk").exists());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void excluirGuardaOsArquivosDeOutraPesquisa() throws Exception {
        baixarPesquisa("ana", "ana123", 101);
        // a recording of survey 102 whose time has the digits 101
        File outra = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_102_1_1700000101000.m4a");
        // createNewFile must return true, so the file did not exist before the test. Deleting
        // survey 101 must leave this file in place, which means the digits 101 inside its
        // timestamp must not count as a match for that survey.
        assertTrue(outra.createNewFile());
        abrirLista();
        excluir();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, contar("select count(*) from pesquisa where id=101"));
        assertTrue(outra.exists());
    }
}
