/*
 * Binds the adapter_spinner_horarios layout, in which the LinearLayout root itself is exposed as
 * linearSpinner alongside one required TextView child. bind takes the root as linearSpinner
 * without a lookup, then searches for txtHorariosSpinner and throws with its resource name if it
 * is absent. The inflate overloads end in bind like the other bindings.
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

public final class AdapterSpinnerHorariosBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This refers to the same object as rootView, because bind assigns the root itself.
   */
  @NonNull
  public final LinearLayout linearSpinner;

  @NonNull
  public final TextView txtHorariosSpinner;

  private AdapterSpinnerHorariosBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearSpinner, @NonNull TextView txtHorariosSpinner) {
    this.rootView = rootView;
    this.linearSpinner = linearSpinner;
    this.txtHorariosSpinner = txtHorariosSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSpinnerHorariosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSpinnerHorariosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached. Only attachToParent of true adds the root to parent, which must then be
    // non-null.
    View root = inflater.inflate(R.layout.adapter_spinner_horarios, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSpinnerHorariosBinding bind(@NonNull View rootView) {
    // No lookup is needed, because the root is this view. A non-LinearLayout root throws
    // ClassCastException here, before the child search runs.
    LinearLayout linearSpinner = (LinearLayout) rootView;

    // This searches only below the root, so txtHorariosSpinner must be a descendant, not the root.
    TextView txtHorariosSpinner = ViewBindings.findChildViewById(rootView, R.id.txtHorariosSpinner);
    if (txtHorariosSpinner == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.txtHorariosSpinner);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The same root object is passed twice, once as rootView and once as linearSpinner.
    return new AdapterSpinnerHorariosBinding((LinearLayout) rootView, linearSpinner,
        txtHorariosSpinner);
  }
}
