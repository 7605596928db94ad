/*
 * Binds the text-search layout. inflate produces the LinearLayout root, and bind finds the search
 * button, the text field and the count label under it, failing with the name of the first one
 * missing.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityLocalizarTextoViewBinding implements ViewBinding {
    public final Button btnLocalizarTexto;
    private final LinearLayout rootView;
    public final EditText txtLocalizarTexto;
    public final TextView txtQtdeTexto;

    private ActivityLocalizarTextoViewBinding(LinearLayout rootView, Button btnLocalizarTexto, EditText txtLocalizarTexto, TextView txtQtdeTexto) {
        this.rootView = rootView;
        this.btnLocalizarTexto = btnLocalizarTexto;
        this.txtLocalizarTexto = txtLocalizarTexto;
        this.txtQtdeTexto = txtQtdeTexto;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityLocalizarTextoViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLocalizarTextoViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached and adds the root by hand only when asked, so the same bind path
        // serves both cases.
        View root = inflater.inflate(R.layout.activity_localizar_texto_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLocalizarTextoViewBinding bind(View rootView) {
        // Starts with the first ID. Each later lookup assigns id inline, so it names whichever
        // view was being sought when a lookup came back null.
        int id = R.id.btnLocalizarTexto;
        Button btnLocalizarTexto = (Button) ViewBindings.findChildViewById(rootView, R.id.btnLocalizarTexto);
        if (btnLocalizarTexto != null) {
            EditText txtLocalizarTexto = (EditText) ViewBindings.findChildViewById(rootView, (id = R.id.txtLocalizarTexto));
            if (txtLocalizarTexto != null) {
                TextView txtQtdeTexto = (TextView) ViewBindings.findChildViewById(rootView, (id = R.id.txtQtdeTexto));
                if (txtQtdeTexto != null) {
                    // The root is cast to LinearLayout only after all three children are found.
                    return new ActivityLocalizarTextoViewBinding((LinearLayout) rootView, btnLocalizarTexto, txtLocalizarTexto, txtQtdeTexto);
                }
            }
        }
        // For example, if txtQtdeTexto is absent, the first two checks pass, id is
        // R.id.txtQtdeTexto, and the message ends with that resource's full package:id/name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
