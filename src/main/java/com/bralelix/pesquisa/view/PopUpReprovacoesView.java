/*
 * Shows a non-cancelable dialog that lists the rejections passed in its arguments, in two groups:
 * status 0 as rejected and any other status as approved with restrictions. onCreateView reads the
 * "pesquisa" and "reprovacoes" arguments, splits the entries, and calls montaTela once per
 * non-empty group. montaTela builds every view in code and marks each item as read. The close
 * button removes "reprovacoes" from the arguments and dismisses the dialog.
 */
package com.bralelix.pesquisa.view;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Reprovacao;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class PopUpReprovacoesView extends DialogFragment {
	
	private Bundle extras;
	private Pesquisa pesquisa;
	private Button fecharButton;
	private LinearLayout linear;
	private LinearLayout linearReprovadas;

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The marker boolean is added only when the superclass stored nothing, so the saved bundle
	    // is never left empty.
	    if (outState.isEmpty()) {
	        outState.putBoolean("bug:fix", true);
	    }
	}
	
	public static PopUpReprovacoesView newInstance(Bundle args){
		PopUpReprovacoesView frag = new PopUpReprovacoesView();
		frag.setArguments(args);
		return frag;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.pop_up_reprovacoes, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		// Arguments come from newInstance and must hold a Serializable Pesquisa under "pesquisa"
		// and a LinkedHashMap under "reprovacoes".
		this.extras = this.getArguments();
		this.pesquisa = (Pesquisa)this.extras.getSerializable("pesquisa");
		this.linear = v.findViewById(R.id.linearReprovacao);
		this.fecharButton = v.findViewById(R.id.btnFecharReprovacao);
		this.fecharButton.setOnClickListener(fecharButtonHandler);

		LinkedHashMap<String, Reprovacao> listaReprovacoes = (LinkedHashMap<String, Reprovacao>)this.extras.getSerializable("reprovacoes");
		// Both groups are TreeMaps, so rows follow the natural String order of the keys, not the
		// incoming insertion order. For example, key "10" is listed before "9".
		Map<String, Reprovacao> listaReprovacoesArmazenada = new TreeMap<String, Reprovacao>();
		Map<String, Reprovacao> listaRestricoesArmazenada = new TreeMap<String, Reprovacao>();

		for (String iReprovacao: listaReprovacoes.keySet()) {
			Reprovacao oReprovacao = listaReprovacoes.get(iReprovacao);
			if (oReprovacao.getStatus() == 0) {
				listaReprovacoesArmazenada.put(iReprovacao, oReprovacao);
			} else {
				listaRestricoesArmazenada.put(iReprovacao, oReprovacao);
			}
		}
		// Rejected items are drawn before restricted ones, and an empty group adds no header.
		if (listaReprovacoesArmazenada.size() > 0) {
			montaTela(listaReprovacoesArmazenada, true);
		}
		if (listaRestricoesArmazenada.size() > 0) {
			montaTela(listaRestricoesArmazenada, false);
		}
		return v;
	}

	/**
	 * Appends a bold, underlined header with the group count, a spacer, one row per entry with
	 * date and reason, and a trailing spacer, all to linear.
	 */
	private void montaTela(Map<String, Reprovacao> listaReprovacoes, boolean reprovadas) {

		int totalReprovacao = listaReprovacoes.size();

		TextView textViewReprovado = new TextView(getActivity());
		if (reprovadas) {
			textViewReprovado.setText(Html.fromHtml("<b><u>Coletas reprovadas: " + totalReprovacao + "</u></b>"));
		} else {
			textViewReprovado.setText(Html.fromHtml("<b><u>Aprovadas com Restrições: " + totalReprovacao + "</u></b>"));
		}
		textViewReprovado.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnListView);
		textViewReprovado.setPadding(20, 10, 10, 10);
		linear.addView(textViewReprovado);

		View viewReprovado = new View(getActivity());
		viewReprovado.setMinimumHeight(50);
		linear.addView(viewReprovado);

		// The counter starts at 1, so the 1st, 3rd and later odd rows keep the default background
		// and the 2nd, 4th and other even rows get corFundoSpinner.
		int i =1;
		for (Reprovacao reprovacao:listaReprovacoes.values()) {
			linearReprovadas = new LinearLayout(getActivity());
			linearReprovadas.setOrientation(LinearLayout.VERTICAL);
			if(i%2==0)
				linearReprovadas.setBackgroundColor(getResources().getColor(R.color.corFundoSpinner));
			TextView textView = new TextView(getActivity());
			String dataColeta = new SimpleDateFormat("dd/MM/yyyy").format(reprovacao.getData());
			textView.setText("Dt. da Coleta: "+dataColeta);
			textView.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnListView);
			textView.setPadding(20, 10, 10, 10);
			linearReprovadas.addView(textView);

			// Carriage returns become the platform line separator so the TextView breaks lines.
			// For example, "a\rb" shows as two lines.
			String motivo = reprovacao.getMotivo().replace("\r", System.getProperty("line.separator"));
			TextView textViewMotivo = new TextView(getActivity());
			textViewMotivo.setText("Motivo: "+ motivo);
			textViewMotivo.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnListView);
			textViewMotivo.setPadding(20, 10, 10, 10);
			linearReprovadas.addView(textViewMotivo);

			linear.addView(linearReprovadas);
			i++;
			// Each entry is marked read as soon as its row is built, before the user closes the
			// dialog.
			this.pesquisa.atualizarReprovacaoComoLida(this.getContext(), reprovacao);
		}

		View viewAceitoComRestricao = new View(getActivity());
		viewAceitoComRestricao.setMinimumHeight(50);
		linear.addView(viewAceitoComRestricao);
	}

	private View.OnClickListener fecharButtonHandler = new View.OnClickListener(){
		
		public void onClick(View v){
			// extras is the same Bundle that getArguments returned, so this removes the entry from
			// the fragment's own arguments.
			extras.remove("reprovacoes");
			PopUpReprovacoesView.this.dismiss();
		}
	};
}
