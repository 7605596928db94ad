/*
 * Robolectric tests of the scheduled-interview screen, built on helpers inherited from Ambiente
 * (baixarPesquisa, carregarPesquisa, proximaTela, esperar, usuario). Each test downloads survey
 * 101 for ana and saves scheduled interviews through agendar, which drives a live PerguntasV1View.
 * It then opens AgendamentosView from the NovaPesquisaView home via abrirAgendamentos. Small
 * helpers read the schedule table cells, confirm the latest dialog and collect the questionnaire's
 * answer buttons. The tests cover list order and region filtering, resuming into the questionnaire
 * with saved answers, finalizing a schedule, and resuming while the survey load is delayed.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Agendamento;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Scheduled interviews of survey 101 (ana): AgendamentosView lists, resumes and finalizes them. */
public class AgendamentosViewTest extends Ambiente {

    /**
     * The Robolectric application context; the DbHelper queries below use it too, so they see the
     * same database as the screens.
     */
    private final Context contexto = RuntimeEnvironment.getApplication();
    /**
     * Pattern used to compare the first column's text. Dates are only compared to the minute, so
     * seconds in amanha and depois do not matter.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Schedules an interview stopped midway through the questionnaire (PerguntasV1View holding its
     * answers), as AgendarColetaView hands it the Agendamento. respostas: question id, then its
     * answer ids. Returns the interview's id.
     */
    private int agendar(int setor, String identificador, int status, Date data, int[]... respostas) {
        Pesquisa pesquisa = carregarPesquisa(101);
        Entrevista entrevista = new Entrevista();
        // The interview is marked as started one minute earlier.
        entrevista.setDataInicio(new Date(System.currentTimeMillis() - 60000));
        entrevista.setUsuario(usuario);
        entrevista.setSetor(setor);
        for (int[] r : respostas) {
            PerguntaRespondida respondida = new PerguntaRespondida();
            respondida.setPerguntaId(r[0]);
            for (int i = 1; i < r.length; i++) {
                // Multiple-choice questions store every listed id as a multiple answer. For
                // example, {3, 1, 2} gives question 3 the answers 1 and 2.
                if (pesquisa.getPerguntas().get(r[0]).getMultipla() == 1)
                    respondida.addRespostaMultipla(r[i], "");
                else
                    respondida.addResposta(r[i], 0, "");
            }
            entrevista.addRespondida(respondida);
        }
        Intent intent = new Intent(contexto, PerguntasV1View.class)
                .putExtra("pesquisa", pesquisa).putExtra("usuario", usuario).putExtra("entrevista", entrevista);
        // setup() takes the activity through create, start and resume, so the questionnaire is
        // live before the schedule is handed to it.
        PerguntasV1View questionario = Robolectric.buildActivity(PerguntasV1View.class, intent).setup().get();
        Agendamento agendamento = new Agendamento();
        agendamento.setDataAgendamento(data);
        agendamento.setIdentificador(identificador);
        agendamento.setDataInicio(new Date(System.currentTimeMillis() - 60000));
        agendamento.setDataFim(new Date());
        agendamento.setStatus(status);
        questionario.sendInputAgendamento(agendamento);
        // The screen the questionnaire starts after scheduling is taken off and not used here.
        proximaTela(questionario);
        // The new interview is taken to be the highest entrevista id; an aggregate query returns
        // exactly one row, so moveToFirst always succeeds.
        try (Cursor c = DbHelper.getHelper(contexto).getReadableDatabase().rawQuery("select max(id) from entrevista", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The survey home on the region, and its schedules opened from there, with the list loaded. */
    private AgendamentosView abrirAgendamentos(int setor) {
        Pesquisa pesquisa = carregarPesquisa(101);
        // The region found under setor becomes the survey's current region, which the schedules
        // screen opens on.
        pesquisa.setSetorAtual(pesquisa.getSetores().get(setor));
        Intent intent = new Intent(contexto, NovaPesquisaView.class)
                .putExtra("pesquisa", pesquisa).putExtra("usuario", usuario);
        NovaPesquisaView home = Robolectric.buildActivity(NovaPesquisaView.class, intent).setup().get();
        home.findViewById(R.id.linearAgendamentos).performClick();
        // The click on the schedules entry starts the next screen; its intent is built into an
        // AgendamentosView.
        return abrir(proximaTela(home));
    }

    private AgendamentosView abrir(Intent intent) {
        // Fails early if the last action opened some other screen.
        assertEquals(AgendamentosView.class.getName(), intent.getComponent().getClassName());
        AgendamentosView tela = Robolectric.buildActivity(AgendamentosView.class, intent).setup().get();
        TextView qtde = tela.findViewById(R.id.txtQtdeAgendamentosView);
        // The list loads asynchronously and the count text stays empty until then, so the helper
        // waits for it to fill before returning.
        esperar(() -> qtde.getText().length() > 0);
        return tela;
    }

    private String quantidade(AgendamentosView tela) {
        return ((TextView) tela.findViewById(R.id.txtQtdeAgendamentosView)).getText().toString();
    }

    /** The schedule rows (without the header): each cell's text, "Finalizar" for the button. */
    private List<TableRow> linhas(AgendamentosView tela) {
        List<TableRow> linhas = new ArrayList<>();
        ViewGroup lista = tela.findViewById(R.id.linearAgendamentosView);
        // No child means no table has been added yet; the result is then an empty list.
        if (lista.getChildCount() == 0) return linhas;
        TableLayout tabela = (TableLayout) lista.getChildAt(0);
        // Starts at 1 to skip the header row at index 0.
        for (int i = 1; i < tabela.getChildCount(); i++) linhas.add((TableRow) tabela.getChildAt(i));
        return linhas;
    }

    private String texto(TableRow linha, int coluna) {
        return ((TextView) linha.getChildAt(coluna)).getText().toString();
    }

    private void confirmar() {
        // Clicks the positive button of the most recently shown dialog, the confirmation the
        // screen opens.
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The answer buttons shown by the questionnaire. */
    private List<CompoundButton> botoes(View vista) {
        List<CompoundButton> botoes = new ArrayList<>();
        // Depth-first walk: a CompoundButton is collected, and a ViewGroup has each child searched
        // in order.
        if (vista instanceof CompoundButton) botoes.add((CompoundButton) vista);
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                botoes.addAll(botoes(((ViewGroup) vista).getChildAt(i)));
        return botoes;
    }

    /** Texts of the checked answers shown by the questionnaire. */
    private List<String> marcadas(View vista) {
        List<String> marcadas = new ArrayList<>();
        for (CompoundButton b : botoes(vista)) if (b.isChecked()) marcadas.add(b.getText().toString());
        return marcadas;
    }

    @Test
    public void listaOsAgendamentosDoSetorETrocaDeSetorEFecha() {
        baixarPesquisa("ana", "ana123", 101);
        // 86400000 ms is 24 hours; amanha is one day ahead and depois two days ahead.
        Date amanha = new Date(System.currentTimeMillis() + 86400000L);
        Date depois = new Date(System.currentTimeMillis() + 2 * 86400000L);
        // Status codes 2, 1 and 0 show as "Entrevistado ausente", "Retornar mais tarde" and "-" in
        // the asserts below.
        agendar(1, "Casa azul", 2, depois, new int[]{1, 2});
        agendar(1, "Portão verde", 1, amanha, new int[]{1, 1});
        agendar(2, "Prédio 12", 0, amanha, new int[]{1, 1});

        AgendamentosView tela = abrirAgendamentos(1);
        // Only region 1's two schedules count; "Prédio 12" is in region 2.
        assertEquals("2 Agendamento(s)", quantidade(tela));
        List<TableRow> linhas = linhas(tela);
        assertEquals(2, linhas.size());
        // by schedule date: date, identifier, status, creation, Finalizar
        assertEquals(sdf.format(amanha), texto(linhas.get(0), 0));
        assertEquals("Portão verde", texto(linhas.get(0), 1));
        assertEquals("Retornar mais tarde", texto(linhas.get(0), 2));
        assertEquals(sdf.format(depois), texto(linhas.get(1), 0));
        assertEquals("Casa azul", texto(linhas.get(1), 1));
        assertEquals("Entrevistado ausente", texto(linhas.get(1), 2));
        assertEquals("Finalizar", texto(linhas.get(1), 4));

        // the interviewer picks "Zona Norte" (region 2) in the spinner
        Spinner spinner = tela.findViewById(R.id.spinnerRegiaoAgendamentos);
        assertEquals("Centro", ((Pesquisa.Setor) spinner.getSelectedItem()).getNome());
        long agora = SystemClock.uptimeMillis();
        // A touch down is sent before the selection changes, so the change follows a touch as it
        // would on a device.
        spinner.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < spinner.getCount(); i++)
            if (((Pesquisa.Setor) spinner.getItemAtPosition(i)).getId() == 2) spinner.setSelection(i);
        // Picking another region opens a new AgendamentosView for it.
        AgendamentosView norte = abrir(proximaTela(tela));
        assertEquals("1 Agendamento(s)", quantidade(norte));
        assertEquals("Prédio 12", texto(linhas(norte).get(0), 1));
        assertEquals("-", texto(linhas(norte).get(0), 2));
        assertEquals("Zona Norte", ((Pesquisa.Setor) ((Spinner) norte.findViewById(R.id.spinnerRegiaoAgendamentos)).getSelectedItem()).getNome());

        // closing returns to the survey home on the region it was opened from
        norte.findViewById(R.id.btnFecharAgendamentos).performClick();
        Intent home = proximaTela(norte);
        assertEquals(NovaPesquisaView.class.getName(), home.getComponent().getClassName());
        // The home reopens on region 1, where the first screen was opened, although closing
        // happened on the region 2 screen.
        assertEquals(1, ((Pesquisa) home.getSerializableExtra("pesquisa")).getSetorAtual().getId());
    }

    @Test
    public void retomarAbreOQuestionarioOndeParouComAsRespostas() {
        baixarPesquisa("ana", "ana123", 101);
        int id = agendar(1, "Casa azul", 1, new Date(System.currentTimeMillis() + 86400000L),
                new int[]{1, 2}, new int[]{2, 3}, new int[]{3, 1, 2});

        AgendamentosView tela = abrirAgendamentos(1);
        // Clicking a row's first cell asks for confirmation before resuming.
        linhas(tela).get(0).getChildAt(0).performClick();
        confirmar();
        Intent intent = proximaTela(tela);
        assertEquals(PerguntasV1View.class.getName(), intent.getComponent().getClassName());
        // The questionnaire receives the same interview row that agendar saved.
        assertEquals(id, ((Entrevista) intent.getSerializableExtra("entrevista")).getId());

        PerguntasV1View perguntas = Robolectric.buildActivity(PerguntasV1View.class, intent).setup().get();
        TextView enunciado = perguntas.findViewById(R.id.txtPerguntaV1);
        // The questionnaire reopens on question 3, the last one answered, with answers 1 and 2
        // checked.
        assertTrue(enunciado.getText().toString().startsWith("Quais meios de transporte"));
        List<String> marcadas = marcadas(perguntas.findViewById(R.id.linearPerguntasV1));
        // A natural-order sort makes the comparison independent of button order.
        marcadas.sort(null);
        assertEquals(List.of("Metrô", "Ônibus"), marcadas);

        // Going back shows the saved answers: answer 3 of question 2 and answer 2 of question 1.
        perguntas.findViewById(R.id.btnAnteriorV1).performClick();
        assertTrue(enunciado.getText().toString().contains("Qual a sua idade?"));
        assertEquals(List.of("40 a 59 anos"), marcadas(perguntas.findViewById(R.id.linearPerguntasV1)));
        perguntas.findViewById(R.id.btnAnteriorV1).performClick();
        assertEquals("Sexo do entrevistado", enunciado.getText().toString());
        assertEquals(List.of("Feminino"), marcadas(perguntas.findViewById(R.id.linearPerguntasV1)));

        // finished now ("Menos de 16 anos" ends it), it counts once in Centro's Feminino quota
        shadowOf((ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Next moves from question 1 to question 2, the age question.
        perguntas.findViewById(R.id.btnProximav1).performClick();
        for (CompoundButton b : botoes(perguntas.findViewById(R.id.linearPerguntasV1)))
            b.setChecked(b.getText().toString().equals("Menos de 16 anos"));
        perguntas.findViewById(R.id.btnProximav1).performClick();
        assertEquals(NovaPesquisaView.class.getName(), proximaTela(perguntas).getComponent().getClassName());
        CotaV1 feminino = carregarPesquisa(101).getCotasPorSetorV1().get(1).stream()
                .filter(c -> c.getPergunta().getId() == 1 && c.getResposta().obterId() == 2).findFirst().get();
        assertEquals(1, feminino.getQtdeColetada());
    }

    @Test
    public void finalizarTiraDaListaEMarcaNoBanco() {
        baixarPesquisa("ana", "ana123", 101);
        int id = agendar(1, "Casa azul", 1, new Date(System.currentTimeMillis() + 86400000L), new int[]{1, 2});
        agendar(1, "Portão verde", 1, new Date(System.currentTimeMillis() + 2 * 86400000L), new int[]{1, 1});

        AgendamentosView tela = abrirAgendamentos(1);
        // Column 4 of the first row is the Finalizar button for "Casa azul", due tomorrow.
        Button finalizar = (Button) linhas(tela).get(0).getChildAt(4);
        finalizar.performClick();
        confirmar();
        // After confirming, the screen is reopened and lists only "Portão verde".
        AgendamentosView depois = abrir(proximaTela(tela));
        assertEquals("1 Agendamento(s)", quantidade(depois));
        assertEquals("Portão verde", texto(linhas(depois).get(0), 1));

        // Reads three values for the finalized interview: its agendada value, its count of
        // unfinalized schedule rows, and the identifier of its latest row by seq.
        try (Cursor c = DbHelper.getHelper(contexto).getReadableDatabase().rawQuery(
                "select agendada, (select count(*) from entrevista_agendamento a where a.id = e.id and finalizado = 0),"
                        + " (select identificador from entrevista_agendamento a where a.id = e.id order by seq desc limit 1)"
                        + " from entrevista e where id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
            assertEquals(0, c.getInt(1));
            assertEquals("Finalizada pelo entrevistador", c.getString(2));
        }
    }

    @Test
    public void retomarEsperaACargaDaPesquisaQueDemoraMaisDeUmSegundo() throws Exception {
        baixarPesquisa("ana", "ana123", 101);
        agendar(1, "Casa azul", 1, new Date(System.currentTimeMillis() + 86400000L), new int[]{1, 2}, new int[]{2, 3}, new int[]{3, 1});
        AgendamentosView tela = abrirAgendamentos(1);
        linhas(tela).get(0).getChildAt(0).performClick();
        // a busy thread pool starts the survey's load 1.5 s late
        List<Thread> cargas = new ArrayList<>();
        // Every AsyncTask now runs on its own thread after a 1500 ms sleep. The threads are kept
        // so the test can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(tarefa -> {
            cargas.add(new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException e) { throw new AssertionError(e); }
                tarefa.run();
            }));
            cargas.get(cargas.size() - 1).start();
        });
        // Confirmation comes after the override, so any task it starts goes through the delayed
        // executor.
        confirmar();
        Intent intent = proximaTela(tela);
        // Joining waits for every delayed load to finish before the questionnaire is built from
        // the intent.
        for (Thread carga : cargas) carga.join();
        PerguntasV1View perguntas = Robolectric.buildActivity(PerguntasV1View.class, intent).setup().get();
        // Two steps back reach question 1, which shows the resumed interview's questions after the
        // late load.
        perguntas.findViewById(R.id.btnAnteriorV1).performClick();
        perguntas.findViewById(R.id.btnAnteriorV1).performClick();
        assertEquals("Sexo do entrevistado", ((TextView) perguntas.findViewById(R.id.txtPerguntaV1)).getText().toString());
    }
}
