/*
 * Wraps the content_agendamentos_view layout, whose ConstraintLayout root has no child views with
 * ids exposed here, so the binding carries only the root. bind checks the root for null and casts
 * it, and the inflate overloads delegate to bind.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.bralelix.pesquisa.R;

public final class ContentAgendamentosViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ContentAgendamentosViewBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentAgendamentosViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent gives layout parameters only. With attachToParent true, the root is added by hand
   * and parent must be non-null.
   */
  @NonNull
  public static ContentAgendamentosViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_agendamentos_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentAgendamentosViewBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so this turns a null argument into a
    // NullPointerException with the message rootView instead of leaving the cast to pass the null
    // through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-null root of any type other than ConstraintLayout throws ClassCastException here.
    return new ContentAgendamentosViewBinding((ConstraintLayout) rootView);
  }
}
