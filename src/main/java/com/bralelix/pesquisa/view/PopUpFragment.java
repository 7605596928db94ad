/*
 * Non-cancelable dialog that lists the visible sectors of the Pesquisa in its arguments as radio
 * buttons; picking one sets it as the current sector, starts NovaPesquisaView with the same
 * extras, finishes the host activity and closes. newInstance supplies the arguments Bundle, whose
 * "pesquisa" entry onCreateView reads to build the title and the options.
 */
package com.bralelix.pesquisa.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Pesquisa;
import com.bralelix.pesquisa.model.Pesquisa.Setor;

import java.util.Map;

public class PopUpFragment extends DialogFragment
{
    private TextView txtSetor;
    private RadioGroup grupo;
    private Button fecharButton;
    private Bundle extras;
    private Pesquisa pesquisa;
    private Map<Integer, Setor> setores; // pegar somente os setores visiveis em pesquisa

    public PopUpFragment() {
    }

    /**
     * The Bundle must contain "pesquisa"; onCreateView casts it without a check.
     */
    public static PopUpFragment newInstance(Bundle extras){
        // Construtor requer um arguments (Bundle.set) na mesma activity
        PopUpFragment fragment = new PopUpFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_pop_up_fragment, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Back presses and outside taps do not close it; only the close button or a choice does.
        setCancelable(false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final Context contexto = getActivity().getBaseContext();
        // 45 dp converted to pixels with rounding, e.g. density 2.0 gives 90 px; used for the
        // title and for each option.
        int alturaMinima = (int)(45* contexto.getResources().getDisplayMetrics().density + 0.5f);

        Bundle extras = getArguments();
        pesquisa = (Pesquisa)extras.getSerializable("pesquisa");
        this.extras = extras;
        // Only visible sectors are listed; the same map is used to find the chosen sector by id.
        this.setores = pesquisa.getSetoresVisiveis();

        grupo = view.findViewById(R.id.radioPopUp2f);
        grupo.setOnCheckedChangeListener(radioHandler);
        grupo.setVerticalGravity(Gravity.CENTER_VERTICAL);

        txtSetor = view.findViewById(R.id.txtSetorPop2);
        txtSetor.setText(pesquisa.getTitulo()+" - Regiões");
        txtSetor.setMinimumHeight(alturaMinima); //altura por densidade

        fecharButton = view.findViewById(R.id.btnFechar2f);
        fecharButton.setOnClickListener(fecharButtonHandler);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One button per sector, in the map's iteration order; each button's id is set to the
        // sector id.
        for(Setor setor : setores.values()) {
            RadioButton novo = new RadioButton(getActivity());
            novo.setButtonDrawable(R.drawable.radio_custom);//setar seu proprio drawable
            novo.setPaddingRelative(20, 0 , 0, 0);// left, top, right, bottom
            novo.setId(setor.getId());
            novo.setText(setor.getNome());
            novo.setTextAppearance(getActivity(), R.style.TemaDiaNoite_AppearanceCheckBox);
            novo.setMinimumHeight(alturaMinima);
            grupo.addView(novo, params);
        }

        return view;
    }

    private View.OnClickListener fecharButtonHandler = v -> dismiss();

    private RadioGroup.OnCheckedChangeListener radioHandler = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Walks every option: the checked one gets the highlight colour and drives navigation,
            // the others go transparent.
            for (int i=0; i<radioGroup.getChildCount(); i++) {
                RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
                if(btn.getId()==checkedId) {
                    btn.setChecked(true);
                    btn.setBackgroundColor(getResources().getColor(R.color.objMarcado));
                    // Looked up by the button id, which equals setor.getId(); the map must be
                    // keyed the same way or setor is null.
                    Setor setor = setores.get(checkedId);

                    // The sector is set on pesquisa before the extras are put on the intent for
                    // NovaPesquisaView.
                    pesquisa.setSetorAtual(setor);

                    Intent i2 = new Intent(getActivity(), NovaPesquisaView.class);
                    i2.putExtras(extras);

                    // Started for a result from the host activity, which is then finished, and the
                    // dialog closes.
                    getActivity().startActivityForResult(i2, 0);
                    getActivity().finish();

                    dismiss();
                }
                else btn.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };
}
