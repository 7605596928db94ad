/*
 * Builds, for each sector where collections took place, a table of the survey's visible quotas.
 * Each row shows the answer label, the target, the overall collected count, the count under "Por
 * você", and one count per collection date. Data comes from the Pesquisa and Usuario passed as
 * fragment arguments. For each sector, every quota is first packed into a semicolon-separated
 * string and stored in a TreeMap under a status-prefixed key; the rows are then drawn by splitting
 * those sorted keys back into cells. Reached quotas sort first and are painted red, and a sector
 * with no visible quotas gets a "Nenhuma cota" line instead of a table.
 */
package com.bralelix.pesquisa.view;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.CotaV1;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Usuario;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Exibe as cotas da pesquisa com a quantidade coletada de cada uma, nas datas em que houve coletas.
 */
public class TabCotasNovoView extends Fragment {


    /**
     * Rebuilds the whole tab each time the view is created. The arguments bundle must be set and
     * must carry "pesquisa" and "usuario", because it is read without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate( R.layout.activity_tab_cotas_novo_view, container, false);
        Bundle bundle = this.getArguments();
        Pesquisa pesquisa = (Pesquisa) bundle.getSerializable("pesquisa");
        Usuario usuario = (Usuario) bundle.getSerializable("usuario");
        LinearLayout linearCotas =  view.findViewById(R.id.linearCotasMat);
        // Empties the container so that only the views built below appear in it, whatever the
        // layout itself declares inside it.
        linearCotas.removeAllViews();
        FragmentActivity activity = getActivity();

        //Layoutparams para a formação da tabela.
        LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first set of params, with weight 1 and no margin, serves the label column. The
        // second set, used by every other column, adds a 2-pixel left margin that separates the
        // cells.
        TableRow.LayoutParams layoutParamsTableRow1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,1);
        TableRow.LayoutParams layoutParamsTableRow = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,1);
        layoutParamsTableRow.setMargins(2,0,0,0);

        //Para cada setor onde foram realizadas coletas.
        Collection<Pesquisa.Setor> setores = pesquisa.obterRegioesColetadas(activity).values();
        // Each sector adds its own title and then either a table or a "Nenhuma cota" note, so the
        // container ends up with one block per sector returned by obterRegioesColetadas.
        for (Pesquisa.Setor setor : setores) {

            //Título do setor.
            TextView textSetor = new TextView(activity);
            textSetor.setText(setor.getNome());
            textSetor.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
            textSetor.setPaintFlags(textSetor.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textSetor.setTypeface(null, Typeface.BOLD);
            linearCotas.addView(textSetor, layoutParamsLinear);

            //Chave: status ("0" = cota atingida, "1" = não atingida) + dados da linha, para ordenar as atingidas primeiro.
            Map<String, String> listaCotasNaTela = new TreeMap<String, String>();
            // mapCotas receives exactly the same keys as listaCotasNaTela, so each row drawn from
            // the sorted keys can recover its CotaV1 for the per-date counts. Two quotas with
            // identical label and numbers produce the same key, and the later one replaces the
            // earlier in both maps.
            Map<String, CotaV1> mapCotas = new TreeMap<String, CotaV1>();

            //Se houver cotas visíveis para o setor.
            if (pesquisa.getCotasVisiveisPorSetorV1() != null && pesquisa.getCotasVisiveisPorSetorV1().containsKey(setor.getId())) {

                //Obtem as cotas visiveis por setor.
                Collection<CotaV1> cotas = pesquisa.getCotasVisiveisPorSetorV1().get(setor.getId());
                for (CotaV1 cota : cotas) {

                    //Dados sobre a cota, serão usados nas colunas de informações.
                    Pergunta.Resposta resposta1 = cota.getResposta();
                    Pergunta.Resposta resposta2 = cota.getResposta2();
                    // The label is the first answer's text, with the second answer's text appended
                    // after a space when the quota combines two answers.
                    String textoResposta = resposta1.obterRespostaSemTag();
                    if (resposta2 != null) {
                        textoResposta += " " + resposta2.obterRespostaSemTag();
                    }
                    int qtdeColetada = cota.getQtdeColetada();
                    // Status 0 means the collected count has reached or passed the target: 10
                    // collected of 10 gives 0, while 9 of 10 gives 1. TreeMap orders keys as
                    // strings, so every "0" key comes before every "1" key and reached quotas are
                    // listed first. Within each group, rows sort by label text and then by the
                    // numbers.
                    int status = qtdeColetada >= cota.getCota() ? 0 : 1;
                    // With null as the date, this call yields the value shown under "Por você".
                    // The same call made with each collection date fills the per-date columns
                    // further down.
                    long qtdePeloEntrevistador = pesquisa.getQtdeColetadaPorData(activity, cota, usuario, null);
                    // The row is packed as label;target;collected;yours, for example
                    // "Sim;10;12;3". Only the key gets the status digit in front, giving
                    // "0Sim;10;12;3", because 12 is at least 10.
                    String itemLista = textoResposta + ";" + cota.getCota() + ";" + qtdeColetada + ";" + qtdePeloEntrevistador;
                    listaCotasNaTela.put(status + itemLista, itemLista);
                    mapCotas.put(status + itemLista, cota);
                }
            }

            //Se houver cotas visíveis para o setor...
            if (listaCotasNaTela.size() > 0) {

                //Tabela.
                final TableLayout tabela = new TableLayout(activity);
                TableLayout.LayoutParams layoutParamsTableLayout = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);
                tabela.setLayoutParams(layoutParamsTableLayout);

                //linha do cabeçalho.
                final TableRow linhaCabecalho = new TableRow(activity);

                // The header cells mirror the four fixed body columns. The first one uses the
                // unmargined params so that it lines up with the label cells below it.
                TextView textCabCota = new TextView(activity);
                textCabCota.setText("Cota");
                textCabCota.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabCota.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabCota.setLayoutParams(layoutParamsTableRow1);
                textCabCota.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabecalho.addView(textCabCota);

                TextView textCabQtde = new TextView(getActivity());
                textCabQtde.setText("Qtde");
                textCabQtde.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabQtde.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabQtde.setTextColor(Color.WHITE);
                textCabQtde.setLayoutParams(layoutParamsTableRow);
                textCabQtde.setPadding(15,0,15,0);
                textCabQtde.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabecalho.addView(textCabQtde);

                TextView textCabColetadaGeral = new TextView(getActivity());
                textCabColetadaGeral.setText("Coletada geral");
                textCabColetadaGeral.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabColetadaGeral.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabColetadaGeral.setTextColor(Color.WHITE);
                textCabColetadaGeral.setLayoutParams(layoutParamsTableRow);
                textCabColetadaGeral.setPadding(15,0,15,0);
                textCabColetadaGeral.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabecalho.addView(textCabColetadaGeral);

                TextView textCabEntrevistadorPorVoce= new TextView(getActivity());
                textCabEntrevistadorPorVoce.setText("Por você");
                textCabEntrevistadorPorVoce.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabEntrevistadorPorVoce.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabEntrevistadorPorVoce.setTextColor(Color.WHITE);
                textCabEntrevistadorPorVoce.setLayoutParams(layoutParamsTableRow);
                textCabEntrevistadorPorVoce.setPadding(15,0,15,0);
                textCabEntrevistadorPorVoce.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabecalho.addView(textCabEntrevistadorPorVoce);

                //Pega as datas de coletas.
                Collection<Date> colDatas = pesquisa.obterDatasColetas(this.getActivity());

                //Para cada data em que houve coletas...
                for (Date colData : colDatas) {
                    TextView textCabEntrevistador = new TextView(getActivity());
                    // Each date header reads "em" followed by the date in dd/MM/yyyy form.
                    textCabEntrevistador.setText("em " + new SimpleDateFormat("dd/MM/yyyy").format(colData));
                    textCabEntrevistador.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                    textCabEntrevistador.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textCabEntrevistador.setTextColor(Color.WHITE);
                    textCabEntrevistador.setLayoutParams(layoutParamsTableRow);
                    textCabEntrevistador.setPadding(15,0,15,0);
                    textCabEntrevistador.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                    linhaCabecalho.addView(textCabEntrevistador);
                }
                tabela.addView(linhaCabecalho);

                // The flag is toggled after each body row, so the first row keeps the default
                // background and every second row gets corFundoSpinner.
                boolean odd = false;

                //Para cada cota visível...
                for(String keyCotas : listaCotasNaTela.keySet()) {
                    //Linha do corpo.
                    TableRow linha = new TableRow(activity);

                    // keyCotas still carries the status digit, so the first field is the status
                    // followed by the label. Only the last three semicolons split, so a label
                    // holding one stays whole.
                    String[] arrayItensListaCotas = keyCotas.split(";(?=[^;]*(;[^;]*){0,2}$)");
                    // For the key "1Sim; talvez;10;4;2", the split gives "1Sim; talvez", "10", "4"
                    // and "2". Dropping the first character of the first field leaves the label
                    // "Sim; talvez".
                    String strRes = arrayItensListaCotas[0];
                    String textoResposta = strRes.substring(1);
                    String qtdeCota = arrayItensListaCotas[1];
                    String qtdeColetadaGeral = arrayItensListaCotas[2];
                    String realizadoPorVoce  = arrayItensListaCotas[3];

                    // The status digit taken from the key decides the colour: a reached quota is
                    // drawn in corVermelhaCota in every cell of its row, including the per-date
                    // cells.
                    boolean cotaAtingida = strRes.startsWith("0");

                    TextView textResposta = new TextView(activity);
                    textResposta.setText(textoResposta);
                    textResposta.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    if (cotaAtingida) textResposta.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                    textResposta.setPadding(8,0,0,0);
                    textResposta.setLayoutParams(layoutParamsTableRow1);
                    if (odd) textResposta.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    linha.addView(textResposta);

                    TextView textQuantidade = new TextView(activity);
                    textQuantidade.setText(qtdeCota);
                    textQuantidade.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    if (cotaAtingida) textQuantidade.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                    if (odd) textQuantidade.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    textQuantidade.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textQuantidade.setLayoutParams(layoutParamsTableRow);
                    linha.addView(textQuantidade);

                    TextView textTitulo = new TextView(activity);
                    textTitulo.setText(qtdeColetadaGeral);
                    textTitulo.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    if (cotaAtingida) textTitulo.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                    textTitulo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textTitulo.setLayoutParams(layoutParamsTableRow);
                    if (odd) textTitulo.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    // The overall count and the count by this interviewer are bold, which sets
                    // them apart from the target and the per-date counts.
                    textTitulo.setTypeface(textTitulo.getTypeface(), Typeface.BOLD);
                    linha.addView(textTitulo);

                    TextView textVoce = new TextView(activity);
                    textVoce.setText(realizadoPorVoce);
                    textVoce.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    if (cotaAtingida) textVoce.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                    textVoce.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textVoce.setLayoutParams(layoutParamsTableRow);
                    if (odd) textVoce.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    textVoce.setTypeface(textVoce.getTypeface(), Typeface.BOLD);
                    linha.addView(textVoce);

                    //Para cada data em que houve coletas.
                    for (Date colData : colDatas) {

                        // The lookup finds the quota here because both maps were filled with the
                        // same keys. The null fallback would print 0.
                        CotaV1 cota = null;
                        if (mapCotas.containsKey(keyCotas)) {
                            cota = mapCotas.get(keyCotas);
                        }

                        long qtdeColetadaPorData = (cota != null) ? pesquisa.getQtdeColetadaPorData(activity, cota, usuario, colData) : 0;
                        TextView textTituloData = new TextView(activity);
                        textTituloData.setText(qtdeColetadaPorData + "");
                        textTituloData.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                        if (cotaAtingida) textTituloData.setTextColor(getResources().getColor(R.color.corVermelhaCota));
                        textTituloData.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        textTituloData.setLayoutParams(layoutParamsTableRow);
                        if (odd) textTituloData.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                        linha.addView(textTituloData);
                    }

                    tabela.addView(linha);
                    odd = !odd;
                }

                // The table is appended below the sector title and is followed by a spacer at
                // least 40 pixels tall before the next sector.
                linearCotas.addView(tabela);

                //Padding-bottom.
                View viewBottom = new View(activity);
                viewBottom.setMinimumHeight(40);
                linearCotas.addView(viewBottom);

            } else {
                //Nenhuma cota visível.
                TextView textNotCota = new TextView(activity);
                // A sector without visible quotas still shows its title, followed by this note and
                // the same 40-pixel spacer.
                textNotCota.setText("Nenhuma cota");
                textNotCota.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                linearCotas.addView(textNotCota);

                //Padding-bottom.
                View viewBottom = new View(activity);
                viewBottom.setMinimumHeight(40);
                linearCotas.addView(viewBottom);
            }

        }

        return view;
    }
}
