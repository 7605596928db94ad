/*
 * Binds the customtoast layout, in which the LinearLayout root is exposed as customToastContainer
 * next to the TextView txtToast that it contains. bind reuses the root for the container field and
 * looks up only txtToast, throwing with that id's resource name when it is missing. The inflate
 * overloads inflate the layout and pass its root to bind.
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

public final class CustomtoastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is the same object as rootView, assigned by bind without a lookup.
   */
  @NonNull
  public final LinearLayout customToastContainer;

  @NonNull
  public final TextView txtToast;

  private CustomtoastBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout customToastContainer, @NonNull TextView txtToast) {
    this.rootView = rootView;
    this.customToastContainer = customToastContainer;
    this.txtToast = txtToast;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomtoastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomtoastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. It is added to parent only when attachToParent is true, and parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.customtoast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomtoastBinding bind(@NonNull View rootView) {
    // The root is cast here first, so a non-LinearLayout root throws ClassCastException before any
    // lookup happens.
    LinearLayout customToastContainer = (LinearLayout) rootView;

    // This searches below the root, so txtToast has to be a descendant of the container, not the
    // container itself.
    TextView txtToast = ViewBindings.findChildViewById(rootView, R.id.txtToast);
    if (txtToast == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.txtToast);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root is passed as both rootView and customToastContainer.
    return new CustomtoastBinding((LinearLayout) rootView, customToastContainer, txtToast);
  }
}
