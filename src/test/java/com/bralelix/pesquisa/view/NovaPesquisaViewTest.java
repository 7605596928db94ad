/*
 * Robolectric tests of the survey home screen (NovaPesquisaView) for survey 101, which the @Before
 * step downloads before each test. abrirNoSetor loads the survey and picks a sector. It passes the
 * survey and the user through the intent, then waits for the new-interview button to become
 * enabled before returning the screen. texto reads one TextView, and mostra searches a whole view
 * tree for an exact text. The tests cover the sector's counters and quota table, choosing a sector
 * in the list screen's pop-up, the Nova coleta button opening the questionnaire, and unread
 * rejections shown in a dialog and then marked read.
 */
package com.bralelix.pesquisa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.Pesquisa;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Map;

public class NovaPesquisaViewTest extends Ambiente {

    private final Context contexto = RuntimeEnvironment.getApplication();

    @Before
    public void baixar() {
        // Runs before every test, so each test starts with survey 101 stored for the test login
        // and can load it with carregarPesquisa.
        baixarPesquisa("ana", "ana123", 101);
    }

    /**
     * Callers get the screen only once btnNovaMat is enabled, so no assertion reads the counters
     * or quotas before that point.
     */
    private NovaPesquisaView abrirNoSetor(int setor) {
        Pesquisa pesquisa = carregarPesquisa(101);
        pesquisa.setSetorAtual(pesquisa.getSetores().get(setor));
        // The screen needs both the survey, already set to the chosen sector, and the user, whose
        // key the header shows as "Usuário: ...".
        Intent intent = new Intent(contexto, NovaPesquisaView.class).putExtra("pesquisa", pesquisa).putExtra("usuario", usuario);
        NovaPesquisaView tela = Robolectric.buildActivity(NovaPesquisaView.class, intent).setup().get();
        esperar(() -> tela.findViewById(R.id.btnNovaMat).isEnabled());
        return tela;
    }

    private static String texto(NovaPesquisaView tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search: a TextView counts only when its whole text equals texto, and it is not
     * searched further. A ViewGroup matches if any descendant does, and any other view gives
     * false.
     */
    private static boolean mostra(View view, String texto) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(texto);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (mostra(((ViewGroup) view).getChildAt(i), texto)) return true;
        return false;
    }

    @Test
    public void mostraAsContagensEAsCotasDoSetor() {
        // Three stored interviews, two in sector 1 and one in sector 2. Only the first is marked
        // sent. The sector-1 screen is then expected to show 2 collected and 1 sent, both for the
        // day and in total, with sector 2's interview left out.
        Entrevista enviada = gravarEntrevista(101, 1, Map.of(1, 1, 2, 1));
        DbHelper.getHelper(contexto).atualizarEnviada(enviada, contexto);
        gravarEntrevista(101, 1, Map.of(1, 1, 2, 2));
        gravarEntrevista(101, 2, Map.of(1, 2));

        NovaPesquisaView tela = abrirNoSetor(1);
        assertEquals("Usuário: ana", texto(tela, R.id.txtUsuarioMat));
        assertEquals("2", texto(tela, R.id.txtQtdeColetadoDiaMat));
        assertEquals("1", texto(tela, R.id.txtQtdeEnviadoDiaMat));
        assertEquals("2", texto(tela, R.id.txtQtdeTotalMat));
        assertEquals("1", texto(tela, R.id.txtQtdeTotalEnviadoMat));

        // header and the four visible quotas of Centro; Masculino counts both interviews
        TableLayout cotas = tela.findViewById(R.id.tableCotasMat);
        assertEquals(5, cotas.getChildCount());
        TableRow masculino = null;
        // The loop starts at 1 to skip the header row. If no row is labelled Masculino, the later
        // getChildAt call throws a NullPointerException instead of failing an assertion.
        for (int i = 1; i < cotas.getChildCount(); i++) {
            TableRow linha = (TableRow) cotas.getChildAt(i);
            if (((TextView) linha.getChildAt(0)).getText().toString().equals("Masculino")) masculino = linha;
        }
        // The Masculino row shows 10 in column 1 and 2 in columns 2 and 3. Both sector-1
        // interviews answered 1 to question 1.
        assertEquals("10", ((TextView) masculino.getChildAt(1)).getText().toString());
        assertEquals("2", ((TextView) masculino.getChildAt(2)).getText().toString());
        assertEquals("2", ((TextView) masculino.getChildAt(3)).getText().toString());
    }

    @Test
    public void setorEscolhidoNoPopUpAbreATelaNele() {
        // Only the user extra is passed, without sincronizar, so the list is built from what is
        // already stored.
        Intent intent = new Intent(contexto, NovaPesquisasView.class).putExtra("usuario", usuario);
        NovaPesquisasView lista = Robolectric.buildActivity(NovaPesquisasView.class, intent).setup().get();
        esperar(() -> lista.findViewById(2) != null); // the list screen gives its downloaded list the id 2
        ListView baixadas = lista.findViewById(2);
        // Tapping the first downloaded survey opens the sector pop-up, which is looked up by the
        // tag "dailog", spelled exactly as the screen registers it.
        baixadas.performItemClick(null, 0, 0);
        esperar(() -> lista.getSupportFragmentManager().findFragmentByTag("dailog") instanceof PopUpFragment);
        Fragment popUp = lista.getSupportFragmentManager().findFragmentByTag("dailog");
        RadioGroup setores = popUp.getView().findViewById(R.id.radioPopUp2f);
        // The pop-up offers three sectors. The one whose label contains "Zona Sul" is picked, and
        // the home intent started by that tap must carry sector id 3.
        assertEquals(3, setores.getChildCount());
        RadioButton zonaSul = null;
        for (int i = 0; i < setores.getChildCount(); i++)
            if (((RadioButton) setores.getChildAt(i)).getText().toString().contains("Zona Sul")) zonaSul = (RadioButton) setores.getChildAt(i);
        zonaSul.performClick();

        Intent home = proximaTela(lista);
        assertEquals(NovaPesquisaView.class.getName(), home.getComponent().getClassName());
        assertEquals(3, ((Pesquisa) home.getSerializableExtra("pesquisa")).getSetorAtual().getId());
    }

    @Test
    public void novaEntrevistaAbreOQuestionario() {
        NovaPesquisaView tela = abrirNoSetor(3);
        // Nova coleta must start PerguntasV1View with comecar set to true and the same sector 3 in
        // the survey extra.
        tela.findViewById(R.id.btnNovaMat).performClick();
        Intent questionario = proximaTela(tela);
        assertEquals(PerguntasV1View.class.getName(), questionario.getComponent().getClassName());
        assertTrue(questionario.getBooleanExtra("comecar", false));
        assertEquals(3, ((Pesquisa) questionario.getSerializableExtra("pesquisa")).getSetorAtual().getId());
    }

    @Test
    public void reprovacoesNaoLidasAparecemEFicamLidas() {
        Pesquisa pesquisa = carregarPesquisa(101);
        // One unread rejection is stored for the test user and checked before the screen opens.
        // The count of 0 at the end therefore shows that opening the home marked it read.
        pesquisa.incluirReprovacao(contexto, usuario, 7, "Áudio inaudível", new Date(), 0);
        assertEquals(1, pesquisa.getReprovacoesNaoLidas(contexto, usuario.getId()).size());

        NovaPesquisaView tela = abrirNoSetor(3);
        // The rejections dialog uses the same "dailog" tag, but it has to be a
        // PopUpReprovacoesView. It shows the reason prefixed with "Motivo: ".
        esperar(() -> tela.getSupportFragmentManager().findFragmentByTag("dailog") instanceof PopUpReprovacoesView);
        Fragment popUp = tela.getSupportFragmentManager().findFragmentByTag("dailog");
        assertTrue(mostra(popUp.getView(), "Motivo: Áudio inaudível"));
        assertEquals(0, pesquisa.getReprovacoesNaoLidas(contexto, usuario.getId()).size());
    }
}
