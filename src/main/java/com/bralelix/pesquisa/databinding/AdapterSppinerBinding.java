/*
 * Binds the adapter_sppiner layout, whose LinearLayout root is also published as linearSpinner and
 * contains a required TextView, txtSetorSpinner. bind takes the root directly for linearSpinner
 * and looks up only the TextView. inflate creates the tree first and then delegates to bind.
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

public final class AdapterSppinerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView; no child lookup supplies it.
   */
  @NonNull
  public final LinearLayout linearSpinner;

  @NonNull
  public final TextView txtSetorSpinner;

  private AdapterSppinerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearSpinner, @NonNull TextView txtSetorSpinner) {
    this.rootView = rootView;
    this.linearSpinner = linearSpinner;
    this.txtSetorSpinner = txtSetorSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterSppinerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSppinerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching. The addView below attaches the root only on request, and a null
    // parent then throws.
    View root = inflater.inflate(R.layout.adapter_sppiner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterSppinerBinding bind(@NonNull View rootView) {
    // This cast is the only check on the root. A root of another type throws ClassCastException
    // before the TextView is searched.
    LinearLayout linearSpinner = (LinearLayout) rootView;

    // This looks only among the root's descendants, and the exception below names this id when the
    // result is null.
    TextView txtSetorSpinner = ViewBindings.findChildViewById(rootView, R.id.txtSetorSpinner);
    if (txtSetorSpinner == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.txtSetorSpinner);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root appears twice, as rootView and as linearSpinner.
    return new AdapterSppinerBinding((LinearLayout) rootView, linearSpinner, txtSetorSpinner);
  }
}
