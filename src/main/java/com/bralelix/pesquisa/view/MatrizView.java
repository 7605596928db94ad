/*
 * Builds a scrollable answer grid for a matrix question out of four tables: a corner cell (A), a
 * column header row (B) that scrolls sideways, a column of answer labels (C) that scrolls
 * vertically, and the body (D) that scrolls both ways inside nested scroll views. The constructor
 * has to run its steps in order: header rows are built and measured first and their widths stored
 * in headerCellsWidth, then the body rows are created with cells of those widths, and last the row
 * heights in C and D are matched. Body cells are check boxes, radio buttons or text fields when
 * the matrix is closed, and spinners when it is open. Choices go into the caller's respostasMatriz
 * map and input views into viewsMatrizAberta, both keyed by answer id, while saved answers from
 * respostasNovo, keyed as answerId_columnId, preselect cells. Scroll view subclasses keep B and D
 * at the same horizontal offset, and C and D at the same vertical offset.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Coluna;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.PerguntaRespondida;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Usuario;
import com.bralelix.pesquisa.model.Uteis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Children are placed by RelativeLayout rules that refer to the ids set in setComponentsId. The
 * navigation button bar is added after the four tables.
 */
public class MatrizView extends RelativeLayout {

    private Uteis uteis = new Uteis();
    private Collection<Coluna> colunas;
    private Collection<Pergunta.Resposta> respostas;
    private Activity context;
    private TableLayout tableA;
    private TableLayout tableB;
    private TableLayout tableC;
    private TableLayout tableD;
    private TableRow tableRowA;
    private HorizontalScrollView horizontalScrollViewB;
    private HorizontalScrollView horizontalScrollViewD;
    private ScrollView scrollViewC;
    private ScrollView scrollViewD;
    /**
     * Measured header widths in pixels. Index 0 is the corner cell of table A and index k, from 1
     * to the number of columns, is the k-th header cell of table B, so the array has one slot more
     * than there are columns.
     */
    int[] headerCellsWidth;
    private int alturaLinha;
    /**
     * Horizontal text padding, one third of the row height; an alturaLinha of 90 gives 30.
     */
    private int padding;
    private Pesquisa pesquisa;
    private Usuario usuario;

    /**
     * Previously saved answers, looked up by the key answerId + "_" + columnId. A present key
     * preselects that cell, and for text fields and spinners it also supplies the stored value
     * through getRespostaAberta.
     */
    private Map<String, PerguntaRespondida.Resposta> respostasNovo;
    /**
     * Shared with the caller and updated in place: maps an answer id to the column ids chosen for
     * it. Radio buttons replace the list with a single id; check boxes add and remove ids and drop
     * the key once the list is empty.
     */
    private Map<Integer, Collection<Integer>> respostasMatriz;
    private boolean multipla;
    /**
     * Shared with the caller and filled here: maps an answer id to the text fields or spinners in
     * that answer's row.
     */
    private Map<Integer, Collection<View>> viewsMatrizAberta;
    private InputFilter filter;
    private boolean matrizFechada;
    /**
     * Upper bound on checked columns per answer row for check boxes; a value of 0 or below turns
     * the limit off.
     */
    private int respostasPossiveis;

    public MatrizView(Activity context, Collection<Coluna> colunas, Collection<Pergunta.Resposta> respostas, int alturaLinha, View.OnClickListener onClickListenerAnterior,
                      View.OnClickListener onClickListenerProxima, Map<String, PerguntaRespondida.Resposta> respostas_novo, Map<Integer, Collection<Integer>> respostas_matriz, boolean multipla,
                      Map<Integer, Collection<View>> viewsMatrizAberta, InputFilter filter, Pesquisa pesquisa, Usuario usuario, boolean matrizFechada, int respostasPossiveis) {

        super(context);
        this.context = context;
        this.colunas = colunas;
        this.respostas = respostas;
        this.alturaLinha = alturaLinha;
        this.respostasNovo = respostas_novo;
        this.respostasMatriz = respostas_matriz;
        this.multipla = multipla;
        this.viewsMatrizAberta = viewsMatrizAberta;
        this.filter = filter;
        this.matrizFechada = matrizFechada;
        this.padding = (alturaLinha / 3);
        this.headerCellsWidth = new int[colunas.size() +1];
        this.pesquisa = pesquisa;
        this.usuario  = usuario;
        this.respostasPossiveis = respostasPossiveis;

        // The order below matters: ids must exist before addComponentToMainLayout builds its
        // rules, header widths must be stored before generateTableC_AndTable_D reads
        // headerCellsWidth, and the C and D rows must exist before resizeBodyTableRowHeight pairs
        // them by index.
        initComponents();
        setComponentsId();

        setScrollViewAndHorizontalScrollViewTag();
        horizontalScrollViewB.addView(tableB);
        scrollViewC.addView(tableC);
        // D's horizontal scroller sits inside its vertical one, so the body scrolls in both
        // directions while B and C each move along one axis only.
        scrollViewD.addView(horizontalScrollViewD);
        horizontalScrollViewD.addView(tableD);
        addComponentToMainLayout();

        addTableRowToTableA();
        addTableRowToTableB();
        resizeHeaderHeight();
        getTableRowHeaderCellWidth();
        generateTableC_AndTable_D();
        resizeBodyTableRowHeight();

        // The button bar is a separate RelativeLayout aligned to the bottom edge and added after
        // the tables, so it is drawn on top of them.
        RelativeLayout.LayoutParams linearLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, getId());
        RelativeLayout radioLinear = new RelativeLayout(context);
        radioLinear.setGravity(Gravity.CENTER);
        radioLinear.setLayoutParams(linearLayout);

        LinearLayout.LayoutParams paramsSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linearBotoes = new LinearLayout(context);
        linearBotoes.setGravity(Gravity.BOTTOM);
        linearBotoes.setOrientation(LinearLayout.HORIZONTAL);
        linearBotoes.setLayoutParams(paramsSpinner);

        // Both buttons take full width with weight 1, so they split the row equally around the
        // fixed 50-pixel spacer.
        LinearLayout.LayoutParams parametros = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        Button buttonAnterior  = new Button(new ContextThemeWrapper(context, R.style.TemaDiaNoite_Button));
        buttonAnterior.setText("ANTERIOR");
        buttonAnterior.setLayoutParams(parametros);
        buttonAnterior.setMinHeight(55);
        buttonAnterior.setBackgroundColor(getResources().getColor(R.color.corFundoBotao));
        buttonAnterior.setOnClickListener(onClickListenerAnterior);
        linearBotoes.addView(buttonAnterior);

        View espaco = new View(context);
        LinearLayout.LayoutParams parametroViewEspaco = new LinearLayout.LayoutParams(50,1);
        espaco.setLayoutParams(parametroViewEspaco);
        linearBotoes.addView(espaco);

        Button buttonProxima = new Button(new ContextThemeWrapper(context, R.style.TemaDiaNoite_Button));
        buttonProxima.setText("PRÓXIMA");
        buttonProxima.setLayoutParams(parametros);
        buttonProxima.setMinHeight(55);
        buttonProxima.setBackgroundColor(getResources().getColor(R.color.corFundoBotao));
        buttonProxima.setOnClickListener(onClickListenerProxima);
        linearBotoes.addView(buttonProxima);

        radioLinear.addView(linearBotoes);

        addView(radioLinear);
    }

    private void initComponents() {
        tableA = new TableLayout(context);
        tableB = new TableLayout(context);
        tableC = new TableLayout(context);
        tableD = new TableLayout(context);

        // Equal bottom padding on C and D gives both the same extra scroll room past the last row,
        // so their synchronized vertical offsets stay matched.
        tableC.setPadding(0,0,0,245);
        tableD.setPadding(0,0,0,245);

        // SHOW_DIVIDER_MIDDLE draws dividers only between body rows, not before the first row or
        // after the last.
        tableC.setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_group_divider, null));
        tableC.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);

        tableD.setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.radio_group_divider, null));
        tableD.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);

        // The scroll view subclasses forward their scroll offset to a partner view, and which
        // partner they choose depends on the tag set in setScrollViewAndHorizontalScrollViewTag.
        horizontalScrollViewB = new MyHorizontalScrollView(context);
        horizontalScrollViewD = new MyHorizontalScrollView(context);
        scrollViewC = new MyScrollView(context);
        scrollViewD = new MyScrollView(context);
    }

    private void setComponentsId() {
        // These ids are referenced by the RIGHT_OF and BELOW rules in addComponentToMainLayout.
        // Tables B, C and D and the inner horizontal scroller of D get none because no rule points
        // at them.
        tableA.setId(1);
        horizontalScrollViewB.setId(2);
        scrollViewC.setId(3);
        scrollViewD.setId(4);
    }

    private void setScrollViewAndHorizontalScrollViewTag() {
        // The onScrollChanged overrides compare against these exact strings, ignoring case, to
        // pick the view they follow, so the texts here and there must stay identical.
        horizontalScrollViewB.setTag("horizontal scroll view b");
        horizontalScrollViewD.setTag("horizontal scroll view d");
        scrollViewC.setTag("scroll view c");
        scrollViewD.setTag("scroll view d");
    }

    private void addComponentToMainLayout() {
        // Resulting grid: A at top left, B to its right, C below A, and D to the right of C and
        // below B, so D lines up with both headers.
        RelativeLayout.LayoutParams rl_horizontalScrollViewB = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_horizontalScrollViewB.addRule(RelativeLayout.RIGHT_OF, tableA.getId());

        RelativeLayout.LayoutParams rl_scrollViewC = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_scrollViewC.addRule(RelativeLayout.BELOW, tableA.getId());

        RelativeLayout.LayoutParams rl_scrollViewD = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl_scrollViewD.addRule(RelativeLayout.RIGHT_OF, scrollViewC.getId());
        rl_scrollViewD.addRule(RelativeLayout.BELOW, horizontalScrollViewB.getId());

        addView(tableA);
        addView(horizontalScrollViewB,rl_horizontalScrollViewB);
        addView(scrollViewC,rl_scrollViewC);
        addView(scrollViewD,rl_scrollViewD);
    }

    private void addTableRowToTableA() {
        TableRow.LayoutParams lp_WrapContent = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // The corner cell is an empty text view. resizeBodyTableRowHeight later sets its width to
        // that of the answer labels, so column A matches column C.
        tableRowA = new TableRow(context);
        TextView textView = new TextView(context);
        textView.setTextAppearance(context, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
        textView.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
        textView.setText("");
        textView.setPadding(padding, 0, padding, 0);
        tableRowA.addView(textView, lp_WrapContent);

        tableA.addView(tableRowA);
    }

    private void addTableRowToTableB() {
        // One header cell per column, in the iteration order of colunas. Body cells read widths by
        // position, so they must iterate colunas in the same order.
        TableRow rowHeader = new TableRow(context);
        TableRow.LayoutParams lp_MatchParent = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        // A 2-pixel left margin separates adjacent header cells.
        lp_MatchParent.setMargins(2,0,0,0);
        for (Coluna coluna : colunas) {
            String texto = coluna.getValor();
            // Windows line breaks become HTML breaks and bare newlines are dropped before
            // Html.fromHtml; for example "Sim\r\nNão" renders on two lines.
            if(!texto.equals("")){
                texto = texto.replace("\r\n", "<br>");
                texto = texto.replace("\n", "");
            }
            TextView textView = new TextView(context);
            textView.setText(Html.fromHtml(texto));
            textView.setTextAppearance(context, R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
            textView.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(lp_MatchParent);
            textView.setPadding(padding, 0, padding, 0);
            rowHeader.addView(textView);
        }
        tableB.addView(rowHeader);
    }

    private void generateTableC_AndTable_D() {
        TableRow.LayoutParams lp_WrapContent = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        // Each answer yields one row in C for its label and one row in D for its cells, added
        // together so that row i of C and row i of D describe the same answer. The height matching
        // in resizeBodyTableRowHeight depends on this pairing.
        for (Pergunta.Resposta resposta : respostas){
            TableRow row = new TableRow(context);
            row.setGravity(Gravity.CENTER);
            String enunciado = resposta.obterResposta();
            enunciado = enunciado.replace("\r\n", "<br>");
            enunciado = enunciado.replace("\n", "");

            // Labels that uteis.temCoresEnunciado reports as containing colors are rendered by
            // uteis.addCorEnunciado; all others go through Html.fromHtml.
            boolean contemCoresEnunciado = uteis.temCoresEnunciado(enunciado);
            TextView textView = new TextView(context);
            if(contemCoresEnunciado)
                uteis.addCorEnunciado(enunciado,textView, context,pesquisa,usuario,false);
            else
                textView.setText(Html.fromHtml(enunciado));

            textView.setTextAppearance(context, R.style.TemaDiaNoite_AppearanceCheckBox);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(padding, 0, padding, 0);
            row.addView(textView, lp_WrapContent);

            // views collects the text fields or spinners created for this row. For closed matrices
            // it is stored only when non-empty, so a row made only of check boxes or radio buttons
            // gets no entry.
            Collection<View> views = new ArrayList<>();
            TableRow rowD = taleRowForTableD(resposta, views);
            if(views.size() > 0)viewsMatrizAberta.put(resposta.obterId(), views);

            tableC.addView(row);
            tableD.addView(rowD);
        }
    }

    /**
     * Builds the body row for one answer. Every input view in the row takes the answer id as its
     * view id and identifies its column through its tag, and the listeners read both back. Closed
     * matrices return after their own loop, so the spinner loop at the end runs only for open
     * matrices.
     */
    private TableRow taleRowForTableD(Pergunta.Resposta respostaParent, Collection<View> viewsRepostas){
        TableRow row = new TableRow(context);
        row.setGravity(Gravity.CENTER);

        // lp_WrapContent lets a text field fill its cell through weight 1, while lp_linear keeps
        // check boxes, radio buttons and spinners at their natural size.
        TableRow.LayoutParams lp_WrapContent = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,1);
        LinearLayout.LayoutParams lp_linear = new LinearLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        int j;
        if(matrizFechada){
            // Per-row record of checked boxes: answer id to a map of column id to check box view.
            // A new map is made on each call, so it holds only this row's boxes, and the check box
            // listener uses it for the limit and exclusivity rules.
            Map<Integer, Map<Integer, View>> itemsChecados = new TreeMap<>();
            j = 0;
            for (Coluna coluna : colunas){
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setGravity(Gravity.CENTER);
                boolean coluna_exclusivaParaRespovaBoolean = coluna.eExclusiva();
                // j starts at 0 and is pre-incremented, so the first column reads
                // headerCellsWidth[1] and skips the corner width, and 5 pixels are added. With
                // header widths {120, 200, 150} the cells here are 205 and 155 pixels wide.
                int headerCellWidth = headerCellsWidth[++j] + 5;
                TableRow.LayoutParams parametrosCelula = new TableRow.LayoutParams(headerCellWidth, TableRow.LayoutParams.WRAP_CONTENT);
                // Columns of type "o" hold a one-line text field instead of a choice control. Its
                // text passes through the caller's InputFilter, and any saved value is restored
                // into it.
                if(coluna.getTipoAberta().equals("o")){
                    EditText editText = new EditText(context);
                    editText.setId(respostaParent.obterId());
                    editText.setMaxLines(1);
                    editText.setTag(coluna.getId());
                    editText.setLayoutParams(lp_WrapContent);
                    editText.setFilters(new InputFilter[]{filter});
                    editText.setTextAppearance(context,R.style.TemaDiaNoite_AppearanceEditTextViewOutro);
                    if(respostasNovo.containsKey(respostaParent.obterId() + "_" + coluna.getId()))
                        editText.setText(respostasNovo.get(respostaParent.obterId() + "_" + coluna.getId()).getRespostaAberta());
                    viewsRepostas.add(editText);
                    linearLayout.addView(editText);
                }else{
                    // Multiple-choice rows use independent check boxes. Single-choice rows use
                    // radio buttons whose mutual exclusion is done by hand, because each button
                    // sits in its own cell layout rather than in one RadioGroup.
                    if(multipla){
                        CheckBox checkBox = new CheckBox(context);
                        checkBox.setId(respostaParent.obterId());
                        // The tag packs columnId_exclusive_text, so the listener can recover the
                        // column id, whether the column is exclusive, and its display text without
                        // holding the Coluna.
                        checkBox.setTag(coluna.getId() + "_" + coluna.eExclusiva() + "_" + coluna.getValor());
                        checkBox.setGravity(Gravity.CENTER);
                        checkBox.setButtonDrawable(R.drawable.check_box_custom);
                        checkBox.setTextAppearance(context, R.style.TemaDiaNoite_AppearanceCheckBox);

                        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            int idCheck = buttonView.getId();
                            String colunaNome;
                            String[] tagEValor;
                            // The tag has the form "columnId_exclusive_text", so index 0 is the
                            // column id, 1 the exclusive flag and 2 the column text, which may be
                            // empty or hold underscores.
                            tagEValor = buttonView.getTag().toString().split("_", 3);
                            colunaNome = tagEValor[2];
                            colunaNome = colunaNome.replace("\r\n"," ");
                            colunaNome = colunaNome.replace("\n"," ");
                            boolean permiteMarcar = true;
                            int colunaID = Integer.parseInt(tagEValor[0]);

                            //Obtenho ids das repostas checadas anteriormente para identificar as repostas novas que forem marcadas
                            Collection<Integer> respostasCheckadasAnteriormente;

                            // A check is tested in turn against the per-row limit, against an
                            // exclusive column being checked while others are, and against any
                            // column being checked while an exclusive one is; each failure reverts
                            // the box and shows a toast. Calling setChecked(false) from here runs
                            // this listener again with the box unchecked, which takes the removal
                            // branch below.
                            if(buttonView.isChecked()){
                                if(respostasPossiveis > 0){
                                    if(itemsChecados.containsKey(idCheck)){
                                        // Limit example: with respostasPossiveis 2 and two columns
                                        // already checked in this row, 2 + 1 > 2, so the third box
                                        // is unchecked.
                                        if(itemsChecados.get(idCheck).size()+1 > respostasPossiveis){
                                            buttonView.setChecked(false);
                                            permiteMarcar = false;
                                            uteis.mostraToast(context,"No máximo " + respostasPossiveis + " colunas podem ser escolhidas para a resposta " + respostaParent.obterRespostaSemTag());
                                        }
                                    }
                                }
                                if (coluna_exclusivaParaRespovaBoolean) {
                                    //Verfica se mais de um elemento de coluna foram selecionadosc com idCheck
                                    if (itemsChecados.containsKey(idCheck)) {
                                        if (itemsChecados.get(idCheck).size() > 0) {
                                            buttonView.setChecked(false);
                                            permiteMarcar = false;
                                            uteis.mostraToast(context, "A coluna <u>" + colunaNome + "</u> é exclusiva para " + respostaParent.obterRespostaSemTag() + ", desmarque as outras colunas para marca-la");
                                        }
                                    }
                                } else {
                                    //Verfica se exite algumc elemento de coluna marcado que seja exclusivo
                                    if (itemsChecados.containsKey(idCheck)) {
                                        for (View c: itemsChecados.get(idCheck).values()) {
                                            String cNomeColuna;
                                            boolean cColunaExclusiva;
                                            tagEValor = c.getTag().toString().split("_", 3);
                                            cColunaExclusiva = Boolean.parseBoolean(tagEValor[1]);
                                            cNomeColuna = tagEValor[2];
                                            if (cColunaExclusiva) {
                                                permiteMarcar = false;
                                                buttonView.setChecked(false);
                                                uteis.mostraToast(context, "A coluna <u>" + cNomeColuna + "</u> é exclusiva para " + respostaParent.obterRespostaSemTag() + ", não é possível escolher outra coluna enquanto ela estiver marcada");
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Only an accepted check is recorded. The column id is appended
                                // once to the answer's list in respostasMatriz, and the box is
                                // stored in itemsChecados under its column id, where later checks
                                // iterate over it.
                                if (permiteMarcar) {
                                    if (respostasMatriz.containsKey(idCheck))
                                        respostasCheckadasAnteriormente = respostasMatriz.get(idCheck);
                                    else
                                        respostasCheckadasAnteriormente = new ArrayList<>();

                                    if (!respostasCheckadasAnteriormente.contains(colunaID))
                                        respostasCheckadasAnteriormente.add(colunaID);

                                    respostasMatriz.put(idCheck, respostasCheckadasAnteriormente);

                                    Map<Integer, View> buttonViews = new TreeMap<>();

                                    if (itemsChecados.containsKey(idCheck)) {
                                        buttonViews = itemsChecados.get(idCheck);
                                        buttonViews.put(colunaID, buttonView);
                                        itemsChecados.put(idCheck, buttonViews);
                                    } else {
                                        buttonViews.put(colunaID, buttonView);
                                        itemsChecados.put(idCheck, buttonViews);
                                    }
                                }

                            }else{
                                //Remove o id da resposta do array
                                if(respostasMatriz.containsKey(idCheck)){
                                    respostasCheckadasAnteriormente = respostasMatriz.get(idCheck);
                                    // colunaID is boxed here, so remove deletes that column id
                                    // value rather than an element at an index. Emptying the list
                                    // removes the answer from respostasMatriz altogether.
                                    respostasCheckadasAnteriormente.remove(colunaID);
                                    if(respostasCheckadasAnteriormente.size() == 0)
                                        respostasMatriz.remove(idCheck);
                                    else
                                        respostasMatriz.put(idCheck,respostasCheckadasAnteriormente);
                                }
                                if(itemsChecados.containsKey(idCheck)){
                                    // The box is also dropped from itemsChecados, so it no longer
                                    // counts toward the limit or blocks other columns.
                                    Map<Integer, View> buttonViews = itemsChecados.get(idCheck);
                                    buttonViews.remove(colunaID);
                                    itemsChecados.put(idCheck, buttonViews);
                                }
                            }
                        });

                        // The listener is already attached, so setChecked(true) on a saved answer
                        // runs it, and the restored column passes the same rules as a tap and,
                        // when accepted, enters itemsChecados. The contains test below keeps the
                        // column id from being added twice.
                        if(respostasNovo.containsKey(respostaParent.obterId() + "_" + coluna.getId())){
                            checkBox.setChecked(true);
                            Collection<Integer> respostasCheckadasAnteriormente = new ArrayList<>();
                            if(respostasMatriz.containsKey(respostaParent.obterId()))
                                respostasCheckadasAnteriormente = respostasMatriz.get(respostaParent.obterId());
                            if(!respostasCheckadasAnteriormente.contains(coluna.getId()))
                                respostasCheckadasAnteriormente.add(coluna.getId());
                            respostasMatriz.put(respostaParent.obterId(), respostasCheckadasAnteriormente);
                        }
                        linearLayout.addView(checkBox, lp_linear);

                    }else{
                        //Aqui eh o radio button
                        RadioButton mRadioButton = new RadioButton(context);
                        mRadioButton.setId(respostaParent.obterId());
                        mRadioButton.setTag(coluna.getId());
                        mRadioButton.setGravity(Gravity.CENTER);
                        mRadioButton.setTextAppearance(context, R.style.TemaDiaNoite_AppearanceCheckBox);
                        mRadioButton.setButtonDrawable(R.drawable.radio_custom);
                        // A click forces this button on and replaces the answer's list in
                        // respostasMatriz with just this column. It then walks every cell layout
                        // of the row and unchecks radio buttons that share the answer id but carry
                        // a different column tag. Text fields in the same row are skipped by the
                        // instanceof test.
                        mRadioButton.setOnClickListener(v -> {
                            mRadioButton.setChecked(true);
                            int idSelecionado = mRadioButton.getId();
                            int colunaID = Integer.parseInt(mRadioButton.getTag().toString());
                            Collection<Integer> respostasCheckadasAnteriormente = new ArrayList<>();
                            respostasCheckadasAnteriormente.add(colunaID);
                            respostasMatriz.put(idSelecionado,respostasCheckadasAnteriormente);
                            for (int i = 0; i < row.getChildCount(); i++) {
                                View view = row.getChildAt(i);
                                if(view instanceof LinearLayout){
                                    LinearLayout linearLayoutFilho = (LinearLayout) view;
                                    for (int k = 0; k < linearLayoutFilho.getChildCount(); k++) {
                                        View viewLinearChild = linearLayoutFilho.getChildAt(k);
                                        if(viewLinearChild instanceof RadioButton){
                                            RadioButton radioButton = (RadioButton) viewLinearChild;
                                            if(radioButton.getId() == idSelecionado){
                                                if(Integer.parseInt(radioButton.getTag().toString()) != colunaID)
                                                    radioButton.setChecked(false);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        linearLayout.addView(mRadioButton, lp_linear);
                        // Restoring a saved radio choice uses setChecked, which does not fire the
                        // click listener, so respostasMatriz is written here directly.
                        if(respostasNovo.containsKey(respostaParent.obterId() + "_" + coluna.getId())){
                            mRadioButton.setChecked(true);
                            Collection<Integer> respostasCheckadasAnteriormente = new ArrayList<>();
                            respostasCheckadasAnteriormente.add(coluna.getId());
                            respostasMatriz.put(respostaParent.obterId(),respostasCheckadasAnteriormente);
                        }
                    }
                }
                // parametrosCelula fixes the cell to its header's measured width, so body columns
                // line up with table B.
                row.addView(linearLayout, parametrosCelula);
            }
            return row;
        }

        j = 0;
        // Open matrices get one spinner per column. Cells are as wide as their header cell,
        // without the extra 5 pixels used for closed matrices.
        for (Coluna coluna : colunas){
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setGravity(Gravity.CENTER);
            int headerCellWidth = headerCellsWidth[++j];
            TableRow.LayoutParams params_celula = new TableRow.LayoutParams(headerCellWidth, TableRow.LayoutParams.WRAP_CONTENT);
            // addMenuSuspeso is called on the shared Coluna each time a row is built, before the
            // visible options are read.
            coluna.addMenuSuspeso(0,"Selecione...",0);
            Map<Integer, Coluna.MenuSuspenso> opcoesMenuSuspenso = coluna.getMenuSuspensosVisiveis();
            // The LinkedHashMap copy iterates in the same order as its source map, so keys.get(i)
            // is the option key of spinner item values.get(i). Positions and keys are translated
            // through this pairing.
            Map<Integer, Coluna.MenuSuspenso> opcoesMenuSuspensoNovaCodigo = new LinkedHashMap<>(opcoesMenuSuspenso);
            List<Coluna.MenuSuspenso> values = new ArrayList<Coluna.MenuSuspenso> (opcoesMenuSuspenso.values());
            List<Integer> keys    = new ArrayList<Integer> (opcoesMenuSuspensoNovaCodigo.keySet());

            AdapterSpinner adapterSpinner;

            final Spinner spinner = new Spinner(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.TemaDiaNoite_Spinner));
            spinner.setPopupBackgroundResource(R.color.corFundoSpinner);
            // The tag joins the answer text without tags, the column id and the column text with
            // '#'.
            spinner.setTag(respostaParent.obterRespostaSemTag() + "#" + coluna.getId() + "#" + coluna.getValor());
            spinner.setGravity(Gravity.CENTER);
            adapterSpinner = new AdapterSpinner(values,R.layout.support_simple_spinner_dropdown_item);
            spinner.setAdapter(adapterSpinner);
            // Returning false leaves the touch to the spinner's own handling, so it still opens
            // normally.
            spinner.setOnTouchListener((view, motionEvent) -> {
                return false;
            });
            // Selections are not written to any map here. The chosen item stays in the spinner,
            // which is reachable through viewsMatrizAberta.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The saved value is parsed as an option key and turned into a position with indexOf;
            // for keys [0, 7, 9] and a saved "9" the spinner opens on position 2. Integer.valueOf
            // throws NumberFormatException for a value that is not a number.
            if(respostasNovo.containsKey(respostaParent.obterId() + "_" + coluna.getId())){
                spinner.setSelection(keys.indexOf(Integer.valueOf(respostasNovo.get(respostaParent.obterId() + "_" + coluna.getId()).getRespostaAberta())));
            }
            viewsRepostas.add(spinner);
            linearLayout.addView(spinner, lp_linear);
            row.addView(linearLayout, params_celula);
        }

        // For open matrices the spinner list is always registered for this answer id, even when it
        // is empty. The caller in generateTableC_AndTable_D also registers the EditText list, but
        // only when it is non-empty.
        viewsMatrizAberta.put(respostaParent.obterId(), viewsRepostas);
        return row;
    }

    /**
     * Measures both header rows at their natural size and stretches the shorter one to the taller
     * height. With A at 40 and B at 60 pixels, row A gets height 60; on a tie row B is passed, at
     * that same height.
     */
    public void resizeHeaderHeight(){
        TableRow row_0_A = (TableRow) tableA.getChildAt(0);
        TableRow row_0_B = (TableRow) tableB.getChildAt(0);

        int row_0_A_Height = viewHeight(row_0_A);
        int row_0_B_Height = viewHeight(row_0_B);

        TableRow r = (row_0_A_Height >= row_0_B_Height) ? row_0_B : row_0_A;
        matchLayoutHeight(r, row_0_A_Height <= row_0_B_Height ? row_0_B_Height : row_0_A_Height);
    }

    /**
     * Copies measured widths into headerCellsWidth: slot 0 from the single corner cell and slots 1
     * to n from header cells 0 to n-1. With three columns, columnCount is 4 and the loop fills
     * slots 0 to 3, matching the array size colunas.size() + 1.
     */
    public void getTableRowHeaderCellWidth() {
        int columnsCount_A = ((TableRow) tableA.getChildAt(0)).getChildCount();
        int columnsCount_B = ((TableRow) tableB.getChildAt(0)).getChildCount();
        int columnCount = columnsCount_A + columnsCount_B;
        for (int x = 0; x < columnCount; x++) {
            headerCellsWidth[x] = x == 0 ? viewWidth(((TableRow) tableA.getChildAt(0)).getChildAt(x))
                    : viewWidth(((TableRow) tableB.getChildAt(0)).getChildAt(x - 1));
        }
    }

    /**
     * Makes every answer label row as wide as the widest one, capped at half of the first value
     * returned by uteis.getScreenSize, and gives the corner cell that width so column A stays
     * aligned with column C. It then pairs each C row with its D row and gives both the taller
     * height.
     */
    public void resizeBodyTableRowHeight(){
        int count = tableC.getChildCount();
        int MAX_CELL_WIDTH = 0;
        Uteis uteis = new Uteis();
        // Example: a first value of 1080 gives 540.0, so labels wider than 540 pixels are limited
        // to 540.
        Double metadeLarguraTela = uteis.getScreenSize(context)[0] * 50/100.00;
        int limiteTamanhoCelula = metadeLarguraTela.intValue();

        for (int i = 0; i < count; i++) {
            TableRow tbRow_C = (TableRow) tableC.getChildAt(i);
            int tableRow_HeightC = tbRow_C.getHeight();
            int tableRowA_CellWidth = viewWidth(tbRow_C);
            if (tableRowA_CellWidth > MAX_CELL_WIDTH) {
                MAX_CELL_WIDTH = tableRowA_CellWidth;
            }
        }

        //Limita a largura da celula a metade da largura da tela
        if(MAX_CELL_WIDTH > limiteTamanhoCelula)
            MAX_CELL_WIDTH = limiteTamanhoCelula;

        for (int i = 0; i < count; i++)
            ((TableLayout.LayoutParams) ((TableRow) tableC.getChildAt(i)).getLayoutParams()).width = MAX_CELL_WIDTH;

        for (int i = 0; i < count; i++) {
            final TableRow tableRow_C = (TableRow) tableC.getChildAt(i);
            final TableRow tableRow_D = (TableRow) tableD.getChildAt(i);
            // getHeight returns the laid-out height, which is only known after a layout pass, so
            // the comparison runs in a runnable posted to the row.
            tableRow_C.post(() -> {
                int rowHeightC = tableRow_C.getHeight();
                int rowHeightD = tableRow_D.getHeight();
                if(rowHeightC <= 0)
                    rowHeightC = 0;

                // The larger of the two heights wins, with alturaLinha as a floor. For C 80, D 120
                // and alturaLinha 100 both rows get 120; for C 30 and D 50 both get 100.
                int maxRowHeight = (rowHeightD > rowHeightC) ? rowHeightD : rowHeightC;
                if (maxRowHeight < alturaLinha) maxRowHeight = alturaLinha;
                tableRow_C.setMinimumHeight(maxRowHeight);
                tableRow_D.setMinimumHeight(maxRowHeight);
            });
        }
        View cornerCell = tableRowA.getChildAt(0);
        TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) cornerCell.getLayoutParams();
        layoutParams.width = MAX_CELL_WIDTH;
    }

    /**
     * Sets a height on a header row's children, subtracting each child's vertical margins. A row
     * with one child, such as the corner row, sets that child; otherwise only the first child that
     * is not the tallest is set, and the loop returns.
     */
    private void matchLayoutHeight(TableRow tableRow, int height) {
        int tbRowChildCount = tableRow.getChildCount();
        if (tableRow.getChildCount() == 1) {
            View view = tableRow.getChildAt(0);
            TableRow.LayoutParams params = (TableRow.LayoutParams) view.getLayoutParams();
            params.height = height - (params.bottomMargin + params.topMargin);
            return;
        }
        for (int x = 0; x < tbRowChildCount; x++) {
            View view = tableRow.getChildAt(x);
            TableRow.LayoutParams params = (TableRow.LayoutParams) view.getLayoutParams();
            if (!isTheHeighestLayout(tableRow, x)) {
                params.height = height - (params.bottomMargin + params.topMargin);
                return;
            }
        }
    }

    /**
     * Returns whether the child at layoutPosition is the first child with the strictly greatest
     * measured height. If every child measures 0, no position counts as tallest and the method
     * returns false for all.
     */
    private boolean isTheHeighestLayout(TableRow tableRow, int layoutPosition) {
        int tableRowChildCount = tableRow.getChildCount();
        int heighestViewPosition = -1;
        int viewHeight = 0;
        for (int x = 0; x < tableRowChildCount; x++) {
            View view = tableRow.getChildAt(x);
            int height = viewHeight(view);
            if (viewHeight < height) {
                viewHeight = height;
                heighestViewPosition = x;
            }
        }
        return heighestViewPosition == layoutPosition;
    }

    /**
     * Measures with UNSPECIFIED constraints, so the natural height is known before any layout has
     * run. As a side effect the view's stored measured size is overwritten.
     */
    private int viewHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * The width counterpart of viewHeight. Header widths taken through it are what the body cells
     * are sized from.
     */
    private int viewWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * Caches the text view of one inflated spinner row and is stored as that row's tag.
     */
    private class ViewHolder{
        TextView txtSetorSpinner;
    }
    /**
     * Shows each option's getTexto in the adapter_sppiner layout, both in the closed spinner and
     * in its popup. The layout id given to the constructor only reaches the ArrayAdapter base,
     * since getView inflates its own layout.
     */
    public class AdapterSpinner extends ArrayAdapter<Coluna.MenuSuspenso> {
        private List<Coluna.MenuSuspenso> opcaoMenu;
        private ViewHolder viewHolder;

        public AdapterSpinner(List<Coluna.MenuSuspenso> lista_opcoes_menuSuspenso, int simple_spinner_dropdown_item) {
            super(context, simple_spinner_dropdown_item, lista_opcoes_menuSuspenso);
            this.opcaoMenu = lista_opcoes_menuSuspenso;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Popup rows reuse getView, so they look the same as the selected item.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Coluna.MenuSuspenso opcaoMenuSuspenso = opcaoMenu.get(position);
            // A new row view is inflated and given a holder only when there is nothing to recycle;
            // a recycled view brings its holder in its tag.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adapter_sppiner, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.txtSetorSpinner = convertView.findViewById(R.id.txtSetorSpinner);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtSetorSpinner.setText(opcaoMenuSuspenso.getTexto());
            return convertView;
        }
    }
    public class MyHorizontalScrollView extends HorizontalScrollView {

        public MyHorizontalScrollView(Context context) {
            super(context);
        }

        /**
         * B's offset is copied to D, and any other tag, meaning D's, is copied to B. View.scrollTo
         * reports a scroll change only when the position actually changes, so the mirrored call
         * settles instead of bouncing back and forth.
         */
        @Override
        protected void onScrollChanged(int scrollX, int scrollY, int oldl,
                                       int oldt) {
            String horizontalScrollViewTag = (String) getTag();
            if (horizontalScrollViewTag
                    .equalsIgnoreCase("horizontal scroll view b")) {
                horizontalScrollViewD.scrollTo(scrollX, 0);
            } else {
                horizontalScrollViewB.scrollTo(scrollX, 0);
            }
        }
    }
    public class MyScrollView extends ScrollView {

        public MyScrollView(Context context) {
            super(context);
        }

        /**
         * The same pairing applies to vertical offsets: C drives D and D drives C, which keeps
         * each answer label beside its row of cells.
         */
        @Override
        protected void onScrollChanged(int scrollX, int scrollY, int oldl,
                                       int oldt) {
            String scrollViewTag = (String) getTag();
            if (scrollViewTag.equalsIgnoreCase("scroll view c")) {
                scrollViewD.scrollTo(0, scrollY);
            } else {
                scrollViewC.scrollTo(0, scrollY);
            }
        }
    }
}
