/*
 * Wraps the erro_pesquisas layout, whose root must be a RelativeLayout, and keeps final references
 * to four children: a button, a LinearLayout, a ScrollView and a title TextView. Both inflate
 * methods end in bind, which returns a fully populated binding or throws, naming the first child
 * it could not find.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ErroPesquisasBinding implements ViewBinding {
  /**
   * Top view of the layout, typed as RelativeLayout and returned by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFecharErros;

  @NonNull
  public final LinearLayout linearErros;

  @NonNull
  public final ScrollView scrollErros;

  @NonNull
  public final TextView txtTituloErros;

  private ErroPesquisasBinding(@NonNull RelativeLayout rootView, @NonNull Button btnFecharErros,
      @NonNull LinearLayout linearErros, @NonNull ScrollView scrollErros,
      @NonNull TextView txtTituloErros) {
    // Called only from bind, after all four lookups returned non-null views.
    this.rootView = rootView;
    this.btnFecharErros = btnFecharErros;
    this.linearErros = linearErros;
    this.scrollErros = scrollErros;
    this.txtTituloErros = txtTituloErros;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErroPesquisasBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and no container layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ErroPesquisasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as this layout's root; attaching, when requested, is done by
    // hand on the next lines.
    View root = inflater.inflate(R.layout.erro_pesquisas, parent, false);
    // Requires a non-null parent whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErroPesquisasBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Breaking out of this block skips the return, so the code after it runs only when a lookup
    // failed, with id set to that view.
    missingId: {
      id = R.id.btnFecharErros;
      Button btnFecharErros = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharErros == null) {
        break missingId;
      }

      id = R.id.linearErros;
      LinearLayout linearErros = ViewBindings.findChildViewById(rootView, id);
      if (linearErros == null) {
        break missingId;
      }

      id = R.id.scrollErros;
      ScrollView scrollErros = ViewBindings.findChildViewById(rootView, id);
      if (scrollErros == null) {
        break missingId;
      }

      id = R.id.txtTituloErros;
      TextView txtTituloErros = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloErros == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout, or ClassCastException is thrown.
      return new ErroPesquisasBinding((RelativeLayout) rootView, btnFecharErros, linearErros,
          scrollErros, txtTituloErros);
    }
    // For example, a missing close button yields "Missing required view with ID:
    // com.bralelix.pesquisa:id/btnFecharErros".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
