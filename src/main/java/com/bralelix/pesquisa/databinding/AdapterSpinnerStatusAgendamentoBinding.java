/*
 * Gives typed access to the adapter_spinner_status_agendamento layout. Its LinearLayout root is
 * exposed as linearSpinnerAgendamento, together with the txtStatusNome TextView inside it. bind
 * reuses the root for the first field and looks up only the TextView, throwing with that id's
 * resource name if the TextView is missing.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class AdapterSpinnerStatusAgendamentoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, and getRoot returns it as well.
   */
  @NonNull
  public final LinearLayout linearSpinnerAgendamento;

  @NonNull
  public final TextView txtStatusNome;

  private AdapterSpinnerStatusAgendamentoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearSpinnerAgendamento, @NonNull TextView txtStatusNome) {
    this.rootView = rootView;
    this.linearSpinnerAgendamento = linearSpinnerAgendamento;
    this.txtStatusNome = txtStatusNome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSpinnerStatusAgendamentoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSpinnerStatusAgendamentoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. The root is added to it by hand when
    // attachToParent is true, and a null parent would then throw at addView.
    View root = inflater.inflate(R.layout.adapter_spinner_status_agendamento, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSpinnerStatusAgendamentoBinding bind(@NonNull View rootView) {
    // The root is cast once here. If it is not a LinearLayout, bind fails with ClassCastException
    // before looking for txtStatusNome.
    LinearLayout linearSpinnerAgendamento = (LinearLayout) rootView;

    // A null result means no descendant of the root carries R.id.txtStatusNome.
    TextView txtStatusNome = ViewBindings.findChildViewById(rootView, R.id.txtStatusNome);
    if (txtStatusNome == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.txtStatusNome);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Both of the first two arguments are the root view, so the two fields alias each other.
    return new AdapterSpinnerStatusAgendamentoBinding((LinearLayout) rootView,
        linearSpinnerAgendamento, txtStatusNome);
  }
}
