/*
 * Binds the full-image screen layout, whose only element is its LinearLayout root. inflate hands
 * the inflated root to bind, which wraps it without looking up any children.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.bralelix.pesquisa.R;

public final class ActivityImagemFullViewBinding implements ViewBinding {
    /**
     * The same object as the root view, not a child found by ID.
     */
    public final LinearLayout linearImagem;
    private final LinearLayout rootView;

    private ActivityImagemFullViewBinding(LinearLayout rootView, LinearLayout linearImagem) {
        this.rootView = rootView;
        this.linearImagem = linearImagem;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityImagemFullViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityImagemFullViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_imagem_full_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityImagemFullViewBinding bind(View rootView) {
        // Nothing is looked up here, so the only failure checked is a null root, reported as a
        // NullPointerException with the message rootView.
        if (rootView != null) {
            LinearLayout linearLayout = (LinearLayout) rootView;
            return new ActivityImagemFullViewBinding(linearLayout, linearLayout);
        }
        throw new NullPointerException("rootView");
    }
}
