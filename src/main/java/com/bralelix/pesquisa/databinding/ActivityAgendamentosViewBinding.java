/*
 * Wraps the inflated agendamentos screen layout in an object that holds typed references to its
 * required child views, so callers read fields instead of looking views up by ID. The inflate
 * overloads inflate the layout and pass its root to bind. bind looks up each child in a fixed
 * order and either builds the binding or throws, naming the first ID it could not find. The root
 * is a ConstraintLayout reachable through both getRoot and the main field, and the toolbar child
 * is wrapped in its own nested ToolbarBinding.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityAgendamentosViewBinding implements ViewBinding {
    public final Button btnFecharAgendamentos;
    public final LinearLayout linear1Agendamentos;
    public final LinearLayout linear2Agendamentos;
    public final LinearLayout linearAgendamentosView;
    public final LinearLayout linearToolBarAgendamentos;
    public final ConstraintLayout main;
    /**
     * Same object as main; bind passes the one root cast into both slots.
     */
    private final ConstraintLayout rootView;
    public final Spinner spinnerRegiaoAgendamentos;
    /**
     * A nested binding built from the included toolbar view, not a plain view reference.
     */
    public final ToolbarBinding toolbarAgendamentosView;
    public final TextView txtQtdeAgendamentosView;
    public final TextView txtRegiaoAgendamento;

    private ActivityAgendamentosViewBinding(ConstraintLayout rootView, Button btnFecharAgendamentos, LinearLayout linear1Agendamentos, LinearLayout linear2Agendamentos, LinearLayout linearAgendamentosView, LinearLayout linearToolBarAgendamentos, ConstraintLayout main, Spinner spinnerRegiaoAgendamentos, ToolbarBinding toolbarAgendamentosView, TextView txtQtdeAgendamentosView, TextView txtRegiaoAgendamento) {
        this.rootView = rootView;
        this.btnFecharAgendamentos = btnFecharAgendamentos;
        this.linear1Agendamentos = linear1Agendamentos;
        this.linear2Agendamentos = linear2Agendamentos;
        this.linearAgendamentosView = linearAgendamentosView;
        this.linearToolBarAgendamentos = linearToolBarAgendamentos;
        this.main = main;
        this.spinnerRegiaoAgendamentos = spinnerRegiaoAgendamentos;
        this.toolbarAgendamentosView = toolbarAgendamentosView;
        this.txtQtdeAgendamentosView = txtQtdeAgendamentosView;
        this.txtRegiaoAgendamento = txtRegiaoAgendamento;
    }

    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAgendamentosViewBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and the
        // caller must attach it itself.
        return inflate(inflater, null, false);
    }

    public static ActivityAgendamentosViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false so the returned view is the layout root itself.
        // When attachToParent is true the root is added explicitly below.
        View root = inflater.inflate(R.layout.activity_agendamentos_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAgendamentosViewBinding bind(View rootView) {
        // id holds the ID of the lookup in progress, and each later lookup updates it inline, so
        // when a lookup returns null the error below names that view.
        int id = R.id.btnFecharAgendamentos;
        Button btnFecharAgendamentos = (Button) ViewBindings.findChildViewById(rootView, R.id.btnFecharAgendamentos);
        if (btnFecharAgendamentos != null) {
            LinearLayout linear1Agendamentos = (LinearLayout) ViewBindings.findChildViewById(rootView, (id = R.id.linear1Agendamentos));
            if (linear1Agendamentos != null) {
                LinearLayout linear2Agendamentos = (LinearLayout) ViewBindings.findChildViewById(rootView, (id = R.id.linear2Agendamentos));
                if (linear2Agendamentos != null) {
                    LinearLayout linearAgendamentosView = (LinearLayout) ViewBindings.findChildViewById(rootView, (id = R.id.linearAgendamentosView));
                    if (linearAgendamentosView != null) {
                        LinearLayout linearToolBarAgendamentos = (LinearLayout) ViewBindings.findChildViewById(rootView, (id = R.id.linearToolBarAgendamentos));
                        if (linearToolBarAgendamentos != null) {
                            // The root is used as both rootView and main and is cast here without
                            // a lookup. A root that is not a ConstraintLayout raises
                            // ClassCastException.
                            ConstraintLayout constraintLayout = (ConstraintLayout) rootView;
                            Spinner spinnerRegiaoAgendamentos = (Spinner) ViewBindings.findChildViewById(rootView, (id = R.id.spinnerRegiaoAgendamentos));
                            if (spinnerRegiaoAgendamentos != null) {
                                View toolbarAgendamentosView = ViewBindings.findChildViewById(rootView, (id = R.id.toolbarAgendamentosView));
                                if (toolbarAgendamentosView != null) {
                                    // The toolbar child is bound as its own ToolbarBinding before
                                    // the two text views are checked.
                                    ToolbarBinding toolbarBinding = ToolbarBinding.bind(toolbarAgendamentosView);
                                    TextView txtQtdeAgendamentosView = (TextView) ViewBindings.findChildViewById(rootView, (id = R.id.txtQtdeAgendamentosView));
                                    if (txtQtdeAgendamentosView != null) {
                                        TextView txtRegiaoAgendamento = (TextView) ViewBindings.findChildViewById(rootView, (id = R.id.txtRegiaoAgendamento));
                                        if (txtRegiaoAgendamento != null) {
                                            return new ActivityAgendamentosViewBinding(constraintLayout, btnFecharAgendamentos, linear1Agendamentos, linear2Agendamentos, linearAgendamentosView, linearToolBarAgendamentos, constraintLayout, spinnerRegiaoAgendamentos, toolbarBinding, txtQtdeAgendamentosView, txtRegiaoAgendamento);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, if the spinner is missing, id
        // equals R.id.spinnerRegiaoAgendamentos, and getResourceName turns it into the
        // package:id/entry name used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
