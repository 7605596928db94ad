/*
 * Binds the census-sector map screen: a FrameLayout root holding a close button, a new-collection
 * button and a FragmentContainerView with ID map. inflate passes the root to bind, which requires
 * all three children and throws, naming the first one missing.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityMapSetorCensitarioViewBinding implements ViewBinding {
    public final Button btnFecharMapa;
    public final Button btnNovaColetaMapa;
    /**
     * This is the container view itself; the binding holds no reference to any fragment placed in
     * it.
     */
    public final FragmentContainerView map;
    private final FrameLayout rootView;

    private ActivityMapSetorCensitarioViewBinding(FrameLayout rootView, Button btnFecharMapa, Button btnNovaColetaMapa, FragmentContainerView map) {
        this.rootView = rootView;
        this.btnFecharMapa = btnFecharMapa;
        this.btnNovaColetaMapa = btnNovaColetaMapa;
        this.map = map;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMapSetorCensitarioViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMapSetorCensitarioViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false, so the attachToParent flag alone decides whether the
        // root is added to parent.
        View root = inflater.inflate(R.layout.activity_map_setor_censitario_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMapSetorCensitarioViewBinding bind(View rootView) {
        // Starts at the first ID and is overwritten inline before each later lookup, so after a
        // null result it names the missing view.
        int id = R.id.btnFecharMapa;
        Button btnFecharMapa = (Button) ViewBindings.findChildViewById(rootView, R.id.btnFecharMapa);
        if (btnFecharMapa != null) {
            Button btnNovaColetaMapa = (Button) ViewBindings.findChildViewById(rootView, (id = R.id.btnNovaColetaMapa));
            if (btnNovaColetaMapa != null) {
                FragmentContainerView map = (FragmentContainerView) ViewBindings.findChildViewById(rootView, (id = R.id.map));
                if (map != null) {
                    // The root is cast to FrameLayout only once all three children are found.
                    return new ActivityMapSetorCensitarioViewBinding((FrameLayout) rootView, btnFecharMapa, btnNovaColetaMapa, map);
                }
            }
        }
        // For example, with both buttons present but no map container, id is R.id.map and its
        // resource name completes the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
