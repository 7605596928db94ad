/*
 * Runs one survey's transfer screen in one of three modes: download a survey for offline use,
 * upload collected interviews, or send only the database through CopiarBD. The mode is fixed in
 * onCreate from keys in the launching Intent's extras, and it sets the title and which buttons are
 * enabled. The download button starts DownloadDadosOnline when downloading, which on success
 * chains into DownloadPesquisa. When uploading, it starts DownloadPesquisa directly.
 * DownloadPesquisa runs on a background thread and shares the activity's fields (pesquisa,
 * usuario, entrevistas, dataSource, recomendacoes) with the UI thread, posting progress through
 * runOnUiThread. The back key is swallowed, so the screen is left through voltarButtonHandler,
 * which rebuilds the extras and opens the previous screen.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.CopiarBD;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DadosOffLine;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Erro;
import com.bralelix.pesquisa.model.HttpFileUpload;
import com.bralelix.pesquisa.model.NovoDialog;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Service;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DownloadPesquisaView extends AppCompatActivity {

    /**
     * Mode flags read in onCreate from the presence of the "transferir" and "transferirBD" keys.
     * transferir is checked first everywhere, so if both keys are present the screen behaves as an
     * upload.
     */
    private boolean transferir = false, transferirBD=false;

    /**
     * True when the "telaPesquisa" key was present. It makes the back button return to
     * NovaPesquisaView instead of NovaPesquisasView.
     */
    private boolean telaPesquisa;

    private Button downloadButton ;

    private Button voltarButton ;

    private Button copiarBDButton;

    private Activity activity;

    private ProgressBar progressDownload;

    private NovoDialog dialog;

    private Service service;

    /**
     * Only set when the "existeOffLine" extra exists, otherwise it stays false. It is passed
     * unchanged to service.gravarSincronizacao after a successful download.
     */
    private boolean existeOffLine;

    private TextView txtTitulo;

    private TextView txtProgresso;

    private TextView txtEspaco;

    private Uteis uteis;

    private Usuario usuario;

    private Pesquisa pesquisa;

    /**
     * Interviews being uploaded. It is loaded in DownloadPesquisa.onPreExecute, read by
     * calcularRecomendacoes, and in doInBackground may be replaced by a merge with scheduled
     * interviews.
     */
    private Collection<Entrevista> entrevistas;

    private Bundle extras;

    /**
     * Assigned only in DownloadPesquisa.onPreExecute, so it is null until a DownloadPesquisa task
     * has started.
     */
    private DbHelper dataSource;

    private Toolbar mToolbar;

    /**
     * Raw recommendation rules keyed by question id, then response id, with each value in the form
     * "percentual;mensagem". It stays null in download mode, which makes calcularRecomendacoes
     * return at once.
     */
    private Map<Integer,Map<Integer,String>> recomendacoes = null;

    /**
     * Recommendations that fired, keyed by question ordem, then response ordem, with values like
     * "Resposta: <text>;<message>". When non-empty after a successful run, onPostExecute opens
     * PopUpRecomendacaoView.
     */
    private Map<Integer,Map<Integer,String>> mensagensRecomendacao = new TreeMap<>();

    /**
     * Becomes true in onRequestPermissionsResult, whatever was granted. Once true, the download
     * button stops asking for permissions.
     */
    private boolean permissaoChecada = false;

    /**
     * Value received from the previous screen. It is handed back unchanged in voltarButtonHandler,
     * so this screen's own permission request does not change what the caller sees.
     */
    private boolean permissaoChecadaTelaAnterior = false;

    /**
     * Starts the transfer for the current mode. Errors thrown before any task starts, such as
     * having no connection, are shown in a modal dialog, and the buttons stay as they were.
     */
    private View.OnClickListener downloadButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The request is asynchronous. The transfer below starts right away and does not wait
            // for the user's answer.
            if(!permissaoChecada)
                uteis.checkPermissions(DownloadPesquisaView.this,NovaTelaInicialView.MULTIPLE_PERMISSIONS);

            try {

                // Thrown before the buttons are disabled, so when there is no connection the user
                // can simply press again.
                if (!service.conectado(getApplicationContext()))
                    throw new Exception("Sem conexão com a Internet, tente novamente");

                // Both buttons stay disabled until a task's onPostExecute turns voltarButton back
                // on. The download button is never re-enabled on this screen.
                downloadButton.setEnabled(false);

                voltarButton.setEnabled(false);

                // DadosOffLine is started only if the survey's offline data has not been loaded
                // yet, and nothing here waits for it to finish.
                if(!pesquisa.getCarregouOffLine())
                    new DadosOffLine(DownloadPesquisaView.this,pesquisa,usuario,extras,null,null).execute();

                // In download mode the online data is fetched first, and DownloadPesquisa starts
                // only if that fetch returns 0. In upload mode DownloadPesquisa runs straight away
                // with execute().
                if(!transferir)
                    new DownloadDadosOnline().execute();
                else {
                    uteis.mostraToast(activity, "Aguarde o término do processo");
                    new DownloadPesquisa().execute();
                }
            } catch (Exception erro) {
                erro.printStackTrace();
                AlertDialog.Builder msg = new AlertDialog.Builder(DownloadPesquisaView.this);
                msg.setMessage(erro.getMessage());
                msg.setTitle("Atenção");
                msg.setNeutralButton("OK",null);
                msg.show();
            }
        }

    };

    /**
     * Returns to the previous screen. The extras received in onCreate are edited in place and
     * reused as the new Intent's extras, so keys not touched here are carried over.
     */
    private View.OnClickListener voltarButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Class classe;

            try {
                // Going back to the survey screen, the in-memory questions are dropped and
                // carregouOffLine is reset to false. The next time that screen needs the survey,
                // its data must be loaded again.
                if (telaPesquisa) {
                    classe = NovaPesquisaView.class;
                    if (pesquisa.getPerguntas() != null)
                        pesquisa.getPerguntas().clear();
                    pesquisa.setCaregouOffLine(false);
                } else {
                    classe = NovaPesquisasView.class;
                    // "sincronizar" is set only after an upload-mode visit and removed otherwise,
                    // so it never leaks from an earlier screen. "pesquisa" is removed because the
                    // list screen does not work on a single survey.
                    if (transferir)
                        extras.putBoolean("sincronizar", true);
                    else
                        extras.remove("sincronizar");
                    extras.remove("pesquisa");
                }

                // "toast" and "transferirBD" are also cleared, so coming back into this screen
                // later does not reopen it in database-only mode.
                extras.putBoolean("permissaoChecada",permissaoChecadaTelaAnterior);
                extras.remove("toast");
                extras.remove("transferirBD");

                Intent intent = new Intent(getApplicationContext(),classe);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(extras);

                // finish() is queued before startActivity. Together with FLAG_ACTIVITY_NEW_TASK,
                // this makes sure the transfer screen does not stay on the back stack.
                finish();

                startActivity(intent);

            } catch (Exception erro) {
                erro.printStackTrace();
                uteis.mostraToast(activity,erro.getMessage());
                uteis.gravarErro("Erro DownloadPesquisaView download",erro,pesquisa.getId(),activity,usuario);
            }
        }
    };

    /**
     * Makes sure the saved-state bundle always holds at least one entry, by adding the "bug:fix"
     * flag when the framework left it empty.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState.isEmpty()) {
            savedInstanceState.putBoolean("bug:fix", true);
        }
    }

    // Bloqueia o botão voltar do aparelho
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        // Registered as enabled with an empty body in onCreate, so every back press is consumed
        // and nothing happens.
        @Override
        public void handleOnBackPressed() {
        }
    };

    /**
     * Reads the mode and data from the Intent extras and wires the buttons. The extras must be
     * non-null and must contain "usuario", because both are dereferenced with no check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_pesquisa_view);
        //	Recuperamos aqui os dados recebidos da tela anterior
        extras = getIntent().getExtras();
        // usuario is needed by both gravarErro overloads and by every task. pesquisa may stay
        // null, which only happens in the "Enviar Log de Erros" case below.
        usuario = (Usuario) extras.getSerializable("usuario");
        if(extras.containsKey("pesquisa"))
            pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        // These flags depend only on whether the keys are present, not on their values, so putting
        // "transferir" as false still turns on upload mode.
        telaPesquisa = extras.containsKey("telaPesquisa");
        transferir = extras.containsKey("transferir");
        transferirBD = extras.containsKey("transferirBD");

        if(extras.containsKey("existeOffLine"))
            existeOffLine = extras.getBoolean("existeOffLine");
        // Bundle.getBoolean returns false when the key is absent, so a caller that never sent
        // "permissaoChecada" is treated as not having checked.
        permissaoChecadaTelaAnterior = extras.getBoolean("permissaoChecada");

        txtTitulo = findViewById(R.id.txtTituloMatDownloadPesquisaView);
        downloadButton = findViewById(R.id.btnDonwloadMatDownloadPesquisaView);
        progressDownload = findViewById(R.id.progressDownloadMatDownloadPesquisaView);
        voltarButton = findViewById(R.id.btnVoltarMatDownloadPesquisaView);
        copiarBDButton = findViewById(R.id.btnTranfBDMatDownloadPesquisaView);
        txtEspaco = findViewById(R.id.txtEspacoDownloadPesquisaView);
        downloadButton.setOnClickListener(downloadButtonHandler);
        voltarButton.setOnClickListener(voltarButtonHandler);
        // The database copy button runs CopiarBD on its own and touches none of this screen's
        // transfer state.
        copiarBDButton.setOnClickListener(view -> new CopiarBD(pesquisa, usuario, activity).execute());
        txtProgresso = findViewById(R.id.txtProgresso);
        service = new Service();
        service.setContext(getApplicationContext());
        uteis = new Uteis();
        mToolbar = findViewById(R.id.toolbarDownloadPesquisaView);
        // A null pesquisa means the screen was opened with no survey, and it gets the error-log
        // title.
        if(pesquisa!=null)
            mToolbar.setTitle(pesquisa.getTitulo());
        else
            mToolbar.setTitle("Enviar Log de Erros");
        setSupportActionBar(mToolbar);
        this.activity = this;
        // In database-only mode the download button is disabled and the extra copy button is
        // shown. The other two modes enable only the download button, with different labels.
        if(transferir) {
            txtTitulo.setText(Html.fromHtml("<b>Envio das Coletas</b>"));
            downloadButton.setText("Enviar");
            downloadButton.setEnabled(true);

        } else if(transferirBD) {
            txtTitulo.setText("Envio do Banco da Dados");
            txtEspaco.setText(Html.fromHtml("<b><u>Essa opção não envia as coletas, somente o BD para conferência.</u></b>"));
            copiarBDButton.setVisibility(View.VISIBLE);
            copiarBDButton.setEnabled(true);
            downloadButton.setEnabled(false);
        }  else {
            txtTitulo.setText(Html.fromHtml("<b>Download da Pesquisa</b>"));
            downloadButton.setEnabled(true);

        }

        // Binding the callback to this activity's lifecycle removes it automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * Fills mensagensRecomendacao with the rules whose response share among the uploaded
     * interviews is above the rule's threshold, then stores the result on pesquisa. Any exception,
     * including a rule with no ';', is logged and the rest of the rules are skipped.
     */
    private void calcularRecomendacoes() {

        try {
            if(recomendacoes == null )
                return;

            // This runs before doInBackground merges in scheduled interviews, so the base is only
            // the count loaded in onPreExecute. If that count is zero, the double division below
            // gives Infinity, and any positive count passes the threshold.
            int totalEntrevistas = entrevistas.size();

            Map<Integer,Pergunta> perguntas = pesquisa.getPerguntasVisiveis();

            Map<Integer,String> recomendacoesPerguntaResposta = new TreeMap<>();

            for (int perguntaId : recomendacoes.keySet()) {

                Map<Integer,String> recomendacoesResposta = recomendacoes.get(perguntaId);

                for (int respostaId : recomendacoesResposta.keySet()) {

                    String recomendacao = recomendacoesResposta.get(respostaId);

                    // formato: percentual;mensagem
                    String[] recomend = recomendacao.split(";");

                    // For a stored value "30;Texto", the threshold is 30.0 and the message is
                    // "Texto". A value without a numeric first part throws NumberFormatException.
                    double percentualRecomendacao = Double.parseDouble(recomend[0]);

                    // Only the text between the first and second ';' is kept. Anything after a
                    // further semicolon is dropped by split.
                    String mensagemRecomendacao = recomend[1];

                    double qtdeRespondida = 0;

                    Pergunta pergunta = null;

                    // Rules for questions that are not in getPerguntasVisiveis are skipped.
                    if(perguntas.containsKey(perguntaId))
                        pergunta = perguntas.get(perguntaId);
                    else
                        continue;

                    // Version-0 surveys count answers differently for single-choice and
                    // multiple-choice questions (getMultipla()==0 is single choice). Any other
                    // version uses the single V1 count.
                    if(pesquisa.getVersao()==0) {

                        if(pergunta.getMultipla()==0)
                        qtdeRespondida = pesquisa.obteQtdeRespondida(getApplicationContext(), perguntaId, respostaId);
                        else
                        qtdeRespondida = pesquisa.obteQtdeRespondidaMultipla(getApplicationContext(), perguntaId, respostaId);
                    } else
                        qtdeRespondida = pesquisa.obteQtdeRespondidaV1(getApplicationContext(),perguntaId,respostaId);

                    if(qtdeRespondida>0) {
                        // Example: with 10 interviews and 4 matching answers, (4*100)/10 = 40.0
                        // percent.
                        double percentualRespondido = (qtdeRespondida * 100) / totalEntrevistas;

                        // The comparison is strict. With a threshold of 40 and exactly 40.0
                        // percent answered, no recommendation is added.
                        if(percentualRespondido>percentualRecomendacao) {

                            Pergunta.Resposta respostaObj = pergunta.obterRespostas(getApplicationContext()).get(respostaId);

                            // The outer key is the question's ordem, not its id, so the popup
                            // lists recommendations in question order. A second matching response
                            // of the same question is added to the map already stored.
                            if(mensagensRecomendacao.containsKey(pergunta.getOrdem())) {

                                recomendacoesPerguntaResposta = mensagensRecomendacao.get(pergunta.getOrdem());
                                recomendacoesPerguntaResposta.put(respostaObj.obterOrdem(), "Resposta: " + respostaObj.obterResposta() + ";" + mensagemRecomendacao);

                                mensagensRecomendacao.put(pergunta.getOrdem(), recomendacoesPerguntaResposta);

                            } else {
                                recomendacoesPerguntaResposta.put(respostaObj.obterOrdem(), "Resposta: " + respostaObj.obterResposta() + ";" + mensagemRecomendacao);

                                mensagensRecomendacao.put(pergunta.getOrdem(), recomendacoesPerguntaResposta);

                            }

                        }

                    }
                }

                // A fresh map is started for each question id. Without it, the next question would
                // write its entries into the map already stored under the previous question's
                // ordem.
                recomendacoesPerguntaResposta = new TreeMap<>();
            }


            // Saved on pesquisa even when no rule fired, in which case an empty map replaces
            // whatever was there.
            pesquisa.setRecomendacoes(mensagensRecomendacao);
        } catch (Exception erro) {
            // The log entry uses pesquisa.getId(), which is safe here because this method is
            // reached only in upload mode, where pesquisa has already been dereferenced.
            gravarErro("Erro no método calcularRecomendacoes(), tela DownloadPesquisa ", erro);
            erro.printStackTrace();
        }
    }

    /**
     * Stores an error row whose description is the exception message followed by one stack frame
     * per line. Both usuario and pesquisa must be non-null.
     */
    private void gravarErro(String tipoErro, Exception erro) {
        String msg = erro.getMessage() + "\n\n";

        for(StackTraceElement stack: erro.getStackTrace())
            msg += stack.toString() + "\n";

        Erro error = new Erro();

        error.setData(new Date());

        error.setTipo(tipoErro );

        error.setDescricao(msg);

        error.setUsuarioId(usuario.getId());

        error.setPesquisaId(pesquisa.getId());

        error.incluir(getApplicationContext());
    }

    /**
     * Same as the overload above, but with a caller-supplied description, used when the failure is
     * a server reply rather than an exception.
     */
    private void gravarErro(String tipoErro, String descricao) {

        Erro error = new Erro();

        error.setData(new Date());

        error.setTipo(tipoErro);

        error.setDescricao(descricao);

        error.setUsuarioId(usuario.getId());

        error.setPesquisaId(pesquisa.getId());

        error.incluir(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Resolves a server-supplied name inside the app's files directory and rejects any name whose
     * canonical file is not directly inside that directory.
     */
    private File arquivoNaPasta(String nome) throws IOException {
        File base = getApplicationContext().getFilesDir().getCanonicalFile();
        File arquivo = new File(base, nome).getCanonicalFile();
        // Example: "a.jpg" resolves to <filesDir>/a.jpg and is accepted. "sub/a.jpg" or "../a.jpg"
        // gets a different parent and throws, which aborts the whole download through
        // doInBackground's outer catch.
        if (!base.equals(arquivo.getParentFile()))
            throw new IOException("Nome de arquivo inválido: " + nome);
        return arquivo;
    }

    /**
     * Does the actual transfer. In upload mode it sends the interviews as XML, then audio and
     * captured photos. In download mode it fetches the images and videos and writes the survey to
     * the local database. tudoCerto carries the outcome across the steps and into onPostExecute.
     */
    private class DownloadPesquisa extends AsyncTask<String, String, String> {

        /**
         * Starts true and is turned false by any failed step. Later steps are gated on it, and
         * onPostExecute chooses between the success toast and the error dialog from it.
         */
        private boolean tudoCerto = true;

        /**
         * cont is the progress value shared with the progressDownload bar, and it is only changed
         * through the ++cont posts and the gravar* returns. max is the bar's limit set in
         * onPreExecute. respostas is the sum of response counts used in that limit.
         */
        private int cont = 0, max,respostas = 0;

        private Collection<Pergunta> perguntas;

        private Map<Integer,Pesquisa.Setor> todosSetores;

        private Collection<Usuario> usuarios;

        private Collection<Pergunta.Foto> fotosColl = new ArrayList<>();

        private Collection<Pergunta.Video> videosColl = new ArrayList<>();

        /**
         * Audio files to upload, keyed by the name sent to the server. Entries with the same key
         * from different sources replace each other.
         */
        private Map<String,File> audios = new TreeMap<>();

        /**
         * Captured photos to upload, mapped from upload name to file path, filled the same way as
         * audios.
         */
        private Map<String,String> fotosCapturadas = new TreeMap<>();

        private Collection<CotaV1> cotasV1;

        private Collection<Agendamento> agendamentos = new ArrayList<>();

        /**
         * These record which media phase was reached. In onPostExecute they choose the failure
         * message; the audio flag wins when both are set.
         */
        private boolean uploadAudio = false, uploaFotosCapturadas = false;

        /**
         * Runs on the UI thread before doInBackground. It loads the data for the chosen mode and
         * sizes the progress bar. A failure is only toasted and logged, so doInBackground still
         * runs and usually fails on the missing data.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                dataSource = DbHelper.getHelper(getApplicationContext());

                if(transferir) {
                    entrevistas = dataSource.obterEntrevistasOffLineNaoEnviadasV1(pesquisa,getApplicationContext(), usuario);

                    // Each interview counts twice: once when the server accepts the XML (progress
                    // jumps to n) and once as each is marked sent locally. Example: 3 interviews
                    // give max 6. Scheduled interviews merged later are not in this count.
                    max = (entrevistas.size()*2);
                    progressDownload.setMax(max);

                    recomendacoes = pesquisa.obterRecomendacoes(getApplicationContext());

                } else {
                    perguntas = pesquisa.getPerguntas().values();
                    usuarios = pesquisa.getUsuarios();
                    todosSetores = pesquisa.getSetores();
                    cotasV1 = pesquisa.getCotasV1();
                    // Media are gathered only from questions where getVisivel()==0 and that have a
                    // visible-media map. The response counts come from every question.
                    for(Pergunta p : perguntas) {
                        respostas+=p.obterRespostas(getApplicationContext()).size();
                        if(p.getFotosVisiveis()!=null && p.getVisivel()==0)
                            fotosColl.addAll(p.getFotosVisiveis().values());
                        if(p.getVideosVisiveis()!=null && p.getVisivel()==0)
                            videosColl.addAll(p.getVideosVisiveis().values());
                    }

                    // Example: 2 questions with 3 and 4 responses, 1 user, 5 sectors, 1 photo, no
                    // videos and 2 quotas give 2+7+1+5+1+0+2 = 18 steps.
                    max = perguntas.size()+respostas+usuarios.size()+todosSetores.size()
                            +fotosColl.size()
                            +videosColl.size()
                            +cotasV1.size();
                    progressDownload.setMax(max);
                }

            } catch (Exception erro) {
                erro.printStackTrace();
                // onPreExecute already runs on the UI thread, so the toast is shown at once.
                runOnUiThread(() -> uteis.mostraToast(activity, erro.getMessage()));
                uteis.gravarErro("DownloadPesquisaView onPreExecute Exception", erro,pesquisa.getId(),activity,usuario);
            }
        }

        /**
         * Returns null in every case. The outcome is passed to onPostExecute only through
         * tudoCerto, the media flags and pesquisa's erro and msgErro fields.
         */
        @Override
        protected String doInBackground(String... strings) {

            try {

                if(transferir) {

                    runOnUiThread(() -> txtProgresso.setText("Comunicando com o Servidor"));
                    tudoCerto = true;

                    // Called before the scheduled interviews are merged below, so recommendations
                    // are based only on the interviews loaded in onPreExecute.
                    calcularRecomendacoes();

                    runOnUiThread(() ->{

                        txtProgresso.setText("Enviando as Coletas");
                    });

                    // Device details are sent with the upload, and the same set is built again in
                    // download mode for gravarSincronizacao.
                    String androidId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);

                    String model = android.os.Build.MANUFACTURER
                            + " " + android.os.Build.BRAND + " " + Build.PRODUCT + " " + android.os.Build.MODEL;

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versao = pInfo.versionName;
                    String androidOS = "Android SDK: " + android.os.Build.VERSION.SDK_INT + " ("+android.os.Build.VERSION.RELEASE +")";

                    Collection<Erro> errosNaoEnviados = null;

                    int qtdeRealXML = 0;

                    int codigoErro = 0;

                    try {
                        // AsyncTask.execute must be called on the main thread, so the database
                        // copy is posted there. The upload below does not wait for it.
                        runOnUiThread(() ->{
                            try {
                                new CopiarBD(pesquisa, usuario, activity).execute();
                            } catch(Exception erro) {
                                gravarErro("DownloadPesquisa enviando o BD",erro.getMessage());
                            }

                        });

                        // Interviews that have unsent schedules are added as well, so their
                        // scheduling data goes up even when the interview was not in the not-sent
                        // list.
                        Collection<Entrevista> entrevistasAgendadas = pesquisa.obterEntrevistasComAgendamentosNaoEnviados(getApplicationContext(),pesquisa,usuario);

                        if(entrevistas.isEmpty())
                            entrevistas = entrevistasAgendadas;
                        else {
                            // Merging through a TreeMap keyed by id removes duplicates, with the
                            // scheduled copy winning, and orders the upload by ascending id.
                            Map<Integer,Entrevista> entrevistaColl = new TreeMap<>();

                            for(Entrevista e:entrevistas)
                                entrevistaColl.put(e.getId(),e);

                            for(Entrevista e:entrevistasAgendadas)
                                entrevistaColl.put(e.getId(),e);

                            entrevistas = entrevistaColl.values();
                        }

                        // A null or empty XML string aborts the upload before any request is made,
                        // and the catch below turns it into the generic upload error.
                        String xml = uteis.gerarXMLEntrevistasV1(entrevistas,pesquisa,getApplicationContext(),usuario,0,true);
                        if(xml==null)
                            throw new Exception("Erro na Geração do arquivo xml NULL");

                        if(xml.isEmpty())
                            throw new Exception("Erro na Geração do arquivo xml em branco");

                        // Error rows not yet sent travel in the same request, and they are marked
                        // sent only after the whole upload succeeds.
                        errosNaoEnviados = dataSource.getErrosNaoEnviados(getApplicationContext());
                        String xmlErros = uteis.gerarXMLErros(errosNaoEnviados,model,getApplicationContext(),usuario,pesquisa.getId());

                        // Schedules are collected now but marked sent only at the very end, after
                        // audio and photos have succeeded.
                        for(Entrevista e:entrevistas)
                            agendamentos.addAll(e.getAgendamentos());

                        TimeZone tz = TimeZone.getDefault();

                        Map<String,Object> dadosArquivo = new TreeMap<>();

                        dadosArquivo.put("arquivo",xml);

                        // Sizes are UTF-8 byte counts, not character counts. If either XML is
                        // null, getBytes throws and both sizes fall back to 0.
                        try {
                            dadosArquivo.put("sizeArquivo", xml.getBytes(StandardCharsets.UTF_8).length);
                            dadosArquivo.put("sizeArquivoErros",xmlErros.getBytes(StandardCharsets.UTF_8).length);
                        } catch (Exception erro) {
                            erro.printStackTrace();
                            dadosArquivo.put("sizeArquivo", 0);
                            dadosArquivo.put("sizeArquivoErros",0);
                        }

                        dadosArquivo.put("qtdeEntrevistas", entrevistas.size());
                        dadosArquivo.put("timeZone", tz.getDisplayName(false, TimeZone.SHORT));
                        dadosArquivo.put("timeZoneId", tz.getID());
                        dadosArquivo.put("usuarioNome", usuario.getChave());
                        // The "imei" field is always sent as "-".
                        dadosArquivo.put("imei", "-");
                        dadosArquivo.put("modelo", model);
                        dadosArquivo.put("androidId", androidId);
                        dadosArquivo.put("versao", versao);
                        dadosArquivo.put("versaoAndroid", androidOS);
                        dadosArquivo.put("arquivoErros", xmlErros);
                        dadosArquivo.put("tipo","Mobile");
                        dadosArquivo.put("pesquisaUuid", pesquisa.getUuid());
                        dadosArquivo.put("usuarioUuid", usuario.getUuid());

                        String url = Service.URL + "gravarXMLV1.php";

                        // Blocking HTTP call. Its reply string is parsed below for the success
                        // flag, the accepted count, error codes, rejections and quota status.
                        String result = uteis.criarHttpURLConnection(dadosArquivo, url,getApplicationContext(), pesquisa.getId(), usuario);

                        // erroRetornoXML returning true is treated as success, and only then is
                        // the accepted count read from the reply.
                        tudoCerto = uteis.erroRetornoXML(result);

                        if(tudoCerto)
                            qtdeRealXML = uteis.getQtdeRealXML(result);

                        else {
                            // Error code 201 is reported as insufficient credits and gets its own
                            // message. Any other code gives the generic error. Both throw into the
                            // catch below.
                            codigoErro = uteis.codErroRetornoXML(result);

                            if(codigoErro==201) {
                                gravarErro("Créditos insuficientes","Créditos insuficientes para enviar as "+entrevistas.size()+" coletas. É necessário adquirir mais créditos. Result  = "+result);
                                throw new Exception("Créditos insuficientes para enviar as "+entrevistas.size()+" coletas. É necessário adquirir mais créditos");
                            }
                            gravarErro("DownloadPesquisa enviando o arquivo xml","result  = "+result);
                            throw new Exception("Erro no Envio das Coletas");
                        }

                        // Rejections and quota and status sync run only after a successful reply.
                        // If either throws, the catch still marks the upload as failed even though
                        // the server already accepted it.
                        uteis.gravarReprovacoes(getApplicationContext(),pesquisa,result,usuario);

                        uteis.sincronizarCotasEStatus(result,pesquisa,usuario,getApplicationContext(),"Pesquisas");

                    } catch (Exception e) {
                        // codigoErro stays 0 unless the server returned an error code, so failures
                        // before the reply always get the generic checklist message.
                        gravarErro("DownloadPesquisa enviando o arquivo xml",e);
                        tudoCerto = false;
                        e.printStackTrace();
                        final Writer result1 = new StringWriter();
                        final PrintWriter printWriter = new PrintWriter(result1, true);
                        e.printStackTrace(printWriter);
                        pesquisa.setErro(1);
                        // The credits message uses the singular form for exactly one interview and
                        // the plural with the count for more.
                        if(codigoErro!=201)
                            pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no envio das coletas, abaixo os possíveis motivos:<br><br>1 - Verifique se a pesquisa pode receber coletas.<br>2 - Verifique se a data/hora do aparelho estão corretas.<br>3 - Se estiver conectado ao Wifi altere para a conexão de dados(4G) ou vice-versa.<br>4 - A sua conexão com a internet pode estar lenta.<br>5 - O seu usuário pode estar <u>desativado</u>, verifique com o responsável pelo cadastro.<br><br> Tente enviar novamente mais tarde");
                        else {
                            if(entrevistas.size()==1)
                                pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Créditos insuficientes para enviar a coleta. É necessário adquirir mais créditos.");
                            else
                                pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Créditos insuficientes para enviar as "+entrevistas.size()+" coletas. É necessário adquirir mais créditos.");
                        }
                    }

                    // On success the bar jumps to entrevistas.size(), the first half of max. The
                    // loop below adds one per interview marked sent.
                    runOnUiThread(() ->{

                        if(tudoCerto) {
                            cont = entrevistas.size();
                            progressDownload.setProgress(cont);
                        }
                        else {
                            txtProgresso.setText("Enviando as Coletas: ERRO");
                            txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                        }
                    });

                    // quando tudo der certo marca as entrevistas como enviadas
                    if(tudoCerto) {
                        // Interviews are marked sent before any media upload. If audio or photos
                        // fail afterwards, the interviews stay marked sent and only the media
                        // remain pending.
                        for(Entrevista e:entrevistas) {

                            dataSource.atualizarEnviada(e,getApplicationContext());
                            runOnUiThread(() -> progressDownload.setProgress(++cont));

                            // Media recorded on each interview are gathered here, and the maps are
                            // keyed by name so the same file is only uploaded once.
                            audios.putAll(e.getAudiosBD(getApplicationContext()));
                            fotosCapturadas.putAll(e.getFotosCaptutadasBD(getApplicationContext()));
                        }

                        // Survey-level pending media are added too, so files left over from
                        // earlier failed uploads are retried with this one.
                        audios.putAll(pesquisa.obterAudiosNaoEnviados(getApplicationContext()));
                        fotosCapturadas.putAll(pesquisa.obterFotosCapturadasNaoEnviadas(getApplicationContext()));

                        // errosNaoEnviados is null only if the upload failed before it was loaded,
                        // and that path never gets here.
                        if(errosNaoEnviados!=null)
                            for(Erro erro:errosNaoEnviados)
                                erro.atualizarEnviado(getApplicationContext());

                        // Records the transfer with the count the server reported as accepted,
                        // which may differ from entrevistas.size().
                        dataSource.atualizarTransferencia(pesquisa,qtdeRealXML,usuario,getApplicationContext(),entrevistas);

                        if(tudoCerto) {

                            // The bar is reused for audio, with cont reset to 0 and max set to the
                            // number of audio files.
                            if(audios.size()>0) {

                                cont = 0;

                                uploadAudio = true;

                                runOnUiThread(() ->{
                                    txtProgresso.setText("Enviando os áudios, não desconecte a internet.");
                                    progressDownload.setMax(audios.size());
                                });

                                // Files are uploaded one at a time, and each is marked sent as
                                // soon as it succeeds. On the first failure the loop stops, so
                                // files before it stay marked and the rest remain pending.
                                for(String file:audios.keySet()) {

                                    try {

                                        File arquivo = audios.get(file);
                                        InputStream inputStream = new FileInputStream(arquivo);
                                        HttpFileUpload request = new HttpFileUpload(Service.URL + "uploadAudio.php",
                                                "Upload Audio", "Upload Audio", pesquisa,  getApplicationContext(), usuario);

                                        String result1 = request.Send_Now(file,inputStream);

                                        // The audio reply parser decides success, and the same
                                        // parser is used for the photo replies below.
                                        tudoCerto = uteis.erroRetornoAudioXML(result1);

                                        if(tudoCerto) {
                                            pesquisa.atualizarAudioEnviado(file,getApplicationContext());
                                            runOnUiThread(() -> progressDownload.setProgress(++cont));
                                        } else {
                                            tudoCerto = false;
                                            throw new Exception("Erro no envio do audio, result = "+result1);
                                        }

                                    } catch(Exception erro) {

                                        tudoCerto = false;
                                        gravarErro("DownloadPesquisa enviando audios 2",erro);
                                        pesquisa.setErro(1);
                                        pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no envio do(s) áudio(s), verifique se data e hora do aparelho estão corretas e tente novamente.");
                                        // Stops at the first failed file, which leaves tudoCerto
                                        // false and so also skips the photo phase.
                                        break;
                                    }

                                }

                                runOnUiThread(() ->{
                                    if(!tudoCerto) {
                                        txtProgresso.setText("Enviando os áudios: ERRO");
                                        txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                                    }
                                });

                            }

                            // Photos upload only if the audio phase succeeded or had nothing to
                            // send, and they reuse the bar the same way.
                            if(tudoCerto && fotosCapturadas.size()>0) {

                                cont = 0;

                                uploaFotosCapturadas = true;

                                runOnUiThread(() ->{
                                    txtProgresso.setText("Enviando as fotos, não desconecte a internet.");
                                    progressDownload.setMax(fotosCapturadas.size());
                                });

                                for(String file:fotosCapturadas.keySet()) {

                                    try {

                                        String caminho = fotosCapturadas.get(file);
                                        InputStream inputStream = new FileInputStream(caminho);

                                        HttpFileUpload request = new HttpFileUpload(Service.URL + "uploadFotoCapturada.php",
                                                "Upload Fotos", "Upload Fotos", pesquisa,  getApplicationContext(), usuario);

                                        String result1 = request.Send_Now(file,inputStream);

                                        // Same rules as audio: a reply judged false throws, the
                                        // loop stops, and the photos already sent stay marked.
                                        tudoCerto = uteis.erroRetornoAudioXML(result1);

                                        if(tudoCerto) {

                                            pesquisa.atualizarFotoCapturadaEnviada(file,getApplicationContext());

                                            runOnUiThread(() -> progressDownload.setProgress(++cont));
                                        } else {

                                            tudoCerto = false;

                                            throw new Exception("Erro no envio da foto, result = "+result1);
                                        }

                                    } catch(Exception erro) {

                                        tudoCerto = false;

                                        gravarErro("DownloadPesquisa enviando fotos 2",erro);

                                        pesquisa.setErro(1);

                                        pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no envio da(s) foto(s), verifique se data e hora do aparelho estão corretas e tente novamente.");

                                        break;
                                    }

                                }

                                runOnUiThread(() ->{
                                    if(!tudoCerto) {
                                        txtProgresso.setText("Enviando as fotos: ERRO");
                                        txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                                    }
                                });

                            }

                            // Schedules are marked sent only after every earlier phase succeeded.
                            // A failure here is logged but leaves tudoCerto as it is, so the run
                            // still reports success.
                            if(tudoCerto)
                                if(!agendamentos.isEmpty()) {
                                    try {
                                        for (Agendamento a : agendamentos) {

                                            a.atualizarEnviado(getApplicationContext());

                                            runOnUiThread(() -> progressDownload.setProgress(++cont));
                                        }
                                    } catch (Exception erro) {
                                        gravarErro("Erro atualizando agendamento enviado", erro);
                                        erro.printStackTrace();
                                    }

                                }

                        }

                        // Only a full success changes the label. On failure the red error label
                        // set by the failing phase stays.
                        runOnUiThread(() ->{

                            if(tudoCerto)
                                txtProgresso.setText("Envio Concluído");
                        });
                    }

                } else {

                    // Download mode: media files come first, then the survey is written to the
                    // database only if every file arrived with the expected size.
                    runOnUiThread(() -> txtProgresso.setText("Comunicando com o Servidor..."));

                    tudoCerto = true;

                    // Each image is saved into the app's private files directory under its server
                    // name, replacing any existing copy.
                    if(fotosColl.size()>0){
                        runOnUiThread(() ->{

                            txtProgresso.setText("Baixando as imagens");
                        });
                        for(Pergunta.Foto pf:fotosColl) {

                            // After a failure in the catch below, the loop keeps going but skips
                            // every remaining image.
                            if(tudoCerto) {
                                String foto = pf.obterArquivo();
                                long tamanho = pf.obterTamanho();
                                // Used only to check the name and delete any old file.
                                // openFileOutput below opens the same name in the same directory.
                                File file = arquivoNaPasta(foto);
                                if (file.exists()) file.delete();
                                // The stream is opened before the try, and the finally closes it
                                // again. Closing a FileOutputStream that is already closed has no
                                // effect.
                                FileOutputStream stream = getApplicationContext().openFileOutput(foto, Context.MODE_PRIVATE);
                                try {
                                    String complemento = "images/"+pesquisa.getId()+"/"+foto;
                                    URL url = new URL(Service.URL + complemento);

                                    URLConnection conection = url.openConnection();

                                    conection.connect();

                                    // download the file
                                    InputStream input = url.openStream();
                                    InputStream bistream = new BufferedInputStream(input, 8192);
                                    byte buffer[] = new byte[1024];
                                    int bytesRead;

                                    // Copies until read returns -1 (end of stream). A read of 0
                                    // bytes would also end the loop.
                                    while ((bytesRead = bistream.read(buffer)) > 0)
                                        stream.write(buffer, 0, bytesRead);

                                    stream.flush();
                                    stream.close();
                                    bistream.close();

                                    // confere se o arquivo gravado tem o tamanho esperado
                                    InputStream inputStream = getApplicationContext().openFileInput(foto);
                                    if (inputStream != null){
                                        // available() on a newly opened local file reports its
                                        // full length, so this compares the saved size with the
                                        // size the server declared. A mismatch stops the image
                                        // loop with an error.
                                        if (inputStream.available() != tamanho) {
                                            pesquisa.setErro(1);
                                            pesquisa.setMsgErro("<u>"+pesquisa.getTitulo()+"</u><br>Ocorreu um erro no download das imagens, tente novamente.");
                                            tudoCerto = false;
                                            inputStream.close();
                                            break;
                                        }
                                        inputStream.close();

                                    }
                                    runOnUiThread(() -> progressDownload.setProgress(++cont));
                                } catch (Exception erro) {

                                    tudoCerto = false;

                                    gravarErro("Erro no Download das Fotos", erro);

                                    erro.printStackTrace();

                                    pesquisa.setErro(1);

                                    pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no download das imagens, tente novamente");

                                    runOnUiThread(() ->{

                                        txtProgresso.setText("Baixando as imagens: ERRO");
                                        txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                                    });
                                } finally {
                                    // This runs for every image, including after the size-mismatch
                                    // break.
                                    stream.close();
                                }
                            }
                        }

                        // The list is cleared even after a failure. A retry builds it again in a
                        // new task's onPreExecute.
                        fotosColl.clear();

                    }

                    // Videos are downloaded only if every image succeeded, following the same
                    // steps and size check as the images.
                    if(videosColl.size()>0 && tudoCerto){
                        runOnUiThread(() ->{

                            txtProgresso.setText("Baixando os videos");

                        });

                        for(Pergunta.Video pv:videosColl) {

                            if (tudoCerto) {
                                String video = pv.obterArquivo();
                                long tamanho = pv.obterTamanho();
                                // Same directory check as for images. A rejected name throws out
                                // to doInBackground's outer catch.
                                File file = arquivoNaPasta(video);
                                if (file.exists()) file.delete();
                                FileOutputStream stream = getApplicationContext().openFileOutput(video, Context.MODE_PRIVATE);
                                // The URL and connection are opened before the inner try. An
                                // exception there goes straight to doInBackground's outer catch
                                // and skips this loop's catch and finally.
                                URL url = new URL(Service.URL + "images/"+pesquisa.getId()+"/" + video);

                                URLConnection conection = url.openConnection();

                                conection.connect();

                                // i is never changed, so the error label in the catch always shows
                                // "Cod = 0".
                                int i = 0;
                                try {
                                    // download the file
                                    InputStream input = url.openStream();
                                    InputStream bistream = new BufferedInputStream(input, 8192);
                                    byte buffer[] = new byte[1024];
                                    int bytesRead;

                                    while ((bytesRead = bistream.read(buffer)) > 0)
                                        stream.write(buffer, 0, bytesRead);

                                    stream.flush();
                                    stream.close();
                                    bistream.close();

                                    // confere se o arquivo gravado tem o tamanho esperado
                                    InputStream inputStream = getApplicationContext().openFileInput(video);
                                    if (inputStream != null){
                                        if (inputStream.available() != tamanho) {
                                            pesquisa.setErro(1);
                                            pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no download dos videos, tente novamente. Cod = 1");
                                            uteis.gravarErro("DownloadPesquisaView","tamanho do video diferente",pesquisa.getId(),activity,usuario.getId());
                                            tudoCerto = false;
                                            inputStream.close();
                                            break;
                                        }
                                        inputStream.close();
                                    } else {
                                        // Cod = 2 is used when openFileInput returns null, and Cod
                                        // = 1 when the size does not match.
                                        pesquisa.setErro(1);
                                        pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no download dos videos, tente novamente. Cod = 2");
                                        uteis.gravarErro("DownloadPesquisaView","Video null depois do download",pesquisa.getId(),activity,usuario.getId());
                                        tudoCerto = false;
                                        break;
                                    }
                                    runOnUiThread(() -> progressDownload.setProgress(++cont));
                                } catch (Exception erro) {

                                    tudoCerto = false;

                                    gravarErro("Erro no Download dos Videos", erro);

                                    erro.printStackTrace();

                                    pesquisa.setErro(1);

                                    pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>Ocorreu um erro no download dos videos, tente novamente.");

                                    int finalI = i;
                                    runOnUiThread(() ->{

                                        txtProgresso.setText("Baixando os videos: ERRO, Cod = "+finalI);
                                        txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                                    });

                                } finally {
                                    stream.close();
                                }
                            }

                        }

                        videosColl.clear();

                    }

                    // Writes the survey only after all media succeeded. The local database is
                    // never left pointing at files that did not download.
                    if(tudoCerto) {

                        runOnUiThread(() ->{

                            txtProgresso.setText("Gravando o Questionário");
                            // One extra step for the title label. This is why the bar can reach
                            // max + 1.
                            progressDownload.setProgress(++cont);
                        });

                        String androidId = "";
                        String device = "";
                        String extraDados = "";
                        String androidOS = "";

                        try {

                            dataSource.gravarPesquisaOffLine(pesquisa, getApplicationContext());
                            // Each gravar* call takes the current progress count and returns the
                            // new one, so the bar keeps going up across the four tables.
                            cont = dataSource.gravarPerguntasOffLine(pesquisa.getId(), pesquisa.getPerguntas(), progressDownload, cont, getApplicationContext());
                            cont = dataSource.gravarUsuariosOffLine(pesquisa.getId(), usuarios, progressDownload, cont, getApplicationContext());
                            cont = dataSource.gravarSetoresOffLine(pesquisa.getId(), todosSetores.values(),pesquisa.getSetorCensitarioCoordenadas(),progressDownload, cont, getApplicationContext());
                            cont = dataSource.gravarCotasV1OffLine(pesquisa.getId(), cotasV1, progressDownload, cont, getApplicationContext());



                            // Once written to the database, the in-memory questions, sectors and
                            // coordinates are cleared, including the collections held by pesquisa.
                            perguntas.clear();

                            if (pesquisa.getPerguntas() != null)
                                pesquisa.getPerguntas().clear();

                            if (pesquisa.getTodosSetores() != null)
                                pesquisa.getTodosSetores().clear();

                            if (pesquisa.getSetores() != null)
                                pesquisa.getSetores().clear();


                            if (pesquisa.getSetoresVisiveis() != null)
                                pesquisa.getSetoresVisiveis().clear();

                            if (pesquisa.getSetoresVisiveisOrdenados() != null)
                                pesquisa.getSetoresVisiveisOrdenados().clear();

                            if (pesquisa.getSetorCensitarioCoordenadas() != null)
                                pesquisa.getSetorCensitarioCoordenadas().clear();

                            todosSetores.clear();

                            androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID);

                            device = android.os.Build.MANUFACTURER
                                    + " " + android.os.Build.BRAND + " " + Build.PRODUCT + " " + android.os.Build.MODEL;

                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            extraDados = pInfo.versionName;
                            androidOS = "Android SDK: " + android.os.Build.VERSION.SDK_INT + " ("+android.os.Build.VERSION.RELEASE +")";
                        } catch (Exception erro) {
                            erro.printStackTrace();
                            runOnUiThread(() ->{
                                txtProgresso.setText("Gravando o Questionário: ERRO");
                                txtProgresso.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                            });
                            // Rethrown so the outer catch records the error, sets tudoCerto to
                            // false and skips gravarSincronizacao.
                            throw erro;
                        }

                        // Records the sync on the server with the same device details as an
                        // upload, with "-" again in the IMEI position and "m" as the fixed type
                        // argument.
                        service.gravarSincronizacao(activity,pesquisa,usuario,device,"-",androidId,extraDados,androidOS,"m",existeOffLine);

                        runOnUiThread(() -> txtProgresso.setText("Download Concluído"));

                    }

                }

            } catch (Exception erro) {

                    // Last resort for download-mode failures and unexpected upload errors. The
                    // exception message becomes the text shown in the error dialog.
                    pesquisa.setErro(1);

                    pesquisa.setMsgErro("<u>"+pesquisa.getTitulo() + "</u><br>"+erro.getMessage());

                    gravarErro("DownloadPesquisaView",erro);

                    tudoCerto = false;

                    erro.printStackTrace();
            }

            // Always null. onPostExecute builds its own message from the task's fields.
            return null;
        }

        /**
         * Runs on the UI thread. It re-enables the back button and shows either a success toast,
         * plus the recommendations popup if any, or the ErroPesquisasView dialog with
         * pesquisa.getMsgErro().
         */
        @Override
        protected void onPostExecute(String msg) {
            try {

                int codResult = 0;

                if(tudoCerto) {

                    // The incoming msg is always null, so it is replaced by a mode-specific text
                    // on success.
                    if(transferir)
                        msg = "Envio das coletas concluído com sucesso";
                    else
                      msg = "Download concluído com sucesso";

                } else {
                    codResult = 1;
                    // These messages are set but not shown. On failure the dialog displays
                    // pesquisa.getMsgErro() instead.
                    if (uploadAudio) {
                        msg = "Ocorreu um erro ao enviar o arquivo de áudio, tente novamente.";
                    } else if (uploaFotosCapturadas) {
                        msg = "Ocorreu um erro ao enviar arquivo de foto, tente novamente.";
                    }
                }

                // Only the back button comes back, so a finished or failed transfer can only be
                // retried by leaving and reopening the screen.
                voltarButton.setEnabled(true);

                voltarButton.setTextColor(Color.BLACK);

                if(codResult==0) {

                    uteis.mostraToast(activity,msg);

                    // mostra as mensagens recomendadas
                    if(mensagensRecomendacao.size()>0) {

                        // Set again from the activity map, which by now holds every recommendation
                        // calcularRecomendacoes added.
                        pesquisa.setRecomendacoes(mensagensRecomendacao);

                        FragmentManager fm = getSupportFragmentManager();

                        FragmentTransaction ft = fm.beginTransaction();

                        // The popup gets the activity's original extras, not pesquisa, as its
                        // arguments.
                        Fragment prev = PopUpRecomendacaoView.newInstance(extras);

                        ft.add(prev,"dailog");

                        // Committing with state loss allowed avoids an IllegalStateException when
                        // the task finishes after the activity has saved its state, at the cost
                        // that the popup may not be restored.
                        ft.commitAllowingStateLoss();


                    }
                }else {
                    // The error dialog is given a flag and the message stored on pesquisa by
                    // whichever step failed.
                    Bundle bundle1 = new Bundle();

                    bundle1.putBoolean("mostraErroOnline", true);

                    bundle1.putString("msgErroOnline",pesquisa.getMsgErro());

                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();

                    // Create and show the dialog.

                    Fragment prev = ErroPesquisasView.newInstance(bundle1);

                    ft.add(prev,"dailog");

                    ft.commitAllowingStateLoss();

                }
            } catch (Exception erro) {
                gravarErro("DownloadPesquisa",erro);
                erro.printStackTrace();
            }
        }
    }

    /**
     * For request code 100, reopens this screen with the same extras and finishes the current
     * instance, so the mode and data are read again from scratch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            try {
                Intent intent = new Intent(getApplicationContext(), DownloadPesquisaView.class);

                intent.putExtras(extras);

                finish();

                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Whatever the user granted or denied, permissaoChecada becomes true, so the download button
     * does not request permissions again on this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String s ="";

        if (requestCode == NovaTelaInicialView.MULTIPLE_PERMISSIONS) {
            if(grantResults.length>0) {
                for (String permission : permissions){

                    if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                        s+="\n"+permission;
                    }

                }

            }

        }

        // This is set outside the request-code check, so any permission result counts as checked.
        permissaoChecada = true;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Download-mode first step: fetches the survey's online data under a modal dialog and starts
     * DownloadPesquisa only when the service reports success.
     */
    private class DownloadDadosOnline extends AsyncTask<String, String, String> {

        /**
         * 0 means success. Any exception in the fetch also sets 1, so the error dialog is shown
         * instead of the download.
         */
        private int sucessoDownloadDados;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the activity field, and onPostExecute dismisses it on both
            // outcomes.
            dialog = new NovoDialog(activity,"Carregando os dados aguarde...");

            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                String versao = pInfo.versionName;

                // Blocking call with the app's version name. Its integer result decides whether
                // the file download may start.
                sucessoDownloadDados = service.carregarDadosPesquisaV1XML(activity, pesquisa, usuario,versao);

            } catch (Exception erro) {
                erro.printStackTrace();
                // An exception lands here without setting pesquisa's message, so the error dialog
                // shows whatever message pesquisa already had.
                sucessoDownloadDados = 1;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String msg) {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once rather than later.
            DownloadPesquisaView.this.runOnUiThread(() -> {

                dialog.dismiss();

                if (sucessoDownloadDados == 0) {

                   uteis.mostraToast(activity,"Aguarde o término do processo");
                    // Runs on the thread pool instead of the default serial queue, so the download
                    // does not wait behind other AsyncTasks started with execute().
                    new DownloadPesquisa().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    // Shows the message stored on pesquisa in the same error dialog that
                    // DownloadPesquisa uses.
                    Bundle bundle1 = new Bundle();

                    bundle1.putBoolean("mostraErroOnline", true);

                    bundle1.putString("msgErroOnline",pesquisa.getMsgErro());

                    FragmentManager manager = getSupportFragmentManager();

                    DialogFragment errorFragment = ErroPesquisasView.newInstance(bundle1);

                    errorFragment.show(manager,null);

                    // Only the back button is re-enabled after a failed fetch, and the download
                    // button stays disabled.
                    voltarButton.setEnabled(true);
                }
            });
        }
    }
}
