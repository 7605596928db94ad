/*
 * Robolectric tests of TabBarView, the details screen reached through the survey list's context
 * menu. The setup downloads survey 101, saves four interviews in two sectors, then backdates one
 * of them and marks it sent. Each test opens the screen through NovaPesquisasView, selects a tab
 * and flattens its fragment's views into text lines with linhas and juntar, so whole pages are
 * compared as lists of strings. The tests cover the tab titles, swiping and tapping between tabs,
 * where closing leads, the quota counts per day, and rejections that become read once their tab is
 * shown.
 */
package com.bralelix.pesquisa.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bralelix.pesquisa.Ambiente;
import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Entrevista;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TabBarViewTest extends Ambiente {

    private Context contexto;
    private Pesquisa pesquisa;
    private final Date hoje = new Date();
    /**
     * One day in milliseconds; the L suffix keeps the multiplication in long.
     */
    private final Date ontem = new Date(hoje.getTime() - 24L * 60 * 60 * 1000);

    /**
     * Survey 101 downloaded by ana, with four interviews saved by the app: in Centro (sector 1)
     * ana's Masculino/16 a 24 yesterday (already sent) and Feminino/60 ou mais today, bruno's
     * Masculino/25 a 39 today; in Zona Norte (sector 2) ana's Feminino today.
     */
    @Before
    public void pesquisaComColetas() {
        pesquisa = baixarPesquisa("ana", "ana123", 101);
        contexto = RuntimeEnvironment.getApplication();
        Uteis uteis = new Uteis();
        // gravar passes pesquisa.getCotasPorSetorV1() to the database call, so sectors, questions
        // and quotas must be loaded before any interview is saved.
        uteis.carregarTodosSetoresOffLine(pesquisa, contexto, usuario);
        uteis.carregarPerguntasPesquisa(pesquisa, contexto);
        uteis.carregarCotasV1(pesquisa, contexto);

        // A second interviewer, given only an id, so the Detalhes table of Centro gets a row that
        // is not ana's.
        Usuario bruno = new Usuario();
        bruno.setId(2);
        // Arguments are sector, sex answer and age answer; gravar(usuario, 2, 2, 0) saves a Zona
        // Norte Feminino with question 2 left out.
        int primeira = gravar(usuario, 1, 1, 1);
        gravar(usuario, 1, 2, 4);
        gravar(bruno, 1, 1, 2);
        gravar(usuario, 2, 2, 0);

        // a primeira foi coletada ontem e já enviada
        DbHelper.getHelper(contexto).getWritableDatabase().execSQL("update entrevista set data = ? where id = ?",
                new Object[]{new SimpleDateFormat("yyyy-MM-dd").format(ontem), primeira});
        // Marking the first interview sent is what gives the "4 | 1" header in the Detalhes tab.
        Entrevista enviada = new Entrevista();
        enviada.setId(primeira);
        DbHelper.getHelper(contexto).atualizarEnviada(enviada, contexto);
    }

    /** Saves an interview answering question 1 (sex) and, when given, question 2 (age); its id. */
    private int gravar(Usuario u, int setor, int sexo, int idade) {
        Entrevista e = new Entrevista();
        e.setDataInicio(new Date());
        e.setDataFim(new Date());
        e.setDataInicioAgendamento(new Date());
        e.setUsuario(u);
        e.setSetor(setor);
        e.setPesquisaId(pesquisa.getId());
        e.addRespondida(respondida(1, sexo));
        if (idade > 0) e.addRespondida(respondida(2, idade));
        // The save must return 0; any other code fails the setup before the id query runs.
        assertEquals(0, DbHelper.getHelper(contexto).gravarEntrevistaOffLineV1(pesquisa.getId(), pesquisa.getColetaPadrao(),
                e, pesquisa.getCotasPorSetorV1(), u, contexto));
        // The highest id in entrevista is taken as the id of the row just saved, which the setup
        // needs in order to backdate and send it.
        return (int) DbHelper.getHelper(contexto).getReadableDatabase().compileStatement("select max(id) from entrevista").simpleQueryForLong();
    }

    private PerguntaRespondida respondida(int pergunta, int resposta) {
        PerguntaRespondida pr = new PerguntaRespondida();
        pr.setPerguntaId(pergunta);
        pr.addResposta(resposta, 0, null);
        return pr;
    }

    /** From the survey list: the downloaded survey's context item "Detalhes" (DadosOffLine loads it). */
    private TabBarView abrirDetalhes() {
        Intent intent = new Intent(contexto, NovaPesquisasView.class);
        intent.putExtra("usuario", usuario);
        intent.putExtra("sincronizar", true);
        NovaPesquisasView lista = Robolectric.buildActivity(NovaPesquisasView.class, intent).setup().get();
        // The survey list fills asynchronously, so this waits until the view with id 2 exists and
        // shows at least one row.
        esperar(() -> lista.findViewById(2) != null && ((ListView) lista.findViewById(2)).getChildCount() > 0);
        ListView offLine = lista.findViewById(2);
        offLine.showContextMenuForChild(offLine.getChildAt(0));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the context menu is the Detalhes item.
        menu.getListView().performItemClick(null, 1, 1);
        // antes dela a lista pediu as permissões
        Intent[] tabs = new Intent[1];
        // Started activities are polled and any that is not TabBarView is skipped, so an earlier
        // start, such as the permission request, does not stop the wait.
        esperar(() -> {
            Intent i = shadowOf(lista).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(TabBarView.class.getName())) tabs[0] = i;
            return tabs[0] != null;
        });
        assertTrue(lista.isFinishing());
        // The screen is built from the captured intent so it gets exactly the extras the list put
        // in it.
        return Robolectric.buildActivity(TabBarView.class, tabs[0]).setup().get();
    }

    /**
     * Dates as the screens show them, e.g. 10/05/2024.
     */
    private static String data(Date d) {
        return new SimpleDateFormat("dd/MM/yyyy").format(d);
    }

    /** The page of the tab, as lines: a table row's cells joined by " | ", any other text as is. */
    private static List<String> linhas(TabBarView tela, Class<? extends Fragment> aba) {
        // Idling the main looper runs pending fragment transactions, so the tab's fragment and its
        // views exist before they are searched.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : tela.getSupportFragmentManager().getFragments()) {
            if (aba.isInstance(f)) {
                List<String> linhas = new ArrayList<>();
                juntar(f.getView(), linhas);
                return linhas;
            }
        }
        // Reached when the pager has not created a fragment of that class.
        throw new AssertionError(aba.getSimpleName() + " não foi criada");
    }

    /**
     * Depth-first walk: TableRow is tested before ViewGroup because it is one, so a row becomes a
     * single line and its cells are not listed again. An empty cell yields two spaces, as in
     * "TOTAL |  | 3". Views that are neither text nor groups are skipped.
     */
    private static void juntar(View v, List<String> linhas) {
        if (v instanceof TableRow) {
            List<String> celulas = new ArrayList<>();
            for (int i = 0; i < ((TableRow) v).getChildCount(); i++)
                celulas.add(((TextView) ((TableRow) v).getChildAt(i)).getText().toString());
            linhas.add(String.join(" | ", celulas));
        } else if (v instanceof TextView) {
            linhas.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), linhas);
        }
    }

    /**
     * The first child of R.id.tabs holds one title view per tab, in page order.
     */
    private static ViewGroup titulos(TabBarView tela) {
        return (ViewGroup) ((ViewGroup) tela.findViewById(R.id.tabs)).getChildAt(0);
    }

    /**
     * Covers the Detalhes tab: its table, moving between tabs, and the two places the close button
     * leads.
     */
    @Test
    public void abaDetalhesMostraColetasEnviadasERelatorioPorData() {
        TabBarView tela = abrirDetalhes();
        ViewPager pager = tela.findViewById(R.id.pager);
        ViewGroup titulos = titulos(tela);
        assertEquals(3, titulos.getChildCount());
        assertEquals(Arrays.asList("Detalhes", "Cotas", "Reprovadas"), Arrays.asList(((TextView) titulos.getChildAt(0)).getText().toString(),
                ((TextView) titulos.getChildAt(1)).getText().toString(), ((TextView) titulos.getChildAt(2)).getText().toString()));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(titulos.getChildAt(0).isSelected());

        // Centro lists ana yesterday, ana today and bruno today, totalling 3; the TOTAL row's date
        // cell is empty. Zona Norte has ana's single Feminino.
        assertEquals(Arrays.asList(
                "Coletas realizadas | Coletas enviadas", "4 | 1",
                "Centro", "Entrevistador | Data | Coletada",
                "ana | " + data(ontem) + " | 1", "ana | " + data(hoje) + " | 1", "bruno | " + data(hoje) + " | 1",
                "TOTAL |  | 3",
                "Zona Norte", "Entrevistador | Data | Coletada", "ana | " + data(hoje) + " | 1", "TOTAL |  | 1"),
                linhas(tela, TabDetalhesNovoView.class));

        // deslizar leva à aba seguinte; tocar um título abre a sua aba
        pager.beginFakeDrag();
        // Ten drags of a fifteenth of the width move the page two thirds of the way left, which is
        // enough for the pager to settle on the next page when the drag ends.
        for (int i = 0; i < 10; i++) pager.fakeDragBy(-pager.getWidth() / 15f);
        pager.endFakeDrag();
        // Lets the settling scroll and the title selection finish before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(titulos.getChildAt(1).isSelected());
        titulos.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(titulos.getChildAt(1).isSelected());

        // veio da lista: volta à lista, sem sincronizar
        tela.findViewById(R.id.btnFecharColetas).performClick();
        Intent volta = shadowOf(tela).getNextStartedActivity();
        assertEquals(NovaPesquisasView.class.getName(), volta.getComponent().getClassName());
        // Without the sincronizar extra, the list that opens again does not synchronise.
        assertFalse(volta.hasExtra("sincronizar"));
        assertEquals("ana", ((Usuario) volta.getSerializableExtra("usuario")).getChave());
        assertTrue(tela.isFinishing());

        // vindo da tela da pesquisa, volta a ela
        Intent daPesquisa = new Intent(tela.getIntent()).putExtra("telaPesquisa", true);
        // A copy of the first screen's intent, so telaPesquisa is the only difference between the
        // two launches.
        TabBarView outra = Robolectric.buildActivity(TabBarView.class, daPesquisa).setup().get();
        outra.findViewById(R.id.btnFecharColetas).performClick();
        assertEquals(NovaPesquisaView.class.getName(), shadowOf(outra).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void abaCotasMostraAsCotasVisiveisDeCadaSetorColetadasEPorData() {
        TabBarView tela = abrirDetalhes();
        titulos(tela).getChildAt(1).performClick();
        // One column per collection date, yesterday before today.
        String cabecalho = "Cota | Qtde | Coletada geral | Por você | em " + data(ontem) + " | em " + data(hoje);
        // Rows trace the setup; for Centro Masculino, Coletada geral is 2 (ana yesterday, bruno
        // today), while Por você and the date columns count only ana's interview, giving 1, 1 and
        // 0. Bruno's 25 to 39 answer has no row of its own.
        assertEquals(Arrays.asList(
                "Centro", cabecalho,
                "60 anos ou mais | 3 | 1 | 1 | 0 | 1",
                "Feminino | 10 | 1 | 1 | 0 | 1",
                "Masculino 16 a 24 anos | 4 | 1 | 1 | 1 | 0",
                "Masculino | 10 | 2 | 1 | 1 | 0",
                "Zona Norte", cabecalho,
                "Feminino | 5 | 1 | 1 | 0 | 1",
                "Masculino | 5 | 0 | 0 | 0 | 0"),
                linhas(tela, TabCotasNovoView.class));
    }

    /**
     * The XML has the shape of the server's reply to the upload; status 0 is listed as rejected
     * and status 1 as approved with restrictions.
     */
    @Test
    public void abaReprovadasListaAsReprovacoesEMarcaComoLidas() {
        // as reprovações que o servidor devolve ao receber as coletas
        new Uteis().gravarReprovacoes(contexto, pesquisa, "<Retorno><Erro><id>0</id></Erro>"
                + "<Reprovada><id>7</id><motivo>Áudio inaudível</motivo><data>2024-05-10</data><status>0</status></Reprovada>"
                + "<Reprovada><id>8</id><motivo>Endereço incompleto</motivo><data>2024-05-09</data><status>1</status></Reprovada>"
                + "</Retorno>", usuario);
        TabBarView tela = abrirDetalhes();
        // Opening the screen alone leaves both rejections unread.
        assertEquals(2, pesquisa.getReprovacoesNaoLidas(contexto, usuario.getId()).size());

        titulos(tela).getChildAt(2).performClick();
        // Dates stored as yyyy-MM-dd are shown as dd/MM/yyyy, each with its reason under its group
        // heading.
        assertEquals(Arrays.asList(
                "Coletas reprovadas: 1", "Dt. da Coleta: 10/05/2024", "Motivo: Áudio inaudível",
                "Aprovadas com Restrições: 1", "Dt. da Coleta: 09/05/2024", "Motivo: Endereço incompleto"),
                linhas(tela, TabReprovadasView.class));
        // Showing the Reprovadas tab marks every one of the user's rejections as read.
        assertEquals(0, pesquisa.getReprovacoesNaoLidas(contexto, usuario.getId()).size());
    }
}
