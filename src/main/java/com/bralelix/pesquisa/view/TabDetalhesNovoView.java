/*
 * Shows collection statistics for the survey passed as an argument. A first table gives the totals
 * of collections carried out and sent, both read through DbHelper. Then, for each sector that has
 * report lines, a table lists interviewer, date and count rows and closes with a TOTAL row. The
 * report lines arrive from DbHelper as "#"-separated strings, which are split, parsed and
 * reformatted while the rows are built. Sectors whose report is empty are skipped without a title
 * or placeholder, and every view is created in code and appended to one container in sector order.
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
import com.bralelix.pesquisa.model.DbHelper;
import com.bralelix.pesquisa.model.Pesquisa;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * Exibe a quantidade de coletas realizadas e enviadas,bem como, a quantidade de coletas realizadas em cada setor.
 */
public class TabDetalhesNovoView extends Fragment {

    /**
     * Only "pesquisa" is read from the arguments. The bundle must be set, because it is used
     * without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate( R.layout.activity_tab_detalhes_novo_view, container, false);
        //Pega a pesquisa.
        Bundle bundle = this.getArguments();
        Pesquisa pesquisa = (Pesquisa) bundle.getSerializable("pesquisa");


        //Contexto.
        FragmentActivity activity = getActivity();

        //Obtem quantidades de coletas realizadas/enviadas.
        DbHelper dbHelper = DbHelper.getHelper(activity);
        // Both counts come from the database helper for this survey: the first fills "Coletas
        // realizadas" and the second fills "Coletas enviadas".
        long qtdeRealizadas = dbHelper.obterQtdesOffLineTotal(pesquisa, activity);
        long qtdeEnviadas = dbHelper.obterQtdesOffLineEnviadas(pesquisa, activity);

        //Componente que receberá as tabelas.
        LinearLayout linearColetas = view.findViewById(R.id.linearColetasMat);
        // Empties the layout's container so that only the views built here appear in it.
        linearColetas.removeAllViews();

        //Layoutparams para a formação da tabela.
        TableRow.LayoutParams layoutParamsTableRow1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        TableRow.LayoutParams layoutParamsTableRow2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        layoutParamsTableRow2.setMargins(2, 0, 0, 0);

        //Tabela que conterá a quantidade de coletas realizadas/enviadas.
        TableLayout tableColetasRealizadasEnviadas = new TableLayout(activity);
        TableLayout.LayoutParams layoutParamsTableLayout = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        tableColetasRealizadasEnviadas.setLayoutParams(layoutParamsTableLayout);

        //Linha do cabeçalho.
        TableRow linhaCabecalhoCTareadasEnviadas = new TableRow(activity);
        TextView textCTareadas = new TextView(activity);
        textCTareadas.setText("Coletas realizadas");
        textCTareadas.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
        textCTareadas.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textCTareadas.setTextColor(Color.WHITE);
        textCTareadas.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
        textCTareadas.setLayoutParams(layoutParamsTableRow1);
        linhaCabecalhoCTareadasEnviadas.addView(textCTareadas);
        TextView textCenviadas = new TextView(activity);
        textCenviadas.setText("Coletas enviadas");
        textCenviadas.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
        textCenviadas.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textCenviadas.setTextColor(Color.WHITE);
        textCenviadas.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
        textCenviadas.setLayoutParams(layoutParamsTableRow2);
        linhaCabecalhoCTareadasEnviadas.addView(textCenviadas);
        tableColetasRealizadasEnviadas.addView(linhaCabecalhoCTareadasEnviadas);

        //Linha do corpo.
        TableRow linhaCorpoCTareadasEnviadas = new TableRow(activity);
        TextView textCTareadasQuantidade = new TextView(activity);
        textCTareadasQuantidade.setText(qtdeRealizadas+"");
        textCTareadasQuantidade.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
        textCTareadasQuantidade.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textCTareadasQuantidade.setLayoutParams(layoutParamsTableRow1);
        linhaCorpoCTareadasEnviadas.addView(textCTareadasQuantidade);
        TextView textEnviadasQuantidade = new TextView(activity);
        textEnviadasQuantidade.setText(qtdeEnviadas+"");
        textEnviadasQuantidade.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
        textEnviadasQuantidade.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textEnviadasQuantidade.setLayoutParams(layoutParamsTableRow2);
        linhaCorpoCTareadasEnviadas.addView(textEnviadasQuantidade);
        tableColetasRealizadasEnviadas.addView(linhaCorpoCTareadasEnviadas);

        linearColetas.addView(tableColetasRealizadasEnviadas);

        //Padding-bottom.
        View viewBottom = new View(activity);
        // Leaves a gap of at least 30 pixels between the totals table and the first sector block.
        viewBottom.setMinimumHeight(30);
        linearColetas.addView(viewBottom);

        //Obtem os setores.
        Collection<Pesquisa.Setor> setoresColetados = pesquisa.obterRegioesColetadas(activity).values();

        //Configura largura das colunas das tabelas.
        TableRow.LayoutParams layoutParamsTableRowEntre = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        // Entrevistador takes weight 1 with no margin. Data and Coletada share params with a
        // 2-pixel left margin. The cells of the TOTAL row add a 2-pixel top margin, which
        // separates that row from the body.
        TableRow.LayoutParams layoutParamsTableRowData = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        layoutParamsTableRowData.setMargins(2, 0, 0, 0);
        TableRow.LayoutParams layoutParamsTableRowTotalLabel = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        layoutParamsTableRowTotalLabel.setMargins(0,2,0,0);
        TableRow.LayoutParams layoutParamsTableRowTotalVal = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1);
        layoutParamsTableRowTotalVal.setMargins(2,2,0,0);

        // A sector appears only if obterQtdesPorDataRelatorio returns at least one line for it.
        // Otherwise the loop adds nothing for that sector.
        for (Pesquisa.Setor setor : setoresColetados) {
            //Coletas por entrevistador; cada linha no formato "entrevistador#yyyy-MM-dd#quantidade".
            Collection<String> qtdesPorDataRelatorioColetas = dbHelper.obterQtdesPorDataRelatorio(pesquisa, setor.getId(), activity);

            //Descrição do setor.
            if (qtdesPorDataRelatorioColetas.size() > 0) {

                // The bold, underlined sector name heads the sector's table.
                TextView textViewRegiao = new TextView(activity);
                textViewRegiao.setText(setor.getNome());
                textViewRegiao.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                textViewRegiao.setTypeface(null, Typeface.BOLD);
                textViewRegiao.setPaintFlags(textViewRegiao.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                linearColetas.addView(textViewRegiao);

                //Tabela que conterá o relatório de coletas por entrevistador.
                TableLayout tableRelatorioColetas = new TableLayout(activity);

                //Linha do cabeçalho.
                TableRow linhaCabRelatorioColetas = new TableRow(activity);
                // The three header columns, interviewer, date and count, match the three cells
                // that each body row adds.
                TextView textCabRLinhe = new TextView(activity);
                textCabRLinhe.setText("Entrevistador");
                textCabRLinhe.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabRLinhe.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabRLinhe.setLayoutParams(layoutParamsTableRowEntre);
                textCabRLinhe.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabRelatorioColetas.addView(textCabRLinhe);

                TextView textCabRLdata = new TextView(activity);
                textCabRLdata.setText("Data");
                textCabRLdata.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabRLdata.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabRLdata.setLayoutParams(layoutParamsTableRowData);
                textCabRLdata.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabRelatorioColetas.addView(textCabRLdata);

                TextView textCabRLcolatada= new TextView(activity);
                textCabRLcolatada.setText("Coletada");
                textCabRLcolatada.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textCabRLcolatada.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textCabRLcolatada.setLayoutParams(layoutParamsTableRowData);
                textCabRLcolatada.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                linhaCabRelatorioColetas.addView(textCabRLcolatada);

                tableRelatorioColetas.addView(linhaCabRelatorioColetas);

                boolean odd = false;

                // The total sums the counts of every line in this sector and starts again at zero
                // for each sector; for example, lines with counts 3 and 5 give a TOTAL of 8.
                int total = 0;

                //Conteúdo da tabela.
                for (String linha : qtdesPorDataRelatorioColetas) {

                    // Fields are taken by position: index 0 is the interviewer, 1 the date and 2
                    // the count. For "E1#<yyyy-MM-dd>#3", the row shows E1, the date as
                    // dd/MM/yyyy, and 3. The interviewer name must not contain '#', or the fields
                    // shift.
                    String[] lin = linha.split("#");
                    String entrevistador = lin[0];
                    String dataStr = lin[1];
                    // The count must be integer text. Otherwise Integer.parseInt throws
                    // NumberFormatException, and nothing in this method catches it.
                    int qtde = Integer.parseInt(lin[2]);
                    Date data = null;

                    total += qtde;

                    try {
                        // The stored yyyy-MM-dd text is parsed to a Date only so it can be
                        // reformatted as dd/MM/yyyy for display. A parse failure is caught and its
                        // stack trace printed, leaving data null.
                        data = new SimpleDateFormat("yyyy-MM-dd").parse(dataStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //Linha do corpo.
                    TableRow linhaRelatorioColeta = new TableRow(activity);

                    // The interviewer cell is padded 8 pixels on the left, and its params match
                    // the header's first column.
                    TextView textRLinhe = new TextView(activity);
                    textRLinhe.setText(entrevistador);
                    textRLinhe.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    textRLinhe.setPadding(8,0,0,0);
                    textRLinhe.setLayoutParams(layoutParamsTableRowEntre);
                    // As in the header, odd alternates after each row, so every second body row
                    // gets corFundoSpinner.
                    if (odd) textRLinhe.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    linhaRelatorioColeta.addView(textRLinhe);

                    TextView textRLdata = new TextView(activity);
                    textRLdata.setText(new SimpleDateFormat("dd/MM/yyyy").format(data));
                    textRLdata.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    textRLdata.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textRLdata.setLayoutParams(layoutParamsTableRowData);
                    if (odd) textRLdata.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    linhaRelatorioColeta.addView(textRLdata);

                    TextView textCOdata = new TextView(activity);
                    textCOdata.setText(qtde + "");
                    textCOdata.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextView);
                    textCOdata.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    textCOdata.setLayoutParams(layoutParamsTableRowData);
                    if (odd) textCOdata.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
                    linhaRelatorioColeta.addView(textCOdata);

                    tableRelatorioColetas.addView(linhaRelatorioColeta);

                    odd = !odd;
                }

                //Linha com o total.
                TableRow linhaCRtotal = new TableRow(activity);
                // The closing row keeps the header styling: TOTAL sits under Entrevistador, and an
                // empty cell sits under Data so that the sum lands under Coletada.
                TextView textRLtotal = new TextView(activity);
                textRLtotal.setText("TOTAL");
                textRLtotal.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textRLtotal.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                textRLtotal.setTypeface(null, Typeface.BOLD);
                textRLtotal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textRLtotal.setLayoutParams(layoutParamsTableRowTotalLabel);
                linhaCRtotal.addView(textRLtotal);

                TextView textRLvazio = new TextView(activity);
                textRLvazio.setText("");
                textRLvazio.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textRLvazio.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                textRLvazio.setLayoutParams(layoutParamsTableRowTotalVal);
                linhaCRtotal.addView(textRLvazio);

                TextView textRLvalorTotal = new TextView(activity);
                textRLvalorTotal.setText(""+total);
                textRLvalorTotal.setTextAppearance(activity, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
                textRLvalorTotal.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
                textRLvalorTotal.setTypeface(null, Typeface.BOLD);
                textRLvalorTotal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textRLvalorTotal.setLayoutParams(layoutParamsTableRowTotalVal);
                linhaCRtotal.addView(textRLvalorTotal);

                tableRelatorioColetas.addView(linhaCRtotal);

                linearColetas.addView(tableRelatorioColetas);

                //Padding-bottom.
                View viewBottom2 = new View(activity);
                // Adds a spacer at least 40 pixels tall after each sector's table.
                viewBottom2.setMinimumHeight(40);
                linearColetas.addView(viewBottom2);
            }

        }

        return view;
    }
}
