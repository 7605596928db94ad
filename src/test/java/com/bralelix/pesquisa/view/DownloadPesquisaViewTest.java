/*
 * Checks DownloadPesquisaView's download flows against the stub server and the app's SQLite
 * database. Each test first gets a survey through baixarPesquisa for user ana, then either counts
 * rows with contar, triggers the download or database copy buttons, or breaks the database to
 * force an error. The outcome is read from the screen's progress text, the ErroPesquisasView
 * fragment, the calls and files the stub server received, and the tables of survey 101 or 102.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class DownloadPesquisaViewTest extends Ambiente {

    /**
     * Runs an aggregate query and returns the first column of its first row, so the SQL must yield
     * at least one row; try-with-resources closes only the cursor, not the helper's database.
     */
    private long contar(String sql) {
        SQLiteDatabase db = DbHelper.getHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void downloadDaPesquisaCompletaGravaPerguntasSetoresCotasEMidias() {
        // After downloading survey 101, each table is counted for that id: one survey row, 17
        // questions, 4 sectors, 3 census sectors and 7 quotas.
        baixarPesquisa("ana", "ana123", 101);
        assertEquals(1, contar("select count(*) from pesquisa where id=101"));
        assertEquals(17, contar("select count(*) from pesquisa_pergunta where id=101"));
        assertEquals(4, contar("select count(*) from pesquisa_setores where id=101"));
        assertEquals(3, contar("select count(*) from pesquisa_setores_censitario where id=101"));
        assertEquals(7, contar("select count(*) from pesquisa_cotav1 where id=101"));
        File pasta = RuntimeEnvironment.getApplication().getFilesDir();
        // Each media file in the app's files dir must have the same length as its source under
        // stubs/dados/images/101; the file name is the assertion message, so a failure names the
        // file that differs.
        for (String midia : new String[]{"p101_marca_a.png", "p101_marca_b.png", "p101_comercial.mp4"})
            assertEquals(midia, new File("stubs/dados/images/101/" + midia).length(), new File(pasta, midia).length());
    }

    @Test
    public void versaoMinimaDoServidorBloqueiaODownloadEMostraOErro() {
        baixarPesquisa("ana", "ana123", 102);
        // The minimum version is set only after survey 102 is downloaded, so it affects the later
        // attempt on 101 and not the login and download just done.
        servidor.definirVersaoMinimaApp(101, "9.0.0.0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovaPesquisasView.class);
        intent.putExtra("usuario", usuario);
        intent.putExtra("permissaoChecada", true);
        ActivityController<NovaPesquisasView> controle = Robolectric.buildActivity(NovaPesquisasView.class, intent).create();
        // The ListView is taken right after create, before the rest of the lifecycle runs, and is
        // polled at the next step until it has an adapter; the click on position 0 needs that
        // adapter in place.
        ListView online = controle.get().findViewById(R.id.listPesquisaOnlineMat);
        controle.start().postCreate(null).resume().visible();
        esperar(() -> online.getAdapter() != null);
        online.performItemClick(null, 0, 0);

        // proximaTela returns the intent the list screen started, so DownloadPesquisaView gets the
        // same extras the list put in it.
        DownloadPesquisaView tela = Robolectric.buildActivity(DownloadPesquisaView.class, proximaTela(controle.get())).setup().get();
        tela.findViewById(R.id.btnDonwloadMatDownloadPesquisaView).performClick();
        esperar(() -> tela.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ErroPesquisasView));
        // The wait only checks that some fragment is an ErroPesquisasView, but this line takes the
        // first fragment, so the error dialog has to be the only or first fragment added.
        ErroPesquisasView erro = (ErroPesquisasView) tela.getSupportFragmentManager().getFragments().get(0);
        TextView mensagem = (TextView) ((ViewGroup) erro.getView().findViewById(R.id.linearErros)).getChildAt(1);
        assertTrue(mensagem.getText().toString().startsWith("Mobilidade e Serviços Urbanos\n\nAtualize o app"));
        // The blocked download must leave no row for survey 101, and the back button must be
        // enabled again.
        assertEquals(0, contar("select count(*) from pesquisa where id=101"));
        assertTrue(tela.findViewById(R.id.btnVoltarMatDownloadPesquisaView).isEnabled());
    }

    @Test
    public void botaoDoModoTransferirBDEnviaACopiaDoBanco() {
        Pesquisa pesquisa = baixarPesquisa("ana", "ana123", 102);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadPesquisaView.class)
                .putExtra("pesquisa", pesquisa).putExtra("usuario", usuario).putExtra("transferirBD", true);
        DownloadPesquisaView tela = Robolectric.buildActivity(DownloadPesquisaView.class, intent).setup().get();
        tela.findViewById(R.id.btnTranfBDMatDownloadPesquisaView).performClick();
        // 0 is the number of uploadBD.php files received before the tap, the same count
        // enviarPelaLista passes in; the copy's name starts with the survey id 102.
        esperarCopiaDoBanco(0);
        assertTrue(servidor.nomesArquivosRecebidos("uploadBD.php").get(0).startsWith("102_"));
    }

    @Test
    public void falhaDoBancoAoGravarOQuestionarioMostraOErroSemRegistrarASincronizacao() {
        baixarPesquisa("ana", "ana123", 102);
        // Dropping pesquisa_status_agendamento makes the step that writes the questionnaire fail,
        // which the progress text then shows as ERRO.
        DbHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("drop table pesquisa_status_agendamento");
        // The survey list is reloaded through Service into usuario, and survey 101 is taken from
        // it with existeOffLine false, so the screen downloads it instead of treating it as
        // stored.
        new Service().carregarPesquisasXML(RuntimeEnvironment.getApplication(), usuario);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadPesquisaView.class)
                .putExtra("pesquisa", usuario.getPesquisas().get(101L)).putExtra("usuario", usuario).putExtra("existeOffLine", false);
        DownloadPesquisaView tela = Robolectric.buildActivity(DownloadPesquisaView.class, intent).setup().get();
        tela.findViewById(R.id.btnDonwloadMatDownloadPesquisaView).performClick();
        esperar(() -> tela.findViewById(R.id.btnVoltarMatDownloadPesquisaView).isEnabled());
        assertEquals("Gravando o Questionário: ERRO", ((TextView) tela.findViewById(R.id.txtProgresso)).getText().toString());
        assertTrue(tela.getSupportFragmentManager().findFragmentByTag("dailog") instanceof ErroPesquisasView);
        // Exactly one call to sincronizacao.php is expected over the whole test.
        assertEquals(1, servidor.chamadas("sincronizacao.php").size());
    }
}
