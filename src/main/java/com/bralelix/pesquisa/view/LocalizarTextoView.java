/*
 * A dialog fragment that searches the hosting activity's layout for text the user types. Each
 * button press walks the view tree under the activity's content root, collecting matching
 * TextViews and recording scroll containers met on the way. It then paints one match green and
 * scrolls the recorded containers toward it. The contView counter carries across presses to pick
 * which match comes next, and it is reset when the dialog is dismissed. The "tipoPergunta"
 * argument decides which scroll container classes get recorded.
 */
package com.bralelix.pesquisa.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.model.Uteis;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class LocalizarTextoView extends DialogFragment {

    private EditText txtLocalizarTexto;
    private Button localizarButton;
    private TextView txtQtdeTexto;
    private Activity activity;
    /**
     * Set in onAttach from the host activity, and left null if the host does not implement
     * OnInputListener.
     */
    private OnInputListener mOnInputListener;
    private Uteis uteis;
    private String tipoPergunta;
    /**
     * Index of the match to highlight on the next press. It wraps to 0 at the match count, so with
     * 3 matches successive presses show indices 0, 1, 2, 0.
     */
    private int contView = 0;
    /**
     * Both containers stay null until getAllViews meets a matching container, and an axis whose
     * container is null is not scrolled. They are not cleared between searches.
     */
    private ScrollView scrollV = null;
    private HorizontalScrollView scrollH = null;

    public LocalizarTextoView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("MissingInflatedId")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        activity = getActivity();
        uteis = new Uteis();
        // Requires arguments holding a non-null "tipoPergunta", as supplied through newInstance,
        // because getAllViews calls equals on it.
        tipoPergunta = getArguments().getString("tipoPergunta");
        View view = inflater.inflate(R.layout.activity_localizar_texto_view, container, false);
        // The no-title feature has to be requested before the dialog's content is installed, so it
        // is done here instead of in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        txtLocalizarTexto = view.findViewById(R.id.txtLocalizarTexto);
        localizarButton = view.findViewById(R.id.btnLocalizarTexto);
        txtQtdeTexto = view.findViewById(R.id.txtQtdeTexto);
        localizarButton.setOnClickListener(localizarButtonHandler);
        txtLocalizarTexto.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return view;
    }

    // Each click highlights the next match and scrolls to it, wrapping around at the end
    private View.OnClickListener localizarButtonHandler = v -> {
        try {
            String textoBusca = txtLocalizarTexto.getText().toString().trim();
            if (!textoBusca.isEmpty()) {
                // The search starts at the first child of android.R.id.content, which is the root
                // of the activity's own layout. That child must be a ViewGroup for the cast to
                // succeed.
                List<TextView> listaTextView = getAllViews((ViewGroup) ((ViewGroup) activity
                        .findViewById(android.R.id.content)).getChildAt(0), textoBusca);
                txtQtdeTexto.setText(listaTextView.size() + " encontrado(s)");

                int quantidadeTexto;
                if ((quantidadeTexto = listaTextView.size()) > 0) {
                    int[] localizacaoTexto = new int[2];
                    int x;
                    int y;
                    // A stale index is also reset here when fewer matches are found than on the
                    // previous press.
                    if (contView >= quantidadeTexto) {
                        contView = 0;
                    }
                    TextView view = listaTextView.get(contView);
                    view.setBackgroundColor(Color.parseColor("#04872e"));
                    view.getLocationOnScreen(localizacaoTexto);
                    x = localizacaoTexto[0];
                    y = localizacaoTexto[1];

                    // The index is advanced before scrolling, so the next press moves on to the
                    // following match.
                    contView++;

                    // Screen coordinates already include the current scroll, so each container
                    // scrolls by the match's distance from its own position on screen.
                    if (scrollH != null) {
                        scrollH.getLocationOnScreen(localizacaoTexto);
                        scrollH.scrollBy(x - localizacaoTexto[0], 0);
                    }
                    if (scrollV != null) {
                        scrollV.getLocationOnScreen(localizacaoTexto);
                        scrollV.scrollBy(0, y - localizacaoTexto[1]);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the search or scroll, such as a failed cast, is shown to the user
            // as a toast.
            uteis.mostraToast(activity, e.getMessage());
        }
    };

    public static LocalizarTextoView newInstance(Bundle bundle) {
        LocalizarTextoView fragment = new LocalizarTextoView();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host activity does not implement OnInputListener, the cast failure is only
            // logged.
            mOnInputListener = (OnInputListener) getActivity();
        } catch (ClassCastException e) {
            Log.e("LocalizarTextoView", "onAttach: ClassCastException: " + e.getMessage());
        }

    }

    @Override
    public void onStart() {
        // The window layout is set before super.onStart, giving a full-width dialog whose height
        // fits its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onStart();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resetting the counter makes the next search start again from the first match.
        contView = 0;
    }

    // Collects TextViews whose text contains the search text, ignoring accents and case;
    // also remembers the scroll containers met along the way
    private List<TextView> getAllViews(View view, String textoBusca) {

        // This branch handles leaves, meaning non-groups or groups without children. Only TextView
        // leaves can match.
        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() == 0) {
            List<TextView> viewArrayList = new ArrayList<>();
            if (view instanceof TextView) {
                String textoTemp = ((TextView) view).getText().toString();
                // NFD splits accented letters into a base letter plus combining marks, and
                // removing non-ASCII then drops those marks. For example, "Ação" becomes "Acao",
                // which matches "acao" after lowercasing.
                textoBusca = Normalizer.normalize(textoBusca, Normalizer.Form.NFD);
                textoBusca = textoBusca.replaceAll("[^\\p{ASCII}]", "");
                textoTemp = Normalizer.normalize(textoTemp, Normalizer.Form.NFD);
                textoTemp = textoTemp.replaceAll("[^\\p{ASCII}]", "");
                if (textoTemp.toLowerCase().contains(textoBusca.toLowerCase())) {
                    viewArrayList.add(((TextView) view));
                }
            }
            return viewArrayList;
        }
        List<TextView> result = new ArrayList<>();
        // For "maf" only the MatrizView subclasses are recorded. Otherwise any
        // HorizontalScrollView or ScrollView is recorded. A container found later in the
        // depth-first walk overwrites an earlier one.
        if (!tipoPergunta.equals("maf")) {
            if (view instanceof HorizontalScrollView) {
                scrollH = (HorizontalScrollView) view;
            } else if (view instanceof ScrollView) {
                scrollV = (ScrollView) view;
            }
        } else {
            if (view instanceof MatrizView.MyHorizontalScrollView) {
                scrollH = (HorizontalScrollView) view;
            } else if (view instanceof MatrizView.MyScrollView) {
                scrollV = (ScrollView) view;
            }
        }
        ViewGroup viewGroup = (ViewGroup) view;
        // Children are visited in order, so the list follows layout order, and that order drives
        // contView.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            result.addAll(getAllViews(viewGroup.getChildAt(i), textoBusca));
        }

        return result;
    }

    /**
     * This is the contract the host activity can implement; onAttach casts the host to it.
     */
    public interface OnInputListener {
        void sendInputLocalizartexto(List<View> listaLabel);
    }
}
