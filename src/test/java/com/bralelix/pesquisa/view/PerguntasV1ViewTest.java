/*
 * Robolectric tests drive the questionnaire PerguntasV1View through whole and partial interviews,
 * then check what the database stored, and in one test what the server received. abrirQuestionario
 * downloads survey 101, saves and then removes the active network, and opens the home on sector 3.
 * It follows the intent that Nova coleta starts. responder finds the question on screen with
 * perguntaAtual, enters an answer suited to its id using the view-search helpers achar, opcao and
 * campo, and taps next through proxima. voltaParaAPesquisa and ultimaEntrevista then confirm the
 * return home and read back the stored interview.
 */
package com.bralelix.pesquisa.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Coluna;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.stubs.ServidorWeb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The questionnaire (PerguntasV1View) on the stand-in's full survey 101, opened from the survey's
 * home (NovaPesquisaView) in region 3 "Zona Sul", which needs no map, with the device offline so
 * that the interview is only stored.
 */
public class PerguntasV1ViewTest extends Ambiente {

    /**
     * The test-side copy of survey 101 is held in pesquisa, loaded separately from the one sent to
     * the screen and used to look up questions. rede keeps the network that was active before the
     * test went offline, so a test can restore it.
     */
    private final Context contexto = RuntimeEnvironment.getApplication();
    private Pesquisa pesquisa;
    private PerguntasV1View tela;
    private NetworkInfo rede;

    /** ana downloads 101; its home, on "Zona Sul" and offline, starts the questionnaire with Nova coleta. */
    private void abrirQuestionario() {
        baixarPesquisa("ana", "ana123", 101);
        // The active network is saved before it is cleared, so a test can later bring the device
        // back online.
        rede = ((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pesquisa = carregarPesquisa(101);
        // A second load goes into the intent, so setting its sector leaves the field pesquisa
        // unchanged.
        Pesquisa naTela = carregarPesquisa(101);
        naTela.setSetorAtual(naTela.getSetores().get(3));
        Intent intent = new Intent(contexto, NovaPesquisaView.class).putExtra("pesquisa", naTela).putExtra("usuario", usuario);
        NovaPesquisaView home = Robolectric.buildActivity(NovaPesquisaView.class, intent).setup().get();
        home.findViewById(R.id.btnNovaMat).performClick();
        Intent questionario = proximaTela(home);
        assertEquals(PerguntasV1View.class.getName(), questionario.getComponent().getClassName());
        tela = Robolectric.buildActivity(PerguntasV1View.class, questionario).setup().get();
    }

    /** Id of the question on screen, found by the last line of its text. */
    private int perguntaAtual() {
        // Screen text can carry a prefix, as question 14 starts with the transport name. For that
        // reason only the last line of each question's HTML-rendered text is matched, against the
        // end of the screen text.
        String texto = ((TextView) tela.findViewById(R.id.txtPerguntaV1)).getText().toString().trim();
        for (Pergunta p : pesquisa.getPerguntas().values()) {
            String enunciado = Html.fromHtml(p.getPergunta()).toString().trim();
            // When the text has no newline, lastIndexOf gives -1 and the +1 makes it 0, so the
            // whole text is used. The first match in the map's iteration order wins.
            if (texto.endsWith(enunciado.substring(enunciado.lastIndexOf('\n') + 1))) return p.getId();
        }
        throw new AssertionError("pergunta desconhecida: " + texto);
    }

    /**
     * Pre-order walk that collects the root and every descendant that is an instance of tipo,
     * subclasses included. Asking for CompoundButton, for example, returns both RadioButtons and
     * CheckBoxes.
     */
    private static <V extends View> List<V> achar(View raiz, Class<V> tipo) {
        List<V> achadas = new ArrayList<>();
        if (tipo.isInstance(raiz)) achadas.add(tipo.cast(raiz));
        if (raiz instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) achadas.addAll(achar(((ViewGroup) raiz).getChildAt(i), tipo));
        return achadas;
    }

    /**
     * Returns the first button in the question area whose text equals texto exactly, and throws if
     * there is none.
     */
    private CompoundButton opcao(String texto) {
        for (CompoundButton b : achar(tela.findViewById(R.id.linearPerguntasV1), CompoundButton.class))
            if (b.getText().toString().equals(texto)) return b;
        throw new AssertionError("sem a opção " + texto);
    }

    /** The open field that follows the option in its group. */
    private View campo(String texto) {
        // Relies on the open field being the very next sibling of its option in the same parent.
        // If the option is the last child, getChildAt returns null.
        View botao = opcao(texto);
        ViewGroup grupo = (ViewGroup) botao.getParent();
        return grupo.getChildAt(grupo.indexOfChild(botao) + 1);
    }

    private void marcar(String... textos) {
        for (String texto : textos) opcao(texto).setChecked(true);
    }

    /** Taps Próxima: the matrix's own button on a matrix question, else the screen's. */
    private void proxima() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass delivers drop-down selections
        List<Button> daMatriz = new ArrayList<>();
        // A button labelled PRÓXIMA inside linearMatriz takes precedence over the screen's
        // btnProximav1.
        for (Button b : achar(tela.findViewById(R.id.linearMatriz), Button.class))
            if (b.getText().toString().equals("PRÓXIMA")) daMatriz.add(b);
        (daMatriz.isEmpty() ? tela.findViewById(R.id.btnProximav1) : daMatriz.get(0)).performClick();
    }

    /**
     * Answers the question on screen (the given options, or else a valid answer of its kind: the
     * first option, every open field of question 4, the matrices, a photo, a signature) and taps
     * Próxima; returns the question's id.
     */
    private int responder(String... opcoes) throws Exception {
        // The id is read before answering, so the value returned is the question just answered
        // even though the tap moves the screen on.
        int id = perguntaAtual();
        View matriz = tela.findViewById(R.id.linearMatriz);
        // Options passed in always win. Otherwise the answer is chosen by question id, and the
        // last branch just checks the first option found.
        if (opcoes.length > 0) marcar(opcoes);
        else if (id == 3) marcar("Ônibus", "Metrô");
        else if (id == 4) preencherDados();
        else if (id == 6) ((EditText) campo("Nota")).setText("8");
        else if (id == 7) { // "Bom" in each row
            // Radio buttons carry Integer tags, so equals(2) matches the boxed Integer 2 and would
            // not match a String "2".
            for (RadioButton b : achar(matriz, RadioButton.class)) if (b.getTag().equals(2)) b.performClick();
        } else if (id == 8) { // "Usa" in each row, a comment on the first
            // A CheckBox tag's prefix before the underscore selects the column;
            // matrizMultiplaMarcaColunaSemTitulo relies on the same format. The comment goes into
            // the EditText whose id is 1.
            for (CheckBox c : achar(matriz, CheckBox.class)) if (c.getTag().toString().startsWith("1_")) c.setChecked(true);
            for (EditText e : achar(matriz, EditText.class)) if (e.getId() == 1) e.setText("Perto de casa");
        } else if (id == 9) { // the first item of each drop-down
            // Position 1 is chosen, and question 9's stored answer is later read back as "1".
            for (Spinner s : achar(matriz, Spinner.class)) s.setSelection(1);
        } else if (id == 15) fotografar();
        else if (id == 16) assinar();
        else achar(tela.findViewById(R.id.linearPerguntasV1), CompoundButton.class).get(0).setChecked(true);
        // Every branch ends by tapping next, which either moves the screen on or shows a refusal
        // toast.
        proxima();
        return id;
    }

    /** Every open field of question 4, each in its format; the district is "Centro". */
    private void preencherDados() {
        ((EditText) campo("Nome")).setText("Maria");
        ((EditText) campo("Idade")).setText("30");
        ((EditText) campo("Renda familiar (R$)")).setText("250000");
        ((EditText) campo("Data de nascimento")).setText("01021990");
        ((EditText) campo("E-mail")).setText("maria@exemplo.com");
        ((EditText) campo("Telefone")).setText("11987654321");
        ((Spinner) campo("Bairro")).setSelection(1);
        ((EditText) campo("Profissão")).setText("Professor");
    }

    /** Taps "Tirar foto" and plays the camera: writes a picture where it was asked to and answers OK. */
    private void fotografar() throws Exception {
        // Taps every button labelled "Tirar foto". The camera request that follows must be
        // ACTION_IMAGE_CAPTURE.
        for (Button b : achar(tela.findViewById(R.id.linearPerguntasV1), Button.class))
            if (b.getText().toString().equals("Tirar foto")) b.performClick();
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri destino = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 40x30 JPEG is written into the app's files directory under the last path segment of
        // EXTRA_OUTPUT, so this assumes that URI names a file there.
        try (OutputStream saida = new FileOutputStream(new File(contexto.getFilesDir(), destino.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        // The picture is already at the output URI, so RESULT_OK comes back with null data.
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** A stroke over the signature pad. */
    private void assinar() {
        // The signature pad is the first child of the question area. It receives a down, a move
        // and an up event spread over 100 ms.
        View quadro = ((LinearLayout) tela.findViewById(R.id.linearPerguntasV1)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 40, 0));
    }

    /** Waits for the screen to go back to the survey's home, as it does once the interview is stored. */
    private void voltaParaAPesquisa() {
        Intent seguinte;
        // Started intents that have no component are skipped until one names an activity, which
        // must be the survey home.
        do seguinte = proximaTela(tela); while (seguinte.getComponent() == null);
        assertEquals(NovaPesquisaView.class.getName(), seguinte.getComponent().getClassName());
        assertTrue(tela.isFinishing());
    }

    /** The latest interview stored, read back as the schedules screen reads it. */
    private Entrevista ultimaEntrevista() {
        DbHelper banco = DbHelper.getHelper(contexto);
        // The newest interview is the one with the highest id.
        try (Cursor c = banco.getReadableDatabase().rawQuery("select max(id) from entrevista", null)) {
            c.moveToFirst();
            return banco.obterEntrevista(pesquisa, c.getInt(0), contexto, usuario);
        }
    }

    private static PerguntaRespondida.Resposta resposta(Entrevista entrevista, int pergunta, String chave) {
        // Answers are keyed by strings such as "1_2". The call returns null when that key is
        // missing and throws a NullPointerException when the question was not answered at all.
        return entrevista.getRespondidasNovo().get(pergunta).getRespostas().get(chave);
    }

    @Test
    public void entrevistaInteiraComCadaTipoDePerguntaEGravada() throws Exception {
        abrirQuestionario();
        List<Integer> respondidas = new ArrayList<>();
        while (respondidas.isEmpty() || respondidas.get(respondidas.size() - 1) != 16) respondidas.add(responder());
        voltaParaAPesquisa();
        // Metrô chosen: 10 hidden; Ônibus: 11 shown; two transports (the minimum): 12 shown, so 13 hidden
        assertEquals(List.of(1, 2, 3, 4), respondidas.subList(0, 4));
        // Comparing TreeSets ignores the order in which questions 5 to 7 appeared.
        assertEquals(Set.of(5, 6, 7), new TreeSet<>(respondidas.subList(4, 7))); // the rotated block
        assertEquals(List.of(8, 9, 11, 12, 14, 14, 15, 16), respondidas.subList(7, respondidas.size())); // 14 for each transport

        Entrevista gravada = ultimaEntrevista();
        assertEquals(3, gravada.getSetor());
        // Questions 10 and 13 were skipped. Questions 14, 15 and 16 are missing from this map: the
        // photo and the signature are read through getFotosCaptutadasBD2 instead.
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12), gravada.getRespondidasNovo().keySet());
        assertEquals(Set.of("1_0"), gravada.getRespondidasNovo().get(1).getRespostas().keySet()); // Masculino
        List<String> dados = new ArrayList<>();
        for (PerguntaRespondida.Resposta r : gravada.getRespondidasNovo().get(4).getRespostasMultiplas()) dados.add(r.getRespostaAberta());
        // The typed digits come back formatted: 250000 as 2.500,00, 01021990 as 01/02/1990, and
        // 11987654321 as a bracketed, hyphenated phone number. The district is stored as "1".
        assertEquals(List.of("Maria", "30", "2.500,00", "01/02/1990", "maria@exemplo.com", "(11) 98765-4321", "1", "Professor"), dados);
        assertEquals(2, gravada.getRespondidasNovo().get(3).getRespostasMultiplas().size());
        assertEquals("8", resposta(gravada, 6, "1_0").getRespostaAberta());
        assertTrue(resposta(gravada, 7, "1_2") != null && resposta(gravada, 7, "3_2") != null);
        assertEquals("Perto de casa", resposta(gravada, 8, "1_3").getRespostaAberta());
        assertTrue(resposta(gravada, 8, "2_1") != null);
        assertEquals("1", resposta(gravada, 9, "2_2").getRespostaAberta());
        Map<Integer, String> fotos = gravada.getFotosCaptutadasBD2(contexto);
        assertEquals(Set.of(15, 16), fotos.keySet());
        assertTrue(fotos.get(16).startsWith("assinatura_"));
        // One tracking record per screen answered, including both passes of 14. That is 15 in this
        // run: 1 to 9, 11, 12, 14 twice, 15 and 16.
        assertEquals(respondidas.size(), gravada.getAcompanhamentosPerguntasBD(contexto).size());
    }

    @Test
    public void perguntaDinamicaSeRepeteParaCadaTransporteMarcadoEChegaAoServidor() throws Exception {
        abrirQuestionario();
        // Restoring the network and giving the login one credit lets the stored interview reach
        // the server, as checked at the end.
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(rede);
        servidor.definirCreditos("ana", 1);
        responder();
        responder();
        // Marking Ônibus and Carro makes question 14 appear twice, once for each transport.
        responder("Ônibus", "Carro");
        while (perguntaAtual() != 14) responder();
        // in the order question 3 showed its (rotated) answers: Ônibus is 1, Carro 3
        TextView enunciado = tela.findViewById(R.id.txtPerguntaV1);
        // primeiro is 1 or 3 depending on which name starts the text, and segundo = 4 - primeiro
        // gives the other one (1 gives 3, 3 gives 1). nomes is indexed by those answer ids.
        int primeiro = enunciado.getText().toString().startsWith("Ônibus") ? 1 : 3, segundo = 4 - primeiro;
        String[] nomes = {null, "Ônibus", null, "Carro"};
        assertTrue(enunciado.getText().toString().startsWith(nomes[primeiro]));
        responder("Todo dia");
        assertTrue(enunciado.getText().toString().startsWith(nomes[segundo]));
        tela.findViewById(R.id.btnAnteriorV1).performClick(); // back to the first, its answer kept
        assertTrue(enunciado.getText().toString().startsWith(nomes[primeiro]) && opcao("Todo dia").isChecked());
        proxima();
        responder("Raramente");
        responder();
        responder();
        voltaParaAPesquisa();
        esperarCopiaDoBanco(0);

        // question 14 once for each transport: answer, source question, source answer
        List<List<Integer>> esperadas = List.of(List.of(1, 3, primeiro), List.of(3, 3, segundo));
        List<List<Integer>> gravadas = new ArrayList<>();
        try (Cursor c = DbHelper.getHelper(contexto).getReadableDatabase().rawQuery(
                "select resposta, pergunta_dinamica, resposta_dinamica from entrevista_resposta_v1 where pergunta = 14 order by resposta", null)) {
            while (c.moveToNext()) gravadas.add(List.of(c.getInt(0), c.getInt(1), c.getInt(2)));
        }
        assertEquals(esperadas, gravadas);
        List<List<Integer>> recebidas = new ArrayList<>();
        // The answers to question 14 are taken from the first interview the server received, then
        // sorted by answer so their order of arrival does not matter.
        for (ServidorWeb.RespostaRecebida r : servidor.entrevistasRecebidas().get(0).respostas)
            if (r.pergunta == 14) recebidas.add(List.of(r.resposta, r.perguntaDinamica, r.respostaDinamica));
        recebidas.sort((a, b) -> a.get(0) - b.get(0));
        assertEquals(esperadas, recebidas);
    }

    @Test
    public void regrasDeExibicaoPulamPerguntas() throws Exception {
        abrirQuestionario();
        responder();
        responder();
        responder("Metrô"); // Metrô hides 10; no Ônibus, but the Centro district (question 4) shows 11
        while (perguntaAtual() != 11) assertTrue(responder() < 10);
        assertEquals(11, responder());
        assertEquals(14, perguntaAtual()); // one transport: 12 hidden; 13 only for 60+
    }

    @Test
    public void respostaQueEncerraTerminaAEntrevista() throws Exception {
        abrirQuestionario();
        responder();
        // Answering "Menos de 16 anos" on question 2 ends the interview with a toast, and only
        // questions 1 and 2 are stored.
        responder("Menos de 16 anos");
        assertEquals("Agradeça e encerre", textoDoToast());
        voltaParaAPesquisa();
        assertEquals(Set.of(1, 2), ultimaEntrevista().getRespondidasNovo().keySet());
    }

    @Test
    public void respostaQueQuebraUmaRegraERecusada() throws Exception {
        abrirQuestionario();
        responder();
        responder();
        marcar("Ônibus", "Nenhum");
        proxima();
        // "Nenhum" together with another option is refused and the screen stays on question 3.
        // Once it is unchecked, next moves on to question 4, where an age of 15 is below the range
        // 16 to 99 and is refused as well.
        assertEquals("A resposta Nenhum é exclusiva, desmarque as outras.", textoDoToast());
        assertEquals(3, perguntaAtual());
        opcao("Nenhum").setChecked(false);
        proxima();
        preencherDados();
        ((EditText) campo("Idade")).setText("15");
        proxima();
        assertEquals("Idade deve estar entre 16 e 99.", textoDoToast());
        assertEquals(4, perguntaAtual());
    }

    @Test
    public void coletaAgendadaEGravadaComOAgendamento() throws Exception {
        abrirQuestionario();
        responder();
        responder();
        // Carro is marked but never confirmed with next. The schedule is then opened from the
        // menu, and the stored interview still ends up holding questions 1, 2 and 3.
        marcar("Carro");
        shadowOf(tela).clickMenuItem(R.id.action_agendar);
        esperar(() -> tela.getSupportFragmentManager().findFragmentByTag("agendarColeta") != null);
        DialogFragment agendar = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("agendarColeta");
        agendar.getDialog().findViewById(R.id.txtEscolhaData).performClick();
        Calendar amanha = Calendar.getInstance();
        amanha.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        data.updateDate(amanha.get(Calendar.YEAR), amanha.get(Calendar.MONTH), amanha.get(Calendar.DAY_OF_MONTH));
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets queued main-thread work run after the date is confirmed, before the
        // identifier is typed.
        shadowOf(getMainLooper()).idle();
        ((EditText) agendar.getDialog().findViewById(R.id.txtIdentificador)).setText("Casa azul, portão verde");
        agendar.getDialog().findViewById(R.id.btnAgendarColeta).performClick();
        voltaParaAPesquisa();
        assertEquals("Coleta agendada com sucesso.", textoDoToast());

        Entrevista agendada = ultimaEntrevista();
        assertEquals(Set.of(1, 2, 3), agendada.getRespondidasNovo().keySet());
        assertEquals(1, agendada.getAgendamentos().size());
        Agendamento agendamento = agendada.getAgendamentos().iterator().next();
        assertEquals("Casa azul, portão verde", agendamento.getIdentificador());
        // No time is chosen in the dialog, and the stored schedule is expected for tomorrow at
        // 07:30:00.000.
        amanha.set(Calendar.HOUR_OF_DAY, 7);
        amanha.set(Calendar.MINUTE, 30);
        amanha.set(Calendar.SECOND, 0);
        amanha.set(Calendar.MILLISECOND, 0);
        assertEquals(amanha.getTime(), agendamento.getDataAgendamento());
        assertEquals(2, agendamento.getStatus()); // "Entrevistado ausente", the first of the list (by name)
    }

    @Test
    public void localizarTextoDestacaOTextoAchado() {
        abrirQuestionario();
        shadowOf(tela).clickMenuItem(R.id.action_localizar);
        esperar(() -> tela.getSupportFragmentManager().findFragmentByTag("localizarTexto") != null);
        DialogFragment localizar = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("localizarTexto");
        ((EditText) localizar.getDialog().findViewById(R.id.txtLocalizarTexto)).setText("feminino");
        localizar.getDialog().findViewById(R.id.btnLocalizarTexto).performClick();
        assertEquals("1 encontrado(s)", ((TextView) localizar.getDialog().findViewById(R.id.txtQtdeTexto)).getText().toString());
        assertEquals(Color.parseColor("#04872e"), ((ColorDrawable) opcao("Feminino").getBackground()).getColor());
    }

    @Test
    public void respostasDinamicasDeIdsQueSeEmendamIguaisFicamAsDuas() {
        // Runs without any screen. Joining the ids without a separator gives "1"+"23"+"4" and
        // "12"+"3"+"4", both "1234", yet both answers must be kept.
        Entrevista entrevista = new Entrevista();
        for (int[] ids : new int[][]{{1, 23, 4}, {12, 3, 4}}) { // question, source question, source answer
            PerguntaRespondida respondida = new PerguntaRespondida();
            respondida.setPerguntaId(ids[0]);
            respondida.setPerguntaDinamicaId(ids[1]);
            respondida.setRespostaDinamicaId(ids[2]);
            entrevista.addRespondidaDinamica4e5(respondida);
        }
        assertEquals(2, entrevista.getPerguntaRespondidasDinamicas4e5().size());
    }

    @Test
    public void localizarDeNovoFicaNoTextoAchado() throws Exception {
        abrirQuestionario();
        while (perguntaAtual() != 4) responder();
        // The test waits 100 ms on question 4 before searching. Searching twice for the same text
        // must scroll past the top and then stay at that same position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(tela).clickMenuItem(R.id.action_localizar);
        esperar(() -> tela.getSupportFragmentManager().findFragmentByTag("localizarTexto") != null);
        DialogFragment localizar = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("localizarTexto");
        ((EditText) localizar.getDialog().findViewById(R.id.txtLocalizarTexto)).setText("profissao");
        ScrollView rolagem = tela.findViewById(R.id.scrollV1);
        localizar.getDialog().findViewById(R.id.btnLocalizarTexto).performClick();
        int rolado = rolagem.getScrollY();
        localizar.getDialog().findViewById(R.id.btnLocalizarTexto).performClick();
        assertTrue(rolado > 0);
        assertEquals(rolado, rolagem.getScrollY());
    }

    @Test
    public void matrizMultiplaMarcaColunaSemTitulo() throws Exception {
        abrirQuestionario();
        // Adds to question 8, in the survey carried by the screen's intent, a column with an empty
        // title at position 2, copying the order and open type of the existing column 2. Every
        // checkbox tagged "2_" must then accept being checked.
        Pergunta pergunta = ((Pesquisa) tela.getIntent().getSerializableExtra("pesquisa")).getPerguntas().get(8);
        Coluna recomenda = pergunta.getColunas().get(2);
        pergunta.adicionarColuna(2, recomenda.getOrdem(), "", 0, recomenda.getTipoAberta(), null, false);
        while (perguntaAtual() != 8) responder();
        for (CheckBox c : achar(tela.findViewById(R.id.linearMatriz), CheckBox.class)) {
            if (!c.getTag().toString().startsWith("2_")) continue;
            c.setChecked(true);
            assertTrue(c.isChecked());
        }
    }
}
