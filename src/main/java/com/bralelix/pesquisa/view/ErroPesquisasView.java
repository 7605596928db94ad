/*
 * Shows a dialog that cannot be cancelled and lists up to two messages taken from its arguments,
 * an "online" one and an "offline" one. onCreateView reads each message only when its flag key is
 * present. For each message it adds a "Pesquisa" header row and an HTML-rendered message row to a
 * linear container. A 10-pixel spacer goes between the two groups when both are shown, and the
 * close button is the only way to dismiss the dialog.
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

public class ErroPesquisasView extends DialogFragment {

    private Bundle extras;
    private Button fecharButton;
    private LinearLayout linear;

    public static ErroPesquisasView newInstance(Bundle bundle) {
        ErroPesquisasView f = new ErroPesquisasView();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.erro_pesquisas, container, false);

        //remove o título do dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches are ignored, so the messages stay until the close
        // button is pressed.
        setCancelable(false);

        //recebe as mensagens de erro
        extras = getArguments();
        String msgErro = "";
        boolean mostraErroOnline = false;
        // Only the presence of the flag key counts; its value is never read.
        if (extras.containsKey("mostraErroOnline")) {
            mostraErroOnline = true;
            msgErro = extras.getString("msgErroOnline");
        }

        boolean mostraErroOffline = false;
        String msgErroOffline = "";
        if (extras.containsKey("mostraErroOffline")) {
            mostraErroOffline = true;
            msgErroOffline = extras.getString("msgErroOffline");
        }

        linear = rootView.findViewById(R.id.linearErros);


        fecharButton = rootView.findViewById(R.id.btnFecharErros);
        //adiciona o click do fechar
        fecharButton.setOnClickListener(fecharButtonHandler);

        // Header row: it uses the table-row text appearance and the table background colour, with
        // 20 px left padding and 10 px on the other sides.
        if (mostraErroOnline) {
            TextView textView = new TextView(getActivity());
            textView.setText("Pesquisa");
            textView.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
            textView.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
            textView.setPadding(20, 10, 10, 10);
            linear.addView(textView);

            TextView textView2 = new TextView(getActivity());
            // The message is parsed as HTML, so any markup in it is rendered instead of shown as
            // text.
            textView2.setText(Html.fromHtml(msgErro));
            textView2.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
            textView2.setPadding(20, 10, 10, 10);
            linear.addView(textView2);
        }

        if (mostraErroOffline) {

            // The empty 10-pixel-high TextView separates the two groups only when both messages
            // are shown.
            if (mostraErroOnline) {
                TextView vazio = new TextView(getActivity());
                vazio.setText("");
                vazio.setHeight(10);
                linear.addView(vazio);
            }


            // Same header and message pair as the online block, filled from "msgErroOffline".
            TextView textView = new TextView(getActivity());
            textView.setText("Pesquisa");
            textView.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextViewOnTableRow);
            textView.setBackgroundColor(getResources().getColor(R.color.corFundoTabela));
            textView.setPadding(20, 10, 10, 10);
            linear.addView(textView);

            TextView textView2 = new TextView(getActivity());
            textView2.setText(Html.fromHtml(msgErroOffline));
            textView2.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceTextView);
            textView2.setPadding(20, 10, 10, 10);
            linear.addView(textView2);

        }


        return rootView;
    }

    //ouvinte do botão fechar, ao clicar apenas fecha o popup
    private View.OnClickListener fecharButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }

    };

}
