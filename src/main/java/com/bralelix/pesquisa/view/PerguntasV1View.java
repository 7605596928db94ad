/*
 * Runs one interview for a survey: builds the list of visible questions with each rotation block
 * shuffled, shows one question at a time and reads and validates its answer before moving on. The
 * Next and Previous handlers move the shared index. Questions that repeat per answer step through
 * one occurrence for each answer marked in their source question. Visibility rules are checked
 * again against the answers stored in the Entrevista. Moving forward, moving back or scheduling
 * records a timing entry. On finish or scheduling, finalizar trims stale answers and
 * GravarEntrevista saves in the background, then returns to NovaPesquisaView or opens the upload
 * popup.
 */
package com.bralelix.pesquisa.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.databinding.ActivityPerguntasV1ViewBinding;
import com.bralelix.pesquisa.model.AcompanhamentoPergunta;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.Coluna;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Mask;
import com.bralelix.pesquisa.model.NovoDialog;
import com.bralelix.pesquisa.model.NumberTextWatcherBR;
import com.bralelix.pesquisa.model.OperadorLogico;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.PerguntaRodizio;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.RespostaRestricao;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Questionário de uma pesquisa: mostra uma pergunta visível por vez, na ordem da pesquisa com o
 * rodízio dos blocos, aplica as regras de exibição (restrições e operadores), valida as respostas
 * pelo tipo, grava a entrevista (ou o seu agendamento) e abre o envio das coletas.
 * Extras: "pesquisa", "usuario", "comecar"; na retomada de um agendamento "entrevista",
 * "perguntaAtual" e "contPergunta"; vindo do mapa "coordenadaTelaMapa" ("lat,lng") e
 * "cotasPorRegiao".
 */
public class PerguntasV1View extends AppCompatActivity implements LocalizarTextoView.OnInputListener, AgendarColetaView.OnInputListener {

    private ActivityPerguntasV1ViewBinding binding;
    private Toolbar mToolbar;
    /**
     * The intent's extras bundle, kept and changed in place so that the next screen gets the same
     * keys, minus those limparExtras removes.
     */
    private Bundle extras;
    private Pesquisa pesquisa;
    private Usuario usuario;
    private Entrevista entrevista;
    private Uteis uteis;
    /**
     * Progress dialog shown by GravarEntrevista; kept in a field so onDestroy can dismiss it if it
     * is still showing.
     */
    private NovoDialog dialog;
    /**
     * When true, the first question shows a Voltar button that offers to abandon the interview;
     * when false, the button is invisible on the first question.
     */
    private boolean comecar;
    /**
     * Quotas passed from the map screen; null when the interview did not start there. When present
     * and non-empty, verificarCotas checks these instead of the sector's quotas.
     */
    private Collection<CotaV1> cotasPorRegiao;

    /** Perguntas visíveis na ordem em que a coleta as percorre (rodízio já aplicado). */
    private List<Pergunta> sequencia;
    /**
     * Position in sequencia of the question on screen. Only mostrarPergunta sets it; the handlers,
     * the camera callback and the menu actions read it.
     */
    private int indice;
    /** Número da pergunta na coleta, gravado como ordem do acompanhamento da pergunta. */
    private int contPergunta = 1;
    /**
     * Time in milliseconds when the current question was shown; registrarTempo uses it as the
     * start of the timing entry.
     */
    private long inicioPergunta;
    /** A regra de exibição da pergunta atual pede que a entrevista termine depois dela. */
    private boolean encerrarAposAtual;

    /**
     * Cache of each question's answer list by question id. The rotation shuffle runs once per
     * interview, so the order stays the same when a question is shown again or when ocorrencias
     * reads the source question.
     */
    private final Map<Integer, List<Pergunta.Resposta>> respostasPorPergunta = new TreeMap<>();
    /**
     * Choice widgets of the question on screen. montarRespostas fills the list and mostrarPergunta
     * clears it, so lerRespostas and the Next handler only see the current question's options.
     */
    private final List<Opcao> opcoes = new ArrayList<>();
    /**
     * Columns of the current matrix, in the order lerRespostas pairs them with the row's menus.
     */
    private List<Coluna> colunasMatriz;
    /**
     * Filled by MatrizView: for each answer row id, the ids of the columns marked in that row.
     */
    private Map<Integer, Collection<Integer>> respostasMatriz;
    /**
     * Filled by MatrizView: for each answer row id, the spinners and text fields of its open
     * cells.
     */
    private Map<Integer, Collection<View>> viewsMatrizAberta;
    /**
     * One entry appended per registrarTempo call, so a question visited twice has two entries.
     */
    private final Collection<AcompanhamentoPergunta> acompanhamentos = new ArrayList<>();
    /**
     * Question id to file name (not a full path) inside getFilesDir, for photos and signatures.
     * Entries of skipped questions are removed by the Next handler.
     */
    private final Map<Integer, String> fotosCapturadas = new TreeMap<>();
    /**
     * Photo file of the current photo question. It is set to a new name before the camera opens
     * and falls back to the saved photo when the shot fails or is cancelled.
     */
    private File arquivoFoto;
    /**
     * Non-null only while a photo question is on screen; mostrarPergunta resets it.
     */
    private ImageView imgFoto;
    /**
     * Non-null only while a signature question is on screen; lerRespostas reads it for the "ass"
     * type.
     */
    private AssinaturaView assinatura;

    /**
     * Created at most once, in iniciarRecursos. When it is non-null, updates are registered and
     * onDestroy removes them.
     */
    private LocationManager locationManager;
    /**
     * Newest last-known fix among the enabled providers, then replaced by each update. finalizar
     * copies it into the interview.
     */
    private Location localizacao;
    /**
     * Only onLocationChanged does anything: it keeps the latest fix. The other callbacks are
     * empty.
     */
    private final LocationListener localizacaoListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            localizacao = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    };
    /**
     * Non-null while recording. iniciarGravacao checks it, so a second call does not start another
     * recorder.
     */
    private MediaRecorder gravador;
    /**
     * Registered in onCreate, because the Activity Result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<Uri> tirarFoto;

    // Bloqueia o botão voltar do aparelho; a saída é pelo botão Voltar da primeira pergunta
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
        // Enabled callback with an empty body, so the device back button does nothing on this
        // screen.
        @Override
        public void handleOnBackPressed() {
        }
    };

    /**
     * Reads the extras, restores or creates the Entrevista, then shows the first question. The
     * order matters: questions are loaded before montarSequencia, and sequencia must exist before
     * the back links are reset and the start index is looked up.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPerguntasV1ViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mToolbar = binding.toolbarPerguntaV1View.getRoot();

        /**
         * método para controlar o inset das barras do sistema no Android 15+
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // First child of the content frame, which is the root inflated by binding.
            ViewGroup content = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            // One-element array so the lambda can store the toolbar height worked out on the first
            // insets pass. Later passes reuse it, so the height does not change when insets are
            // dispatched again.
            Integer[] extraHeightHolder = new Integer[]{null};
            ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                // System bars together with the display cutout, so the toolbar and edges also
                // avoid a notch.
                Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                ViewGroup.LayoutParams lp = mToolbar.getLayoutParams();
                if (extraHeightHolder[0] == null) {
                    extraHeightHolder[0] = statusBars.top + 240;
                }
                lp.height = extraHeightHolder[0];
                mToolbar.setLayoutParams(lp);
                // Padding pushes the toolbar's contents below the status bar, while the enlarged
                // height keeps room for them.
                mToolbar.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);

                // Margins on the root keep its left, right and bottom edges clear of the bars.
                // Returning CONSUMED stops children from applying the same insets again.
                ViewGroup.MarginLayoutParams parentMarginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                parentMarginLayoutParams.leftMargin = statusBars.left;
                parentMarginLayoutParams.rightMargin = statusBars.right;
                parentMarginLayoutParams.bottomMargin = statusBars.bottom;
                v.setLayoutParams(parentMarginLayoutParams);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        uteis = new Uteis();
        extras = getIntent().getExtras();
        pesquisa = (Pesquisa) extras.getSerializable("pesquisa");
        usuario = (Usuario) extras.getSerializable("usuario");
        comecar = extras.getBoolean("comecar");
        cotasPorRegiao = (Collection<CotaV1>) extras.getSerializable("cotasPorRegiao");

        mToolbar.setTitle(pesquisa.getTitulo());
        setSupportActionBar(mToolbar);
        getOnBackPressedDispatcher().addCallback(this, callback);

        binding.btnProximav1.setOnClickListener(proximaButtonHandler);
        binding.btnAnteriorV1.setOnClickListener(anteriorButtonHandler);
        // A false result means the camera was cancelled or failed. arquivoFoto then falls back to
        // the question's saved photo, or null, so lerRespostas only accepts a photo that was
        // actually stored. mostrarFoto redraws either way.
        tirarFoto = registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
            if (!Boolean.TRUE.equals(ok)) {
                arquivoFoto = fotoSalva(sequencia.get(indice));
            }
            mostrarFoto();
        });

        // An empty map means the questions were cleared, as voltarNovaPesquisa does, so they are
        // loaded again before the sequence is built.
        if (pesquisa.obterPerguntasPorOrdem().isEmpty()) {
            uteis.carregarPerguntasPesquisa(pesquisa, this);
        }
        montarSequencia();

        Pergunta primeira = null;
        // A resumed scheduled interview arrives with its Entrevista in the extras.
        if (extras.containsKey("entrevista")) {
            // Retomada de uma coleta agendada: respostas, fotos e a pergunta onde parou
            entrevista = (Entrevista) extras.getSerializable("entrevista");
            fotosCapturadas.putAll(entrevista.getFotosCaptutadasBD2(this));
            contPergunta = extras.getInt("contPergunta", 1);
            if (extras.containsKey("perguntaAtual")) {
                Pergunta perguntaAtual = (Pergunta) extras.getSerializable("perguntaAtual");
                // Looks the question up by id in the survey's visible map, so the start index is
                // searched with that entry rather than the copy read from the extras. If it is not
                // found, the start falls back to the first visible question.
                primeira = pesquisa.getPerguntasVisiveis().get(perguntaAtual.getId());
                // Keeps the saved copy's back link only when the survey's entry has none, so
                // Anterior still works after resuming.
                if (primeira != null && primeira.getPerguntaAnterior() == 0) {
                    primeira.setPerguntaAnterior(perguntaAtual.getPerguntaAnterior());
                }
            }
        } else {
            entrevista = new Entrevista();
            entrevista.setDataInicio(new Date());
            entrevista.setUsuario(usuario);
            entrevista.setSetor(pesquisa.getSetorAtual() != null ? pesquisa.getSetorAtual().getId() : 0);
            // Os links para a pergunta anterior são da coleta; os de uma coleta passada não valem
            for (Pergunta p : sequencia) {
                p.setPerguntaAnterior(0);
            }
        }
        entrevista.setPesquisaId(pesquisa.getId());
        entrevista.setTipoColetaPadrao(pesquisa.getColetaPadrao());
        // Set to now for both new and resumed interviews, so it marks the start of this session.
        entrevista.setDataInicioAgendamento(new Date());
        // Stores 1 or 0 according to uteis.verificarAltaPrecisao.
        entrevista.setLocalizacaoHabilitada(uteis.verificarAltaPrecisao(this, true) ? 1 : 0);

        // "lat,lng" from the map, for example "-23.5,-46.6" splits into -23.5 and -46.6, with
        // provider "fused". With this key, iniciarRecursos never starts location updates, so
        // localizacao stays null and finalizar keeps these coordinates.
        String coordenada = extras.getString("coordenadaTelaMapa");
        if (coordenada != null) {
            String[] latLng = coordenada.split(",");
            entrevista.setLatitude(Double.parseDouble(latLng[0]));
            entrevista.setLongitude(Double.parseDouble(latLng[1]));
            entrevista.setProvider("fused");
        }

        // When the check passes, resources start now. Otherwise they start from
        // onRequestPermissionsResult with the same request code.
        if (uteis.checkPermissions(this, NovaTelaInicialView.MULTIPLE_PERMISSIONS)) {
            iniciarRecursos();
        }

        // Start index: the resumed question when it is in sequencia, else the first visible one;
        // -1 means none is visible.
        int inicio = primeira != null ? sequencia.indexOf(primeira) : -1;
        if (inicio < 0) {
            inicio = proximaVisivel(-1);
        }
        if (inicio < 0) {
            uteis.mostraToast(this, "A pesquisa não tem perguntas para a coleta.");
            voltarNovaPesquisa();
            return;
        }
        // Occurrence 0 is selected before showing, so a resumed repeating question restarts at its
        // first occurrence.
        irParaOcorrencia(sequencia.get(inicio), 0);
        mostrarPergunta(inicio);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever was granted; iniciarRecursos checks location and microphone permission
        // separately and skips what was denied.
        if (requestCode == NovaTelaInicialView.MULTIPLE_PERMISSIONS) {
            iniciarRecursos();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_perguntas, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search dialog gets the current question's type.
        if (id == R.id.action_localizar) {
            Bundle dados = new Bundle();
            dados.putString("tipoPergunta", sequencia.get(indice).getTipo());
            LocalizarTextoView.newInstance(dados).show(getSupportFragmentManager(), "localizarTexto");
            return true;
        } else if (id == R.id.action_agendar) {
            // The scheduling dialog gets the interview and the visible statuses, and answers
            // through sendInputAgendamento.
            Bundle dados = new Bundle();
            dados.putSerializable("entrevista", entrevista);
            dados.putSerializable("statusAgendamento", pesquisa.getStatusAgendamentoVisiveisMap());
            AgendarColetaView.newInstance(dados).show(getSupportFragmentManager(), "agendarColeta");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * O diálogo de localizar destaca e rola até cada ocorrência sozinho; nada a fazer aqui.
     */
    @Override
    public void sendInputLocalizartexto(List<View> listaLabel) {
    }

    /**
     * Grava a entrevista como está, com a resposta da pergunta atual quando ela for válida, e o
     * agendamento, para ser retomada pela tela de agendamentos.
     */
    @Override
    public void sendInputAgendamento(Agendamento agendamento) {
        Pergunta atual = sequencia.get(indice);
        try {
            PerguntaRespondida respondida = lerRespostas(atual);
            if (respondida != null) {
                guardar(atual, respondida);
            }
        } catch (Exception ignorada) {
            // resposta incompleta: fica de fora e a pergunta é refeita na retomada
        }
        // The partial question gets its timing entry too, so it appears in the saved follow-up.
        registrarTempo(atual);
        entrevista.setAgendamento(agendamento);
        entrevista.setAgendada(true);
        // A scheduled save passes an empty quota map to DbHelper, so a scheduled interview does
        // not count toward quotas.
        finalizar(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the recorder so its file is closed, and removes location updates before the
        // activity goes away.
        pararGravacao();
        if (locationManager != null) {
            locationManager.removeUpdates(localizacaoListener);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Next: validate, check quotas, store, record time, then decide between the next occurrence,
     * the next visible question or finishing. A validation or quota error only shows its message
     * as a toast, and the question stays on screen.
     */
    private View.OnClickListener proximaButtonHandler = v -> {
        Pergunta atual = sequencia.get(indice);
        PerguntaRespondida respondida;
        try {
            respondida = lerRespostas(atual);
            if (respondida != null) {
                // Quotas are checked before guardar, so a refused answer is never stored.
                verificarCotas(respondida);
            }
        } catch (Exception e) {
            uteis.mostraToast(this, e.getMessage());
            return;
        }
        if (respondida != null) {
            guardar(atual, respondida);
        }
        registrarTempo(atual);

        // The interview ends after this question when its restriction asks for it, or when any
        // checked option has encerrar 1. That option's resp2 text, if any, is shown as a toast.
        boolean encerrar = encerrarAposAtual;
        for (Opcao o : opcoes) {
            if (o.botao.isChecked() && o.resposta.getEncerrar() == 1) {
                encerrar = true;
                if (o.resposta.getResp2() != null && !o.resposta.getResp2().isEmpty()) {
                    uteis.mostraToast(this, o.resposta.getResp2());
                }
            }
        }

        // A pergunta que se repete passa à ocorrência seguinte, se houver
        List<Pergunta.Resposta> ocorrencias = ocorrencias(atual);
        // Next occurrence index. Example: source answers A, B, C are marked and B is shown, so
        // indexOf gives 1 and ocorrencia 2 < 3 shows C. For a question that does not repeat, the
        // list is empty, indexOf gives -1, and 0 < 0 fails.
        int ocorrencia = ocorrencias.indexOf(atual.getRespostaDinamicaAnterior()) + 1;
        if (!encerrar && ocorrencia < ocorrencias.size()) {
            irParaOcorrencia(atual, ocorrencia);
            contPergunta++;
            mostrarPergunta(indice);
            return;
        }
        // -1 when ending, or when no later question is visible.
        int proxima = encerrar ? -1 : proximaVisivel(indice);
        // As perguntas puladas (ou todas as seguintes, no fim) perdem as respostas dadas antes
        for (int j = indice + 1; j < (proxima < 0 ? sequencia.size() : proxima); j++) {
            int pulada = sequencia.get(j).getId();
            entrevista.getRespondidasNovo().remove(pulada);
            fotosCapturadas.remove(pulada);
            if (entrevista.getPerguntaRespondidasDinamicas4e5() != null) {
                entrevista.getPerguntaRespondidasDinamicas4e5().values().removeIf(pr -> pr.getPerguntaId() == pulada);
            }
        }
        if (proxima < 0) {
            finalizar(false);
            return;
        }
        // The back link holds the current question's ordem, because the Previous handler looks it
        // up in obterPerguntasPorOrdem.
        sequencia.get(proxima).setPerguntaAnterior(atual.getOrdem());
        irParaOcorrencia(sequencia.get(proxima), 0);
        contPergunta++;
        mostrarPergunta(proxima);
    };

    /**
     * Previous: first steps back through occurrences, then jumps to the linked question at its
     * last occurrence. With no usable link on an interview started here, it offers to leave.
     */
    private View.OnClickListener anteriorButtonHandler = v -> {
        Pergunta atual = sequencia.get(indice);
        // For a question that does not repeat, indexOf gives -1, so this is -2 and the branch is
        // skipped.
        int ocorrencia = ocorrencias(atual).indexOf(atual.getRespostaDinamicaAnterior()) - 1;
        if (ocorrencia >= 0) {
            registrarTempo(atual);
            // The question counter never goes below 1.
            contPergunta = Math.max(1, contPergunta - 1);
            irParaOcorrencia(atual, ocorrencia);
            mostrarPergunta(indice);
            return;
        }
        Pergunta anterior = pesquisa.obterPerguntasPorOrdem().get(atual.getPerguntaAnterior());
        // No link, a link to an ordem missing from the map, or a question outside sequencia all
        // count as the first question.
        if (atual.getPerguntaAnterior() == 0 || anterior == null || !sequencia.contains(anterior)) {
            if (comecar) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Deseja sair da coleta? As respostas desta coleta serão perdidas.");
                // Leaving discards the interview: it stops the recorder, deletes the audio files
                // kept in memory and returns without saving.
                builder.setPositiveButton("Sim", (d, w) -> {
                    pararGravacao();
                    for (File audio : entrevista.getAudiosMemoria().values()) {
                        audio.delete();
                    }
                    voltarNovaPesquisa();
                });
                builder.setNegativeButton("Não", null);
                builder.show();
            }
            return;
        }
        registrarTempo(atual);
        contPergunta = Math.max(1, contPergunta - 1);
        // -1 selects the last occurrence, so going back lands where forward navigation left that
        // question.
        irParaOcorrencia(anterior, -1);
        mostrarPergunta(sequencia.indexOf(anterior));
    };

    /**
     * Perguntas visíveis por ordem; em cada bloco de rodízio as perguntas trocam de lugar entre si.
     */
    private void montarSequencia() {
        // Starts from the values of obterPerguntasPorOrdem in its iteration order; without
        // rotation blocks that order is kept.
        sequencia = new ArrayList<>(pesquisa.obterPerguntasPorOrdem().values());
        if (pesquisa.getPerguntasRodizio() == null) {
            return;
        }
        // For each block, the questions' positions in sequencia are collected and shuffled among
        // themselves. Questions not found are ignored. Example: a block at positions 2, 5 and 7
        // swaps those three, and every other position keeps its question.
        for (List<PerguntaRodizio> bloco : pesquisa.getPerguntasRodizio().values()) {
            List<Integer> posicoes = new ArrayList<>();
            for (PerguntaRodizio pr : bloco) {
                int posicao = sequencia.indexOf(pesquisa.getPerguntasVisiveis().get(pr.getPerguntaId()));
                if (posicao >= 0) {
                    posicoes.add(posicao);
                }
            }
            rodiziar(sequencia, posicoes);
        }
    }

    /** Embaralha entre si os itens da lista que estão nas posições dadas. */
    private static <T> void rodiziar(List<T> lista, List<Integer> posicoes) {
        // Sorting pairs the i-th lowest position with the i-th shuffled item. With zero or one
        // position the list is unchanged.
        Collections.sort(posicoes);
        List<T> itens = new ArrayList<>();
        for (int posicao : posicoes) {
            itens.add(lista.get(posicao));
        }
        Collections.shuffle(itens);
        for (int i = 0; i < posicoes.size(); i++) {
            lista.set(posicoes.get(i), itens.get(i));
        }
    }

    /**
     * First index after de whose question is visible and, if it repeats, has at least one
     * occurrence. de = -1 starts the search at 0.
     */
    private int proximaVisivel(int de) {
        for (int j = de + 1; j < sequencia.size(); j++) {
            if (visivel(sequencia.get(j)) && (!repetePorResposta(sequencia.get(j)) || !ocorrencias(sequencia.get(j)).isEmpty())) {
                return j;
            }
        }
        return -1;
    }

    /** Tipos dinâmicos 4, 5 e 6: a pergunta se repete para cada resposta marcada na pergunta de origem. */
    private static boolean repetePorResposta(Pergunta p) {
        // Example: tipoDinamica 5 with a source question id greater than 0 repeats; tipoDinamica
        // 3, or a source id of 0, does not.
        return p.getPerguntaDinamicaId() > 0 && p.getTipoDinamica() >= 4 && p.getTipoDinamica() <= 6;
    }

    /** Respostas marcadas na pergunta de origem, na ordem da tela: uma ocorrência para cada. */
    private List<Pergunta.Resposta> ocorrencias(Pergunta p) {
        // Empty for a question that does not repeat, when the source is not visible, or when
        // nothing is stored for it. The order follows the source's cached, possibly shuffled,
        // answer list.
        List<Pergunta.Resposta> marcadas = new ArrayList<>();
        Pergunta origem = pesquisa.getPerguntasVisiveis().get(p.getPerguntaDinamicaId());
        PerguntaRespondida respondida = entrevista.getRespondidasNovo().get(p.getPerguntaDinamicaId());
        if (repetePorResposta(p) && origem != null) {
            for (Pergunta.Resposta r : respostasDaPergunta(origem)) {
                if (respostaSalva(respondida, r.obterId()) != null) {
                    marcadas.add(r);
                }
            }
        }
        return marcadas;
    }

    /** Numa pergunta que se repete, passa à ocorrência k (-1: a última). */
    private void irParaOcorrencia(Pergunta p, int k) {
        // Writes the source question and this occurrence's answer onto the question itself, where
        // mostrarPergunta, guardar and registrarTempo read them. It does nothing for questions
        // that do not repeat.
        if (repetePorResposta(p)) {
            List<Pergunta.Resposta> ocorrencias = ocorrencias(p);
            p.setPerguntaDinamicaAnterior(pesquisa.getPerguntasVisiveis().get(p.getPerguntaDinamicaId()));
            p.setRespostaDinamicaAnterior(ocorrencias.get(k < 0 ? ocorrencias.size() - 1 : k));
        }
    }

    /** A resposta guardada da pergunta; numa que se repete, a da ocorrência atual. */
    private PerguntaRespondida respondidaSalva(Pergunta p) {
        if (!repetePorResposta(p)) {
            return entrevista.getRespondidasNovo().get(p.getId());
        }
        if (entrevista.getPerguntaRespondidasDinamicas4e5() != null) {
            for (PerguntaRespondida pr : entrevista.getPerguntaRespondidasDinamicas4e5().values()) {
                // An occurrence's answer is matched by both its question id and its source answer
                // id.
                if (pr.getPerguntaId() == p.getId() && pr.getRespostaDinamicaId() == p.getRespostaDinamicaAnterior().obterId()) {
                    return pr;
                }
            }
        }
        return null;
    }

    /** Guarda a resposta; a de uma pergunta que se repete vai com a pergunta e a resposta de origem. */
    private void guardar(Pergunta p, PerguntaRespondida respondida) {
        // Plain answers go through addRespondida. Occurrence answers first get the source question
        // and source answer ids, then go through addRespondidaDinamica4e5.
        if (!repetePorResposta(p)) {
            entrevista.addRespondida(respondida);
            return;
        }
        respondida.setPerguntaDinamicaId(p.getPerguntaDinamicaId());
        respondida.setRespostaDinamicaId(p.getRespostaDinamicaAnterior().obterId());
        entrevista.addRespondidaDinamica4e5(respondida);
    }

    /** Respostas dadas até aqui, por pergunta e resposta, como a tabela verdade as consulta. */
    private Map<Integer, Map<Integer, Integer>> respondidas() {
        // Question id to a map from answer id to column id; multiple-choice answers get column 0.
        // Only getRespondidasNovo is read, so occurrence answers never affect visibility.
        Map<Integer, Map<Integer, Integer>> respondidas = new TreeMap<>();
        for (PerguntaRespondida pr : entrevista.getRespondidasNovo().values()) {
            Map<Integer, Integer> respostas = new TreeMap<>();
            for (PerguntaRespondida.Resposta r : pr.getRespostas().values()) {
                respostas.put(r.getRespostaId(), r.getColunaId());
            }
            for (PerguntaRespondida.Resposta r : pr.getRespostasMultiplas()) {
                respostas.put(r.getRespostaId(), 0);
            }
            respondidas.put(pr.getPerguntaId(), respostas);
        }
        return respondidas;
    }

    /**
     * Sem restrições a pergunta aparece. Com operadores, cada um lê o seu termo da tabela verdade
     * ("e"/"ou" com o resultado anterior); sem eles, cada pergunta restritiva vale se um de seus
     * termos valer, e todas precisam valer.
     */
    private boolean visivel(Pergunta p) {
        // Table keys look like "question_answer", with an optional "_menu" suffix. A restriction
        // holds when a true key starts with its question id plus "_". Example: for question 12,
        // "12_40" matches, but "120_3" does not, thanks to the underscore.
        if (p.getRestricoes() == null || p.getRestricoes().isEmpty()) {
            return true;
        }
        Map<String, Boolean> tabela = p.montaTabelaVerdadeV1(respondidas(), entrevista.getRespondidasNovo());
        if (p.getOperadores().isEmpty()) {
            for (Pergunta.Restricao r : p.getRestricoes()) {
                boolean vale = false;
                for (Map.Entry<String, Boolean> termo : tabela.entrySet()) {
                    if (termo.getKey().startsWith(r.getPerguntaRestricao() + "_") && termo.getValue()) {
                        vale = true;
                    }
                }
                if (!vale) {
                    return false;
                }
            }
            return true;
        }
        // Operators fold left in map order. The first one sets the result, and each later one
        // combines with AND when its op is "e" and with OR otherwise, so the first operator's op
        // is never used.
        Boolean resultado = null;
        for (OperadorLogico op : p.getOperadores().values()) {
            String chave = op.getPerguntaRestricaoId() + "_";
            Boolean termo;
            if (op.getRespostaRestricaoId() > 0) {
                // Example: question 12, answer 40, menu 7 gives "12_40_7"; menu 0 gives "12_40".
                chave += op.getRespostaRestricaoId() + (op.getRespMenuSuspenso() > 0 ? "_" + op.getRespMenuSuspenso() : "");
                termo = tabela.get(chave);
            } else {
                // With no answer id, the "-1" key is preferred when the table has it, otherwise
                // the bare "question_" key is used.
                termo = tabela.containsKey(chave + "-1") ? tabela.get(chave + "-1") : tabela.get(chave);
            }
            // A key missing from the table counts as false.
            boolean vale = termo != null && termo;
            resultado = resultado == null ? vale : ("e".equalsIgnoreCase(op.getOp()) ? resultado && vale : resultado || vale);
        }
        return resultado;
    }

    /** Uma resposta restritiva marcada para encerrar e cumprida faz desta a última pergunta. */
    private boolean encerraPorRestricao(Pergunta p) {
        // Builds the same keys as visivel from each restriction's answers. The first one with
        // encerrar 1 whose table entry is true ends the interview after this question.
        if (p.getRestricoes() == null || p.getRestricoes().isEmpty()) {
            return false;
        }
        Map<String, Boolean> tabela = p.montaTabelaVerdadeV1(respondidas(), entrevista.getRespondidasNovo());
        for (Pergunta.Restricao r : p.getRestricoes()) {
            for (RespostaRestricao rr : r.getRespostasRestricao()) {
                String chave = r.getPerguntaRestricao() + "_" + rr.getId() + (rr.getRespMenuSuspenso() > 0 ? "_" + rr.getRespMenuSuspenso() : "");
                if (rr.getEncerrar() == 1 && Boolean.TRUE.equals(tabela.get(chave))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void mostrarPergunta(int i) {
        // Resets the per-question state (index, start time, widgets, photo view, signature), so
        // lerRespostas only reads widgets of this question.
        indice = i;
        Pergunta p = sequencia.get(i);
        inicioPergunta = System.currentTimeMillis();
        // Computed when the question is shown, against the answers stored so far, and read by
        // Next.
        encerrarAposAtual = encerraPorRestricao(p);
        binding.linearPerguntasV1.removeAllViews();
        binding.linearMidiasV1.removeAllViews();
        binding.linearMatriz.removeAllViews();
        opcoes.clear();
        imgFoto = null;
        assinatura = null;

        // Newlines become <br> because Html.fromHtml collapses raw line breaks like any HTML
        // whitespace.
        String enunciado = p.getPergunta().replace("\r\n", "<br>").replace("\n", "<br>");
        if (repetePorResposta(p)) {
            // A repeating question shows the current occurrence's source answer in bold above its
            // text.
            enunciado = "<b>" + p.getRespostaDinamicaAnterior().obterRespostaSemTag() + "</b><br><br>" + enunciado;
        }
        if (uteis.temCoresEnunciado(enunciado)) {
            uteis.addCorEnunciado(enunciado, binding.txtPerguntaV1, this, pesquisa, usuario, true);
        } else {
            binding.txtPerguntaV1.setText(Html.fromHtml(enunciado));
        }
        mostrarMidias(p);

        // A matriz tem rolagem e botões próprios: ocupa o espaço livre e os botões da tela somem
        boolean matriz = p.getTipo().equals("maf") || p.getTipo().equals("ma");
        // Height 0 with weight 1 makes a view fill the space left over. A matrix gives that space
        // to linearMatriz and lets the scroll wrap its content; other types do the reverse.
        binding.scrollV1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, matriz ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, matriz ? 0 : 1));
        binding.linearMatriz.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, matriz ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, matriz ? 1 : 0));
        binding.r4.setVisibility(matriz ? View.GONE : View.VISIBLE);

        PerguntaRespondida respondida = respondidaSalva(p);
        if (matriz) {
            montarMatriz(p, respondida);
        } else if (p.getTipo().equals("foto")) {
            montarFoto(p);
        } else if (p.getTipo().equals("ass")) {
            montarAssinatura(p);
        } else {
            montarRespostas(p, respondida);
        }

        // No back link means this is the first question: the label becomes Voltar, and the button
        // shows only when comecar is true.
        boolean primeira = p.getPerguntaAnterior() == 0;
        binding.btnAnteriorV1.setText(primeira ? "Voltar" : "Anterior");
        binding.btnAnteriorV1.setVisibility(!primeira || comecar ? View.VISIBLE : View.INVISIBLE);
        binding.scrollV1.scrollTo(0, 0);
    }

    /** Imagens e vídeos da pergunta, baixados para a pasta do app; rodiziados quando pedido. */
    private void mostrarMidias(Pergunta p) {
        // Any item that is not a Pergunta.Foto is treated as a Pergunta.Video. Files are read from
        // getFilesDir by their obterArquivo name, and videos get a fixed height of 300dp.
        List<Object> midias = new ArrayList<>();
        if (p.getFotosVisiveis() != null) {
            midias.addAll(p.getFotosVisiveis().values());
        }
        if (p.getVideosVisiveis() != null) {
            midias.addAll(p.getVideosVisiveis().values());
        }
        if (p.getRodizioMidias() == 1) {
            Collections.shuffle(midias);
        }
        for (Object midia : midias) {
            if (midia instanceof Pergunta.Foto) {
                ImageView imagem = new ImageView(this);
                imagem.setAdjustViewBounds(true);
                imagem.setImageBitmap(BitmapFactory.decodeFile(new File(getFilesDir(), ((Pergunta.Foto) midia).obterArquivo()).getAbsolutePath()));
                binding.linearMidiasV1.addView(imagem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                VideoView video = new VideoView(this);
                video.setVideoPath(new File(getFilesDir(), ((Pergunta.Video) midia).obterArquivo()).getAbsolutePath());
                MediaController controle = new MediaController(this);
                controle.setAnchorView(video);
                video.setMediaController(controle);
                binding.linearMidiasV1.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
            }
        }
    }

    /** Respostas visíveis por ordem, carregadas uma vez por coleta; as de rodízio embaralhadas. */
    private List<Pergunta.Resposta> respostasDaPergunta(Pergunta p) {
        // Only answers with rodizio 1 are shuffled, among their own positions; the others keep
        // their place. The result is cached by question id.
        List<Pergunta.Resposta> respostas = respostasPorPergunta.get(p.getId());
        if (respostas == null) {
            respostas = new ArrayList<>(p.getRespostasVisiveisSoTelaOrdenadas(pesquisa.getId(), this, usuario).values());
            List<Integer> posicoes = new ArrayList<>();
            for (int i = 0; i < respostas.size(); i++) {
                if (respostas.get(i).getRodizio() == 1) {
                    posicoes.add(i);
                }
            }
            rodiziar(respostas, posicoes);
            respostasPorPergunta.put(p.getId(), respostas);
        }
        return respostas;
    }

    private int dp(int valor) {
        // Converts dp to pixels with truncation; for example 48dp at density 2.0 gives 96px.
        return (int) (valor * getResources().getDisplayMetrics().density);
    }

    /** Escolha única (RadioButton) ou múltipla (CheckBox); as abertas ganham o campo do seu tipo. */
    private void montarRespostas(Pergunta p, PerguntaRespondida respondida) {
        boolean multipla = p.getMultipla() == 1;
        // A RadioGroup keeps single selection among the RadioButtons added directly to it, while
        // multiple choice uses a plain LinearLayout. RadioGroup extends LinearLayout, so both
        // share the setup below.
        LinearLayout grupo = multipla ? new LinearLayout(this) : new RadioGroup(this);
        grupo.setOrientation(LinearLayout.VERTICAL);
        grupo.setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_group_divider, null));
        grupo.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // As respostas quebram a linha na largura da tela, dentro da rolagem horizontal
        int largura = uteis.getScreenSize(this)[0] - dp(24);

        for (Pergunta.Resposta r : respostasDaPergunta(p)) {
            CompoundButton botao = multipla ? new CheckBox(this) : new RadioButton(this);
            botao.setButtonDrawable(multipla ? R.drawable.check_box_custom : R.drawable.radio_custom);
            botao.setTextAppearance(this, R.style.TemaDiaNoite_AppearanceCheckBox);
            String texto = r.obterResposta().replace("\r\n", "<br>").replace("\n", "<br>");
            if (uteis.temCoresEnunciado(texto)) {
                uteis.addCorEnunciadoCheckRadio(texto, botao, this, pesquisa, usuario);
            } else {
                botao.setText(Html.fromHtml(texto));
            }
            // RadioGroup.LayoutParams extends LinearLayout.LayoutParams, so it also works when the
            // group is a plain LinearLayout.
            grupo.addView(botao, new RadioGroup.LayoutParams(largura, ViewGroup.LayoutParams.WRAP_CONTENT));

            Opcao opcao = new Opcao(r, botao);
            // "s" marks an open answer, whose input sits right below its button.
            if ("s".equals(r.obterAberta())) {
                opcao.criarEntrada();
                grupo.addView(opcao.entrada, new RadioGroup.LayoutParams(largura, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            opcoes.add(opcao);

            // Restores a stored answer: the button is checked and its open value is put back into
            // the input.
            PerguntaRespondida.Resposta salva = respostaSalva(respondida, r.obterId());
            if (salva != null) {
                botao.setChecked(true);
                opcao.setValor(salva.getRespostaAberta());
            }
        }
        binding.linearPerguntasV1.addView(grupo);
    }

    /**
     * Looks under respostaId + "_0" in getRespostas first (for example 40 becomes "40_0"), then in
     * the multiple-choice list. It returns null when nothing matches or when no answer is stored.
     */
    private PerguntaRespondida.Resposta respostaSalva(PerguntaRespondida respondida, int respostaId) {
        if (respondida == null) {
            return null;
        }
        if (respondida.getRespostas().containsKey(respostaId + "_0")) {
            return respondida.getRespostas().get(respostaId + "_0");
        }
        for (PerguntaRespondida.Resposta r : respondida.getRespostasMultiplas()) {
            if (r.getRespostaId() == respostaId) {
                return r;
            }
        }
        return null;
    }

    /** Matriz fechada (maf: marcar colunas, células abertas) ou aberta (ma: menus) na MatrizView. */
    private void montarMatriz(Pergunta p, PerguntaRespondida respondida) {
        // Columns in their visible order, or an empty list when the question has none.
        colunasMatriz = p.getColunasVisiveisOrdenadas() != null ? new ArrayList<>(p.getColunasVisiveisOrdenadas().values()) : new ArrayList<>();
        respostasMatriz = new TreeMap<>();
        viewsMatrizAberta = new TreeMap<>();
        // Stored cells of a revisited matrix, for MatrizView to restore.
        Map<String, PerguntaRespondida.Resposta> salvas = respondida != null ? respondida.getRespostas() : new TreeMap<>();
        // MatrizView receives the Previous and Next handlers because the screen's own buttons are
        // hidden for matrices. It fills respostasMatriz and viewsMatrizAberta, which lerRespostas
        // reads.
        MatrizView matriz = new MatrizView(this, colunasMatriz, respostasDaPergunta(p), dp(48), anteriorButtonHandler, proximaButtonHandler,
                salvas, respostasMatriz, p.getMultipla() == 1, viewsMatrizAberta, uteis.getFiltersNoEmoji(), pesquisa, usuario,
                p.getTipo().equals("maf"), p.getRespostasPossiveis());
        binding.linearMatriz.addView(matriz, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * File for the stored name of this question, or null when none is stored.
     */
    private File fotoSalva(Pergunta p) {
        return fotosCapturadas.containsKey(p.getId()) ? new File(getFilesDir(), fotosCapturadas.get(p.getId())) : null;
    }

    /** Foto tirada pela câmera do aparelho, gravada na pasta do app. */
    private void montarFoto(Pergunta p) {
        Button botao = new Button(new ContextThemeWrapper(this, R.style.TemaDiaNoite_Button));
        botao.setText("Tirar foto");
        botao.setOnClickListener(v -> {
            // The timestamp makes each shot a new file. FileProvider requires the authority to
            // match a provider declared in the manifest, and getUriForFile throws when the file is
            // outside its configured paths, which leads to the toast.
            arquivoFoto = new File(getFilesDir(), "foto_" + pesquisa.getId() + "_" + usuario.getId() + "_" + p.getId() + "_" + new Date().getTime() + ".jpg");
            try {
                tirarFoto.launch(FileProvider.getUriForFile(this, "com.bralelix.pesquisa.provider", arquivoFoto));
            } catch (Exception e) {
                uteis.mostraToast(this, "Não foi possível abrir a câmera.");
            }
        });
        imgFoto = new ImageView(this);
        imgFoto.setAdjustViewBounds(true);
        binding.linearPerguntasV1.addView(botao);
        binding.linearPerguntasV1.addView(imgFoto, new LinearLayout.LayoutParams(uteis.getScreenSize(this)[0] - dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
        // A revisited question shows its stored photo.
        arquivoFoto = fotoSalva(p);
        mostrarFoto();
    }

    private void mostrarFoto() {
        if (imgFoto != null && arquivoFoto != null && arquivoFoto.exists()) {
            BitmapFactory.Options opcoes = new BitmapFactory.Options();
            // A sample size of 4 decodes at a quarter of the width and height; for example
            // 4000x3000 becomes 1000x750.
            opcoes.inSampleSize = 4;
            imgFoto.setImageBitmap(BitmapFactory.decodeFile(arquivoFoto.getAbsolutePath(), opcoes));
        }
    }

    /** Quadro para o entrevistado assinar com o dedo; a assinatura é gravada como foto capturada. */
    private void montarAssinatura(Pergunta p) {
        File salva = fotoSalva(p);
        // A stored signature is drawn as the background and counts as signed.
        assinatura = new AssinaturaView(this, salva != null ? BitmapFactory.decodeFile(salva.getAbsolutePath()) : null);
        Button limpar = new Button(new ContextThemeWrapper(this, R.style.TemaDiaNoite_Button));
        limpar.setText("Limpar");
        limpar.setOnClickListener(v -> assinatura.limpar());
        binding.linearPerguntasV1.addView(assinatura, new LinearLayout.LayoutParams(uteis.getScreenSize(this)[0] - dp(24), dp(250)));
        binding.linearPerguntasV1.addView(limpar);
    }

    /**
     * Lê e valida a resposta da pergunta atual. Uma regra quebrada lança a mensagem a mostrar.
     * Foto e assinatura vão para as fotos capturadas e não geram resposta (devolve null).
     */
    private PerguntaRespondida lerRespostas(Pergunta p) throws Exception {
        // Dispatches on the question type. Each exception message carries <u> markup and is shown
        // by the caller.
        PerguntaRespondida respondida = new PerguntaRespondida();
        respondida.setPerguntaId(p.getId());

        if (p.getTipo().equals("foto")) {
            // A photo question cannot be passed without a stored file.
            if (arquivoFoto == null || !arquivoFoto.exists()) {
                throw new Exception("Tire a foto para continuar.");
            }
            fotosCapturadas.put(p.getId(), arquivoFoto.getName());
            return null;
        }

        if (p.getTipo().equals("ass")) {
            // Each accepted Next writes a new timestamped PNG, and fotosCapturadas keeps only the
            // newest name.
            if (!assinatura.assinada) {
                throw new Exception("Peça a assinatura do entrevistado para continuar.");
            }
            File arquivo = new File(getFilesDir(), "assinatura_" + pesquisa.getId() + "_" + usuario.getId() + "_" + p.getId() + "_" + new Date().getTime() + ".png");
            try (FileOutputStream saida = new FileOutputStream(arquivo)) {
                assinatura.imagem().compress(Bitmap.CompressFormat.PNG, 100, saida);
            }
            fotosCapturadas.put(p.getId(), arquivo.getName());
            return null;
        }

        // Matrix: a row collects its marked columns, then its menu choices, then its non-empty
        // text cells. Every row needs at least one of these.
        if (p.getTipo().equals("maf") || p.getTipo().equals("ma")) {
            for (Pergunta.Resposta r : respostasDaPergunta(p)) {
                int id = r.obterId();
                if (respostasMatriz.containsKey(id)) {
                    for (Integer coluna : respostasMatriz.get(id)) {
                        respondida.addResposta(id, coluna, "");
                    }
                }
                if (viewsMatrizAberta.containsKey(id)) {
                    // k counts only spinners, so a row's k-th menu pairs with
                    // colunasMatriz.get(k). Text fields carry their column id in the view tag
                    // instead.
                    int k = 0;
                    for (View view : viewsMatrizAberta.get(id)) {
                        if (view instanceof Spinner) {
                            // Os menus vêm na ordem das colunas; o valor gravado é o id do item
                            Object item = ((Spinner) view).getSelectedItem();
                            // Menu id 0 is the placeholder, so an untouched menu adds nothing.
                            if (item instanceof Coluna.MenuSuspenso && ((Coluna.MenuSuspenso) item).getId() > 0) {
                                respondida.addResposta(id, colunasMatriz.get(k).getId(), String.valueOf(((Coluna.MenuSuspenso) item).getId()));
                            }
                            k++;
                        } else if (view instanceof EditText && !((EditText) view).getText().toString().trim().isEmpty()) {
                            respondida.addResposta(id, (Integer) view.getTag(), ((EditText) view).getText().toString().trim());
                        }
                    }
                }
                boolean linhaRespondida = false;
                for (PerguntaRespondida.Resposta resposta : respondida.getRespostas().values()) {
                    if (resposta.getRespostaId() == id) {
                        linhaRespondida = true;
                    }
                }
                if (!linhaRespondida) {
                    throw new Exception("Responda a linha <u>" + r.obterRespostaSemTag() + "</u> da matriz.");
                }
            }
            return respondida;
        }

        boolean multipla = p.getMultipla() == 1;
        List<Opcao> marcadas = new ArrayList<>();
        for (Opcao o : opcoes) {
            String nome = o.resposta.obterRespostaSemTag();
            // Only options that have an input can be empty.
            boolean vazia = o.entrada != null && o.valor().isEmpty();
            // In multiple choice, a mandatory answer must be checked and, when open, filled in.
            if (multipla && o.resposta.getObrigatorio() == 1 && (!o.botao.isChecked() || vazia)) {
                throw new Exception("A resposta <u>" + nome + "</u> é obrigatória.");
            }
            // With preencherTodas, every open field of a multiple-choice question must be filled,
            // whether or not its option is checked.
            if (multipla && p.getPreecnherTodas() == 1 && o.entrada != null && vazia) {
                throw new Exception("Preencha todas as respostas.");
            }
            if (o.botao.isChecked()) {
                if (o.entrada != null) {
                    validarAberta(o.resposta, o.valor());
                }
                marcadas.add(o);
            }
        }

        // At least one answer. Multiple choice uses its minimum when that is greater: a minimum of
        // 0 gives 1, and 3 gives 3.
        int minimo = Math.max(1, multipla ? p.getRespostasPossiveisMin() : 1);
        if (marcadas.size() < minimo) {
            throw new Exception(minimo == 1 ? "Escolha uma resposta." : "Escolha no mínimo " + minimo + " respostas.");
        }
        // A maximum applies only when it is greater than 0.
        if (multipla && p.getRespostasPossiveis() > 0 && marcadas.size() > p.getRespostasPossiveis()) {
            throw new Exception("Escolha no máximo " + p.getRespostasPossiveis() + " respostas.");
        }
        for (Opcao o : marcadas) {
            // An exclusive answer fails only when it is checked together with another.
            if (o.resposta.getExclusiva() == 1 && marcadas.size() > 1) {
                throw new Exception("A resposta <u>" + o.resposta.obterRespostaSemTag() + "</u> é exclusiva, desmarque as outras.");
            }
            if (multipla) {
                // Multiple answers go to the multiple-choice list; a single answer is stored with
                // column 0.
                respondida.addRespostaMultipla(o.resposta.obterId(), o.valor());
            } else {
                respondida.addResposta(o.resposta.obterId(), 0, o.valor());
            }
        }
        return respondida;
    }

    /** Resposta aberta marcada: preenchida e no formato do seu tipo (número e valor na faixa). */
    private void validarAberta(Pergunta.Resposta r, String valor) throws Exception {
        String nome = r.obterRespostaSemTag();
        // A null type counts as "", which only triggers the empty check.
        String tipo = r.obterTipoAberta() != null ? r.obterTipoAberta() : "";
        if (valor.isEmpty()) {
            throw new Exception("Preencha a resposta <u>" + nome + "</u>.");
        }
        if (tipo.equals("n") || tipo.equals("m")) {
            double numero;
            try {
                // "m" is money in Brazilian format: "1.234,56" drops the dots to "1234,56", then
                // the comma becomes a dot, giving 1234.56. "n" only swaps the comma: "3,5" gives
                // 3.5.
                numero = Double.parseDouble(tipo.equals("m") ? valor.replace(".", "").replace(",", ".") : valor.replace(",", "."));
            } catch (NumberFormatException e) {
                throw new Exception("Informe um número em <u>" + nome + "</u>.");
            }
            // The range applies only when the minimum or the maximum is non-zero. Example: min 18,
            // max 99 and the value 17 gives "deve estar entre 18 e 99".
            if ((r.obterMinimo() != 0 || r.obterMaximo() != 0) && (numero < r.obterMinimo() || numero > r.obterMaximo())) {
                DecimalFormat formato = new DecimalFormat("0.##");
                throw new Exception("<u>" + nome + "</u> deve estar entre " + formato.format(r.obterMinimo()) + " e " + formato.format(r.obterMaximo()) + ".");
            }
        } else if (tipo.equals("d") && !uteis.validaData(valor)) {
            throw new Exception("Data inválida em <u>" + nome + "</u>, use dd/mm/aaaa.");
        } else if (tipo.equals("e") && !uteis.validaEmail(valor)) {
            throw new Exception("E-mail inválido em <u>" + nome + "</u>.");
        } else if (tipo.equals("f") && (Mask.unMask(valor).length() < 10 || Mask.unMask(valor).length() > 11)) {
            throw new Exception("Telefone inválido em <u>" + nome + "</u>.");
        }
    }

    /**
     * Quando a pesquisa não admite estouro, uma resposta que completa uma cota já atingida no setor
     * (as cotas da região vindas do mapa ou as do setor da coleta) é recusada.
     */
    private void verificarCotas(PerguntaRespondida respondida) throws Exception {
        // Quotas from the map when present; otherwise the quotas of the sector stored on the
        // interview, which may be null.
        Collection<CotaV1> cotas = cotasPorRegiao != null && !cotasPorRegiao.isEmpty() ? cotasPorRegiao : pesquisa.getCotasVisiveisPorSetorV1().get(entrevista.getSetor());
        // A non-zero estouroCota allows overflow, so nothing is checked.
        if (pesquisa.getEstouroCota() != 0 || cotas == null) {
            return;
        }
        // A copy of the stored answers plus the candidate, so a two-question quota sees both
        // halves without storing anything.
        Map<Integer, PerguntaRespondida> respostas = new TreeMap<>(entrevista.getRespondidasNovo());
        respostas.put(respondida.getPerguntaId(), respondida);
        for (CotaV1 cota : cotas) {
            boolean daPergunta = cota.getPergunta().getId() == respondida.getPerguntaId()
                    || (cota.getPergunta2() != null && cota.getPergunta2().getId() == respondida.getPerguntaId());
            // A quota refuses only when it involves this question, is already full and has all its
            // answers marked. Example: a quota on answer A of question 3 and answer B of question
            // 7, with cota 50 and 50 collected, refuses B after A was stored.
            if (daPergunta && cota.getQtdeColetada() >= cota.getCota() && marcou(respostas, cota.getPergunta(), cota.getResposta())
                    && (cota.getPergunta2() == null || marcou(respostas, cota.getPergunta2(), cota.getResposta2()))) {
                throw new Exception("Cota atingida para <u>" + cota.getResposta().obterRespostaSemTag()
                        + (cota.getPergunta2() != null ? " / " + cota.getResposta2().obterRespostaSemTag() : "") + "</u> neste setor.");
            }
        }
    }

    private boolean marcou(Map<Integer, PerguntaRespondida> respostas, Pergunta pergunta, Pergunta.Resposta resposta) {
        // Checks only the "answerId_0" key in getRespostas; the multiple-choice list is not
        // consulted.
        return resposta != null && respostas.containsKey(pergunta.getId()) && respostas.get(pergunta.getId()).getRespostas().containsKey(resposta.obterId() + "_0");
    }

    /**
     * The entry's order is contPergunta. A repeating question also records its source question and
     * source answer ids.
     */
    private void registrarTempo(Pergunta p) {
        AcompanhamentoPergunta acompanhamento = new AcompanhamentoPergunta();
        acompanhamento.setPerguntaEordem(p.getId(), contPergunta);
        acompanhamento.setTipo(p.getTipo());
        if (repetePorResposta(p)) {
            acompanhamento.setPerguntaDinamica(p.getPerguntaDinamicaId());
            acompanhamento.setRespostaDinamica(p.getRespostaDinamicaAnterior().obterId());
        }
        acompanhamento.setDataInicio(inicioPergunta);
        acompanhamento.setDataFim(System.currentTimeMillis());
        acompanhamentos.add(acompanhamento);
    }

    /** Localização pelos provedores ligados, a não ser que a posição já tenha vindo do mapa. */
    @SuppressLint("MissingPermission")
    private void iniciarRecursos() {
        // Starts at most once, and not when coordinates came from the map or fine location is
        // denied. It keeps the newest last-known fix among the enabled providers, then asks each
        // one for updates every 10 s with no minimum distance.
        if (locationManager == null && !extras.containsKey("coordenadaTelaMapa")
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location ultima = locationManager.getLastKnownLocation(provider);
                if (ultima != null && (localizacao == null || ultima.getTime() > localizacao.getTime())) {
                    localizacao = ultima;
                }
                locationManager.requestLocationUpdates(provider, 10000, 0, localizacaoListener);
            }
        }
        // Recording is attempted whether or not the location branch ran.
        iniciarGravacao();
    }

    /** Na coleta com áudio (coleta padrão 1) a entrevista é gravada enquanto a tela está aberta. */
    private void iniciarGravacao() {
        // Records only for coleta padrão 1, with microphone permission, and once.
        if (gravador != null || pesquisa.getColetaPadrao() != 1
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String nome = "audio_" + pesquisa.getId() + "_" + usuario.getId() + "_" + new Date().getTime() + ".m4a";
        File arquivo = new File(getFilesDir(), nome);
        try {
            gravador = new MediaRecorder();
            gravador.setAudioSource(MediaRecorder.AudioSource.MIC);
            gravador.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            gravador.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            gravador.setOutputFile(arquivo.getAbsolutePath());
            gravador.prepare();
            gravador.start();
            // Registering the file in the interview's audio map lets it be saved with the
            // interview, or deleted when the interviewer leaves.
            entrevista.addAudio(nome, arquivo);
        } catch (Exception e) {
            // On failure the error is logged through gravarErro and the recorder is released; the
            // interview goes on without audio.
            uteis.gravarErro("Gravando o áudio da entrevista", e, pesquisa.getId(), this, usuario);
            if (gravador != null) {
                gravador.release();
                gravador = null;
            }
        }
    }

    private void pararGravacao() {
        if (gravador != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded, so the error is
                // caught and release still runs.
                gravador.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gravador.release();
            gravador = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void finalizar(boolean agendada) {
        // The recorder is stopped first so the audio file is complete before saving.
        pararGravacao();
        entrevista.setDataFim(new Date());
        if (localizacao != null) {
            entrevista.setLatitude(localizacao.getLatitude());
            entrevista.setLongitude(localizacao.getLongitude());
            entrevista.setProvider(localizacao.getProvider());
            // 1 when the fix came from a mock provider; this deprecated call is why the method
            // suppresses deprecation.
            entrevista.setFakeGps(localizacao.isFromMockProvider() ? 1 : 0);
        }
        // Ocorrências de respostas desmarcadas depois na pergunta de origem não valem mais
        if (entrevista.getPerguntaRespondidasDinamicas4e5() != null) {
            // Removes occurrence answers whose source answer is no longer marked in the stored
            // source question.
            entrevista.getPerguntaRespondidasDinamicas4e5().values().removeIf(
                    pr -> respostaSalva(entrevista.getRespondidasNovo().get(pr.getPerguntaDinamicaId()), pr.getRespostaDinamicaId()) == null);
        }
        entrevista.setFotosCapturadas(fotosCapturadas);
        entrevista.setAcompanhamentosPergunta(acompanhamentos);
        new GravarEntrevista(agendada).execute();
    }

    /** Extras de volta à tela da pesquisa, sem os da coleta que terminou. */
    private void limparExtras() {
        // Removes the resume and map keys so they do not leak into the next interview started from
        // the survey screen.
        extras.remove("entrevista");
        extras.remove("perguntaAtual");
        extras.remove("contPergunta");
        extras.remove("coordenadaTelaMapa");
        extras.putSerializable("pesquisa", pesquisa);
    }

    private void voltarNovaPesquisa() {
        limparExtras();
        // Clearing the questions and resetting the offline flag makes NovaPesquisaView reload its
        // offline data when it opens.
        if (pesquisa.getPerguntas() != null)
            pesquisa.getPerguntas().clear();
        pesquisa.setCaregouOffLine(false);
        Intent intent = new Intent(getApplicationContext(), NovaPesquisaView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        finish();
        startActivity(intent);
    }

    /**
     * Grava a entrevista; a agendada volta à tela da pesquisa, a concluída abre o envio das coletas
     * (que ao fechar volta à tela da pesquisa).
     */
    private class GravarEntrevista extends AsyncTask<Void, Void, Integer> {

        private final boolean agendada;

        GravarEntrevista(boolean agendada) {
            this.agendada = agendada;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog text depends on whether the interview is being scheduled or completed.
            dialog = new NovoDialog(PerguntasV1View.this, agendada ? "Agendando a coleta, aguarde..." : "Gravando a entrevista, aguarde...");
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A coleta conta nas cotas quando é concluída, não quando é só agendada
            return DbHelper.getHelper(getApplicationContext()).gravarEntrevistaOffLineV1(pesquisa.getId(), pesquisa.getColetaPadrao(),
                    entrevista, agendada ? new TreeMap<>() : pesquisa.getCotasPorSetorV1(), usuario, getApplicationContext());
        }

        @Override
        protected void onPostExecute(Integer erro) {
            super.onPostExecute(erro);
            dialog.dismiss();
            // On failure only a toast is shown, and the activity stays open with its state in
            // memory.
            if (erro != 0) {
                uteis.mostraToast(PerguntasV1View.this, "Não foi possível gravar a entrevista, tente novamente.");
                return;
            }
            if (agendada) {
                uteis.mostraToast(PerguntasV1View.this, "Coleta agendada com sucesso.");
                voltarNovaPesquisa();
            } else {
                limparExtras();
                // The upload popup gets the cleaned extras; the activity is not finished here.
                getSupportFragmentManager().beginTransaction()
                        .add(EnviarColetasPopUp.newInstance(extras, false), "enviarColetas")
                        .commitAllowingStateLoss();
            }
        }
    }

    /** Uma resposta de escolha na tela: o botão, e o campo da resposta aberta quando houver. */
    private class Opcao {
        /**
         * The answer this button stands for.
         */
        final Pergunta.Resposta resposta;
        final CompoundButton botao;
        /**
         * Null for closed answers; otherwise the Spinner or EditText made by criarEntrada.
         */
        View entrada;
        /**
         * Menu items with the "Selecione..." placeholder at index 0, so a spinner position maps
         * directly to an index in this list.
         */
        List<Pergunta.Resposta.MenuSuspenso> menus;

        Opcao(Pergunta.Resposta resposta, CompoundButton botao) {
            this.resposta = resposta;
            this.botao = botao;
        }

        /**
         * ms: menu suspenso (grava o id do item); at: texto com os itens como sugestão; n número,
         * m valor em reais, d data, e e-mail, f telefone, t texto. Preencher marca a resposta.
         */
        void criarEntrada() {
            // The menu list is built for every open type, but only "ms" shows it as a spinner and
            // "at" as suggestions.
            String tipo = resposta.obterTipoAberta() != null ? resposta.obterTipoAberta() : "";
            List<String> textos = new ArrayList<>();
            menus = new ArrayList<>();
            menus.add(resposta.new MenuSuspenso(0, "Selecione...", 0));
            if (resposta.getMenuSuspensosVisiveis() != null) {
                menus.addAll(resposta.getMenuSuspensosVisiveis().values());
            }
            for (Pergunta.Resposta.MenuSuspenso menu : menus) {
                textos.add(menu.getTexto());
            }

            if (tipo.equals("ms")) {
                Spinner spinner = new Spinner(new ContextThemeWrapper(PerguntasV1View.this, R.style.TemaDiaNoite_Spinner));
                spinner.setAdapter(new ArrayAdapter<>(PerguntasV1View.this, R.layout.support_simple_spinner_dropdown_item, textos));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a real item checks the option; going back to the placeholder
                        // leaves it checked.
                        if (position > 0) {
                            botao.setChecked(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                entrada = spinner;
                return;
            }

            EditText editText;
            if (tipo.equals("at")) {
                AutoCompleteTextView autoComplete = new AutoCompleteTextView(PerguntasV1View.this);
                // subList(1, ...) drops the placeholder from the suggestions, and a threshold of 1
                // shows them after one character.
                autoComplete.setAdapter(new ArrayAdapter<>(PerguntasV1View.this, android.R.layout.simple_dropdown_item_1line, textos.subList(1, textos.size())));
                autoComplete.setThreshold(1);
                editText = autoComplete;
            } else {
                editText = new EditText(PerguntasV1View.this);
            }
            // Replaces any default filters with the single no-emoji filter.
            editText.setFilters(new InputFilter[]{uteis.getFiltersNoEmoji()});
            editText.setTextAppearance(PerguntasV1View.this, R.style.TemaDiaNoite_AppearanceEditTextViewOutro);
            if (tipo.equals("n")) {
                // Numeric keyboard that accepts a decimal point and a sign.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (tipo.equals("m")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // NumberTextWatcherBR formats the digits as money, and lerRespostas later parses
                // that format back.
                editText.addTextChangedListener(new NumberTextWatcherBR(editText, true));
            } else if (tipo.equals("d")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint("dd/mm/aaaa");
                // The mask inserts the slashes, so the stored value looks like "25/12/2020", which
                // validaData checks.
                editText.addTextChangedListener(new Mask(editText, "##/##/####"));
            } else if (tipo.equals("e")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (tipo.equals("f")) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                // Phone mask; validarAberta strips it again with Mask.unMask before counting
                // digits.
                editText.addTextChangedListener(new Mask(editText, true));
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing checks the option; clearing the text does not uncheck it.
                    if (s.length() > 0) {
                        botao.setChecked(true);
                    }
                }
            });
            entrada = editText;
        }

        String valor() {
            // Spinner: the chosen menu item's id as a string, or "" at the placeholder. Text: the
            // trimmed text.
            if (entrada instanceof Spinner) {
                int posicao = ((Spinner) entrada).getSelectedItemPosition();
                return posicao > 0 ? String.valueOf(menus.get(posicao).getId()) : "";
            }
            return entrada instanceof TextView ? ((TextView) entrada).getText().toString().trim() : "";
        }

        void setValor(String valor) {
            if (entrada instanceof Spinner) {
                // Selects the item whose id matches the stored value; with no match the
                // placeholder stays.
                for (int i = 1; i < menus.size(); i++) {
                    if (String.valueOf(menus.get(i).getId()).equals(valor)) {
                        ((Spinner) entrada).setSelection(i);
                    }
                }
            } else if (entrada instanceof TextView && valor != null) {
                ((TextView) entrada).setText(valor);
            }
        }
    }

    /** Quadro de assinatura: traços do dedo sobre fundo branco, exportados como imagem. */
    private static class AssinaturaView extends View {
        /**
         * A single path that collects every stroke until limpar resets it.
         */
        private final Path traco = new Path();
        private final Paint tinta = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap anterior;
        boolean assinada;

        AssinaturaView(Context context, Bitmap anterior) {
            super(context);
            this.anterior = anterior;
            // A stored signature counts as signed even before any new stroke.
            this.assinada = anterior != null;
            tinta.setColor(Color.BLACK);
            tinta.setStyle(Paint.Style.STROKE);
            tinta.setStrokeWidth(6);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (anterior != null) {
                // The old bitmap is scaled to the whole view, then the new strokes are drawn on
                // top.
                canvas.drawBitmap(anterior, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
            canvas.drawPath(traco, tinta);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every action other than DOWN, including MOVE and UP, extends the current stroke with
            // a line.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Sem isso a rolagem da tela rouba o traço vertical
                getParent().requestDisallowInterceptTouchEvent(true);
                traco.moveTo(event.getX(), event.getY());
            } else {
                traco.lineTo(event.getX(), event.getY());
            }
            // Any touch marks the view as signed, even a single tap.
            assinada = true;
            invalidate();
            return true;
        }

        /**
         * Clears both the new strokes and the stored image, so the signature must be drawn again.
         */
        void limpar() {
            traco.reset();
            anterior = null;
            assinada = false;
            invalidate();
        }

        Bitmap imagem() {
            // At least 1x1, because Bitmap.createBitmap throws for a zero width or height. Drawing
            // the view also paints its white background into the image.
            Bitmap imagem = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            draw(new Canvas(imagem));
            return imagem;
        }
    }
}
