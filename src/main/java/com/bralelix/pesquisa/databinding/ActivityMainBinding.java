/*
 * Binds the main screen layout, giving typed access to the login and password fields, the connect
 * button, an image, several text labels and an included toolbar. inflate inflates the layout and
 * passes its LinearLayout root to bind. bind checks each required child in a fixed order and
 * builds the binding only when all are found; otherwise it throws with the first missing ID.
 * linearNovaTelaInicialView is the root itself, and the toolbar is exposed as a nested
 * ToolbarBinding rather than a raw view.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityMainBinding implements ViewBinding {
    public final Button btnConectarMat;
    public final ImageView imageView;
    /**
     * Holds the same object as rootView, because bind passes the one root cast into both slots.
     */
    public final LinearLayout linearNovaTelaInicialView;
    private final LinearLayout rootView;
    /**
     * Built by ToolbarBinding.bind from the included toolbar view that bind finds.
     */
    public final ToolbarBinding toolbarNovaTelaInicialView;
    public final TextView txtAndroidId;
    public final TextView txtDataMat;
    public final EditText txtLoginMat;
    public final TextView txtPP;
    public final EditText txtSenhaMat;
    public final TextView txtVersaoMat;

    private ActivityMainBinding(LinearLayout rootView, Button btnConectarMat, ImageView imageView, LinearLayout linearNovaTelaInicialView, ToolbarBinding toolbarNovaTelaInicialView, TextView txtAndroidId, TextView txtDataMat, EditText txtLoginMat, TextView txtPP, EditText txtSenhaMat, TextView txtVersaoMat) {
        this.rootView = rootView;
        this.btnConectarMat = btnConectarMat;
        this.imageView = imageView;
        this.linearNovaTelaInicialView = linearNovaTelaInicialView;
        this.toolbarNovaTelaInicialView = toolbarNovaTelaInicialView;
        this.txtAndroidId = txtAndroidId;
        this.txtDataMat = txtDataMat;
        this.txtLoginMat = txtLoginMat;
        this.txtPP = txtPP;
        this.txtSenhaMat = txtSenhaMat;
        this.txtVersaoMat = txtVersaoMat;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // A parent, when given, only supplies layout params during inflation. Attachment happens
        // through addView, so bind always receives the layout root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id tracks the ID being sought. From txtAndroidId on, it is set in a separate statement
        // just before each call, which has the same effect as the inline assignments above.
        int id = R.id.btnConectarMat;
        Button btnConectarMat = (Button) ViewBindings.findChildViewById(rootView, R.id.btnConectarMat);
        if (btnConectarMat != null) {
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, (id = R.id.imageView));
            if (imageView != null) {
                // The root is cast before the toolbar is looked up, so a root that is not a
                // LinearLayout raises ClassCastException even when all children exist.
                LinearLayout linearLayout = (LinearLayout) rootView;
                View toolbarNovaTelaInicialView = ViewBindings.findChildViewById(rootView, (id = R.id.toolbarNovaTelaInicialView));
                if (toolbarNovaTelaInicialView != null) {
                    ToolbarBinding toolbarBinding = ToolbarBinding.bind(toolbarNovaTelaInicialView);
                    id = R.id.txtAndroidId;
                    TextView txtAndroidId = (TextView) ViewBindings.findChildViewById(rootView, R.id.txtAndroidId);
                    if (txtAndroidId != null) {
                        id = R.id.txtDataMat;
                        TextView txtDataMat = (TextView) ViewBindings.findChildViewById(rootView, R.id.txtDataMat);
                        if (txtDataMat != null) {
                            id = R.id.txtLoginMat;
                            EditText txtLoginMat = (EditText) ViewBindings.findChildViewById(rootView, R.id.txtLoginMat);
                            if (txtLoginMat != null) {
                                id = R.id.txtPP;
                                TextView txtPP = (TextView) ViewBindings.findChildViewById(rootView, R.id.txtPP);
                                if (txtPP != null) {
                                    id = R.id.txtSenhaMat;
                                    EditText txtSenhaMat = (EditText) ViewBindings.findChildViewById(rootView, R.id.txtSenhaMat);
                                    if (txtSenhaMat != null) {
                                        id = R.id.txtVersaoMat;
                                        TextView txtVersaoMat = (TextView) ViewBindings.findChildViewById(rootView, R.id.txtVersaoMat);
                                        if (txtVersaoMat != null) {
                                            // linearLayout fills both the rootView and the
                                            // linearNovaTelaInicialView slots.
                                            return new ActivityMainBinding(linearLayout, btnConectarMat, imageView, linearLayout, toolbarBinding, txtAndroidId, txtDataMat, txtLoginMat, txtPP, txtSenhaMat, txtVersaoMat);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if every view through txtLoginMat is found but txtPP is not, id was set to
        // R.id.txtPP just before that lookup, so the message names txtPP.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
