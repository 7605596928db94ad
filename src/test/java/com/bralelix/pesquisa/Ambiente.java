package com.bralelix.pesquisa;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;
import com.bralelix.pesquisa.view.DownloadPesquisaView;
import com.bralelix.pesquisa.view.NovaTelaInicialView;
import com.bralelix.pesquisa.stubs.ServidorWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Base of the tests: the stand-in web service for each test, and waits on the app's AsyncTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Ambiente {

    protected ServidorWeb servidor;

    /** The user logged in by baixarPesquisa. */
    protected Usuario usuario;

    @Before
    public void iniciarServidor() {
        servidor = ServidorWeb.iniciar();
        // Points the app's Service at this test's server before any screen makes a request.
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
        // With the field null, the next getHelper opens the database of the new test's
        // application.
        instancia.set(null, null);
        // FileProvider keeps the roots of the first application's files dir
        Field raizes = FileProvider.class.getDeclaredField("sCache");
        raizes.setAccessible(true);
        ((Map<?, ?>) raizes.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void esperar(BooleanSupplier condicao) {
        // The limit is 30 seconds; after that the test fails.
        long fim = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the work posted to the main thread, such as AsyncTask completions from
            // background threads.
            shadowOf(getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            if (System.currentTimeMillis() > fim) throw new AssertionError("condição não atingida");
            try {
                // A 20 ms pause between checks gives the background threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until CopiarBD (run by every send) has uploaded one more copy and deleted it, so that it ends within the test. */
    protected void esperarCopiaDoBanco(int copiasAntes) {
        // Both parts must hold: the server has received a new copy, and the temporary .db file in
        // the cache dir is gone.
        esperar(() -> servidor.nomesArquivosRecebidos("uploadBD.php").size() > copiasAntes
                && RuntimeEnvironment.getApplication().getCacheDir().list((pasta, nome) -> nome.endsWith(".db")).length == 0);
    }

    /** The activity that the screen started, waiting for it; permission requests are skipped. */
    public static Intent proximaTela(Activity tela) {
        Intent intent;
        do {
            // Intents without a component, such as permission requests, are skipped, and the loop
            // waits for the next one.
            esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
            intent = shadowOf(tela).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    /** The text of the latest toast, shown through the app's customtoast layout. */
    public static String textoDoToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.txtToast)).getText().toString();
    }

    /**
     * A downloaded survey as the survey list gives it to the user of baixarPesquisa, loaded from
     * the database as DadosOffLine loads it before a screen opens (sectors, questions, quotas).
     */
    protected Pesquisa carregarPesquisa(long pesquisaId) {
        Context contexto = RuntimeEnvironment.getApplication();
        Uteis uteis = new Uteis();
        Pesquisa pesquisa = uteis.verificaPesquisasOffLine(usuario, contexto).get(pesquisaId);
        // Each loader returns 0 on success, and they run in order: sectors, questions, quotas. The
        // first nonzero result stops the chain and fails the test.
        if (pesquisa == null || uteis.carregarTodosSetoresOffLine(pesquisa, contexto, usuario) != 0
                || uteis.carregarPerguntasPesquisa(pesquisa, contexto) != 0 || uteis.carregarCotasV1(pesquisa, contexto) != 0)
            throw new AssertionError("pesquisa " + pesquisaId + " não carregada do banco");
        pesquisa.setCaregouOffLine(true);
        return pesquisa;
    }

    /** gravarEntrevista without photos or audio. */
    protected Entrevista gravarEntrevista(long pesquisaId, int setor, Map<Integer, Integer> respostas) {
        return gravarEntrevista(pesquisaId, setor, respostas, null);
    }

    /**
     * Stores one finished interview of a downloaded survey for the user of baixarPesquisa, in the
     * sector, as the questionnaire does: DbHelper.gravarEntrevistaOffLineV1 with the survey loaded by
     * carregarPesquisa (its quotas count the interview). respostas maps a question id to the chosen
     * answer id, both checked against the survey's questions (an open answer gets the text
     * "resposta <id>"); fotos (or null) maps a question id to a photo file name in the app's files
     * dir; audios are recorded MP4 clips in the files dir, merged into the interview's audio file.
     * Returns the interview with the id and uuid it was stored under.
     */
    protected Entrevista gravarEntrevista(long pesquisaId, int setor, Map<Integer, Integer> respostas,
                                          Map<Integer, String> fotos, File... audios) {
        Context contexto = RuntimeEnvironment.getApplication();
        Pesquisa pesquisa = carregarPesquisa(pesquisaId);
        Entrevista entrevista = new Entrevista();
        // The interview starts one minute before it ends.
        entrevista.setDataInicio(new Date(System.currentTimeMillis() - 60000));
        entrevista.setDataFim(new Date());
        entrevista.setSetor(setor);
        for (Map.Entry<Integer, Integer> r : respostas.entrySet()) {
            Pergunta pergunta = pesquisa.getPerguntas().get(r.getKey());
            Pergunta.Resposta resposta = pergunta == null ? null : pergunta.obterRespostas(contexto).get(r.getValue());
            if (resposta == null)
                throw new AssertionError("a pergunta " + r.getKey() + " não tem a resposta " + r.getValue());
            // Only answers flagged "s" get a text; every other answer gets an empty string.
            String aberta = "s".equals(resposta.obterAberta()) ? "resposta " + r.getValue() : "";
            PerguntaRespondida respondida = new PerguntaRespondida();
            respondida.setPerguntaId(r.getKey());
            // Questions with getMultipla() equal to 1 take the answer as a multiple choice.
            if (pergunta.getMultipla() == 1)
                respondida.addRespostaMultipla(r.getValue(), aberta);
            else
                respondida.addResposta(r.getValue(), 0, aberta);
            entrevista.addRespondida(respondida);
        }
        entrevista.setFotosCapturadas(fotos);
        for (File audio : audios) entrevista.addAudio(audio.getName(), audio);
        DbHelper banco = DbHelper.getHelper(contexto);
        if (banco.gravarEntrevistaOffLineV1(pesquisaId, pesquisa.getColetaPadrao(), entrevista,
                pesquisa.getCotasPorSetorV1(), usuario, contexto) != 0)
            throw new AssertionError("entrevista não gravada");
        // The row with the highest id is taken as the interview just stored.
        try (Cursor c = banco.getReadableDatabase().rawQuery("select id, uuid from entrevista order by id desc limit 1", null)) {
            c.moveToFirst();
            entrevista.setId(c.getInt(0));
            entrevista.setUuid(c.getString(1));
        }
        return entrevista;
    }

    /**
     * Logs in on the login screen, reads the user's online surveys as the list screen does, and
     * downloads one through DownloadPesquisaView's button, waiting for the end. The survey and the
     * user (kept in usuario) are left in the app's database; returns the survey as the list gave it.
     */
    protected Pesquisa baixarPesquisa(String login, String senha, long pesquisaId) {
        NovaTelaInicialView inicio = Robolectric.buildActivity(NovaTelaInicialView.class).setup().get();
        ((TextView) inicio.findViewById(R.id.txtLoginMat)).setText(login);
        ((TextView) inicio.findViewById(R.id.txtSenhaMat)).setText(senha);
        inicio.findViewById(R.id.btnConectarMat).performClick();
        Intent lista = proximaTela(inicio);
        // The logged-in user is the one the login screen passed to the list screen.
        usuario = (Usuario) lista.getSerializableExtra("usuario");

        new Service().carregarPesquisasXML(inicio.getApplicationContext(), usuario);
        Pesquisa pesquisa = usuario.getPesquisas().get(pesquisaId);
        usuario.getPesquisas().clear();
        Intent intent = new Intent(inicio.getApplicationContext(), DownloadPesquisaView.class);
        intent.putExtra("pesquisa", pesquisa);
        intent.putExtra("usuario", usuario);
        // false tells the screen that the survey is not yet stored offline.
        intent.putExtra("existeOffLine", false);
        DownloadPesquisaView tela = Robolectric.buildActivity(DownloadPesquisaView.class, intent).setup().get();
        tela.findViewById(R.id.btnDonwloadMatDownloadPesquisaView).performClick();
        TextView progresso = tela.findViewById(R.id.txtProgresso);
        // The back button is enabled once the download ends, whether it succeeded or failed; the
        // progress text tells which.
        esperar(() -> tela.findViewById(R.id.btnVoltarMatDownloadPesquisaView).isEnabled());
        if (!"Download Concluído".equals(progresso.getText().toString()))
            throw new AssertionError("download não concluído: " + progresso.getText());
        return pesquisa;
    }
}
