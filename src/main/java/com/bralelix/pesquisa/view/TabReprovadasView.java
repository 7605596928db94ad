/*
 * Lists the current user's rejected collections and those approved with restrictions, each group
 * under a heading with its count, and marks each unread entry as read while drawing it.
 * onCreateView stores the container, the activity and the survey in fields. It then splits the
 * entries returned by getReprovacoes by status and calls montaTela once for each non-empty group.
 * montaTela relies on those fields, so they must be set before it runs.
 */
package com.bralelix.pesquisa.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Reprovacao;
import com.bralelix.pesquisa.model.Usuario;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Exibe as coletas que foram reprovadas ou aprovadas com restrição para o entrevistador.
 */
public class TabReprovadasView extends Fragment {

    private LinearLayout linear;
    private Activity context;
    private Pesquisa pesquisa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_reprovadas_view, container, false);

        Bundle bundle = this.getArguments();
        this.pesquisa = (Pesquisa) bundle.getSerializable("pesquisa");
        Usuario usuario = (Usuario) bundle.getSerializable("usuario");

        this.context = this.getActivity();

        this.linear = rootView.findViewById(R.id.linearTabReprovadasView);
        linear.removeAllViews();


        // The arguments bundle must be set and must carry "pesquisa" and "usuario". It is read
        // without a null check.
        LinkedHashMap<String,Reprovacao> reprovacoes
                = this.pesquisa.getReprovacoes(this.context, usuario);

        //Status 0 = reprovada; demais = aprovada com restrições.
        Map<String,Reprovacao> reprovadas = new TreeMap<>();
        Map<String,Reprovacao> aprovadasComRestricoes = new TreeMap<>();
        for (String key : reprovacoes.keySet() ) {
            Reprovacao reprovacao = reprovacoes.get(key);
            if (reprovacao.getStatus() == 0) {
                reprovadas.put(key,reprovacao);
            } else {
                aprovadasComRestricoes.put(key,reprovacao);
            }
        }

        // Rejected entries come first. An empty group adds nothing, so with no entries at all the
        // container stays blank.
        if (reprovadas.size() > 0) {
            this.montaTela(reprovadas,true);
        }

        if (aprovadasComRestricoes.size() > 0) {
            this.montaTela(aprovadasComRestricoes,false);
        }

        return rootView;
    }

    /**
     * Appends a heading with the group's size and a 50-pixel spacer, then one vertical block per
     * entry with its collection date and reason, and finally a closing spacer.
     */
    private void montaTela(Map<String,Reprovacao> reprovacoes, boolean reprovadas) {
        int qtdeReprovacoes = reprovacoes.size();

        TextView textViewTitulo = new TextView(this.context);
        if (reprovadas) {
            textViewTitulo.setText(Html.fromHtml("<b><u>Coletas reprovadas: " + qtdeReprovacoes + "</u></b>"));
        } else {
            textViewTitulo.setText(Html.fromHtml("<b><u>Aprovadas com Restrições: " + qtdeReprovacoes + "</u></b>"));
        }

        textViewTitulo.setTextAppearance(this.getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
        textViewTitulo.setPadding(40, 10, 10, 10);
        this.linear.addView(textViewTitulo);

        //padding-top.
        View viewTop = new View(this.context);
        viewTop.setMinimumHeight(50);
        this.linear.addView(viewTop);

        int contador = 1;

        //Para cada coleta...
        for (Reprovacao reprovacao : reprovacoes.values()) {

            //LinearLayout para cada reprovacao/coleta.
            LinearLayout linearCorpo = new LinearLayout(this.context);
            linearCorpo.setOrientation(LinearLayout.VERTICAL);
            // contador starts at 1, so the second, fourth and later even-numbered entries get the
            // shaded background.
            if (contador % 2 == 0) linearCorpo.setBackgroundColor(this.getResources().getColor(R.color.corFundoSpinner));

            //Data da coleta.
            TextView textViewData = new TextView(this.context);
            textViewData.setText("Dt. da Coleta: " + new SimpleDateFormat("dd/MM/yyyy").format(reprovacao.getData()));
            textViewData.setTextAppearance(this.getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
            textViewData.setPadding(40, 10, 10, 10);
            linearCorpo.addView(textViewData);

            //Motivo da reprovação.
            String linesep = System.getProperty("line.separator");
            // Each carriage return in the reason becomes the system line separator, so the
            // reason's line breaks show in the TextView.
            String motivo = reprovacao.getMotivo().replace("\r",linesep);
            TextView textViewMotivo = new TextView(this.context);
            textViewMotivo.setText("Motivo: " + motivo);
            textViewMotivo.setTextAppearance(this.getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
            textViewMotivo.setPadding(40, 10, 10, 10);
            linearCorpo.addView(textViewMotivo);

            this.linear.addView(linearCorpo);
            contador++;

            // The call is made only for entries whose lida is 0. It happens while the view is
            // being built, before the user has necessarily looked at the entry.
            if (reprovacao.getLida() == 0) {
                //Marca reprovação como lida.
                this.pesquisa.atualizarReprovacaoComoLida(this.getContext(), reprovacao);
            }

        }

        //padding-bottom.
        View viewBottom = new View(this.getActivity());
        viewBottom.setMinimumHeight(50);
        this.linear.addView(viewBottom);

    }
}
