/*
 * Non-cancelable dialog listing the recommendations stored in the Pesquisa passed in its
 * arguments, grouped by question. For each question id in getRecomendacoes it looks up the
 * question in obterPerguntasPorOrdem, adds a shaded heading, then one plain and one bold line per
 * entry, with spacers between entries and between questions. Only the close button dismisses it.
 */
package com.bralelix.pesquisa.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Pergunta;
import com.bralelix.pesquisa.model.Pesquisa;

import java.util.Map;

import static android.graphics.Typeface.BOLD;

public class PopUpRecomendacaoView extends DialogFragment
{
    private LinearLayout linear;
    private Button fecharButton;
    private Bundle extras;
    private Pesquisa pesquisa;

    public PopUpRecomendacaoView() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Caso o bundle esteja vazio, adicione um valor falso para evitar o estado nulo
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    /**
     * The Bundle must hold "pesquisa"; onCreateView casts it without a check.
     */
    public static PopUpRecomendacaoView newInstance(Bundle extras){
        // Construtor requer um arguments (Bundle.set) na mesma activity
        PopUpRecomendacaoView fragment = new PopUpRecomendacaoView();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_up_recomendacao, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setCancelable(false);

        Bundle extras = getArguments();
        pesquisa = (Pesquisa)extras.getSerializable("pesquisa");
        this.extras = extras;
        // Questions keyed by id; every key in getRecomendacoes must be present here, or pergunta
        // is null when the heading is built.
        Map<Integer, Pergunta> perguntas = pesquisa.obterPerguntasPorOrdem();

        linear = view.findViewById(R.id.linearRecomendacao);
        fecharButton = view.findViewById(R.id.btnFecharRecomendacao);
        fecharButton.setOnClickListener(fecharButtonHandler);

        Map<Integer,Map<Integer,String>> recomendacoes = pesquisa.getRecomendacoes();
        // Views are added in the key order of getRecomendacoes, so that map's ordering sets the
        // display order.
        for(Integer idPergunta : recomendacoes.keySet()) {
            Pergunta pergunta = perguntas.get(idPergunta);
            Map<Integer, String> respostas = recomendacoes.get(idPergunta);
            // Imprimir pergunta
            TextView txtPergunta = new TextView(getActivity());
            txtPergunta.setText(pergunta.getPergunta());
            txtPergunta.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
            txtPergunta.setBackgroundColor(getResources().getColor(R.color.corFundoTabela)); //definir no tema dia e noite
            txtPergunta.setPadding(20, 10, 10, 10);
            linear.addView(txtPergunta);

            for(Integer chaveCheckId : respostas.keySet()) {
                // Each entry is split on ';': the first part is shown plain, the second bold, e.g.
                // "A;B" gives "A" then "B"; an entry with no ';', or ending in one such as "A;",
                // has no second part and palavras[1] throws.
                String[] palavras = respostas.get(chaveCheckId).split(";");

                TextView txtChave = new TextView(getActivity());
                txtChave.setText(palavras[0]);
                txtChave.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
                txtChave.setPadding(20, 0, 0, 0);
                linear.addView(txtChave);

                TextView txtValor = new TextView(getActivity());
                txtValor.setText(palavras[1]);
                txtValor.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
                txtValor.setTypeface(null, BOLD);
                txtValor.setPadding(20, 0, 0, 0);
                linear.addView(txtValor);

                TextView txtEspaco1 = new TextView(getActivity());
                txtEspaco1.setText("");
                // Spacer heights are in pixels: 15 after each entry, 10 after each question.
                txtEspaco1.setHeight(15);
                linear.addView(txtEspaco1);
            }

            TextView txtEspaco2 = new TextView(getActivity());
            txtEspaco2.setText("");
            txtEspaco2.setHeight(10);
            linear.addView(txtEspaco2);
        }

        return view;
    }

    /**
     * The only way to close the dialog, since it is not cancelable.
     */
    private View.OnClickListener fecharButtonHandler = v -> dismiss();
}
