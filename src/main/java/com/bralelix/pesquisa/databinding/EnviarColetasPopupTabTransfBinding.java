/*
 * Wraps the enviar_coletas_popup_tab_transf layout, whose root must be a RelativeLayout, and keeps
 * final references to nine named children. The children are a close button, a LinearLayout, a
 * ProgressBar, a ScrollView and five TextViews, each with a TabTransf-suffixed id. Callers obtain
 * an instance through either inflate method or through bind on an existing tree. All three paths
 * end in bind, which checks the children in declaration order and throws on the first absent one.
 * Once built, the binding never changes, and getRoot exposes the same RelativeLayout that bind
 * received.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class EnviarColetasPopupTabTransfBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFecharEnvioColetasTabTransf;

  @NonNull
  public final LinearLayout linearEnvioColetasTabTransf;

  @NonNull
  public final ProgressBar progressEnvioColetasTabTransf;

  @NonNull
  public final ScrollView scrollEnvioColetasTabTransf;

  @NonNull
  public final TextView txtAuidioTabTransf;

  @NonNull
  public final TextView txtColetaTabTransf;

  /**
   * Note the plural "Fotos" in this id, unlike the singular txtFotoCapturada used by the other
   * popup's binding.
   */
  @NonNull
  public final TextView txtFotosCapturadasTabTransf;

  @NonNull
  public final TextView txtNomePesquisaEnvioColetasTabTransf;

  @NonNull
  public final TextView txtTituloEnvioColetasTabTransf;

  private EnviarColetasPopupTabTransfBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnFecharEnvioColetasTabTransf,
      @NonNull LinearLayout linearEnvioColetasTabTransf,
      @NonNull ProgressBar progressEnvioColetasTabTransf,
      @NonNull ScrollView scrollEnvioColetasTabTransf, @NonNull TextView txtAuidioTabTransf,
      @NonNull TextView txtColetaTabTransf, @NonNull TextView txtFotosCapturadasTabTransf,
      @NonNull TextView txtNomePesquisaEnvioColetasTabTransf,
      @NonNull TextView txtTituloEnvioColetasTabTransf) {
    // Private and called only from bind once all nine lookups returned non-null views, so no field
    // here is ever null.
    this.rootView = rootView;
    this.btnFecharEnvioColetasTabTransf = btnFecharEnvioColetasTabTransf;
    this.linearEnvioColetasTabTransf = linearEnvioColetasTabTransf;
    this.progressEnvioColetasTabTransf = progressEnvioColetasTabTransf;
    this.scrollEnvioColetasTabTransf = scrollEnvioColetasTabTransf;
    this.txtAuidioTabTransf = txtAuidioTabTransf;
    this.txtColetaTabTransf = txtColetaTabTransf;
    this.txtFotosCapturadasTabTransf = txtFotosCapturadasTabTransf;
    this.txtNomePesquisaEnvioColetasTabTransf = txtNomePesquisaEnvioColetasTabTransf;
    this.txtTituloEnvioColetasTabTransf = txtTituloEnvioColetasTabTransf;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnviarColetasPopupTabTransfBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the root free of container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnviarColetasPopupTabTransfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root instead of the parent, while a non-null parent
    // still supplies matching layout params. Attaching happens separately below.
    View root = inflater.inflate(R.layout.enviar_coletas_popup_tab_transf, parent, false);
    // This path dereferences parent, so a null parent together with attachToParent true throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnviarColetasPopupTabTransfBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // The labeled block exists so any failed lookup can exit straight to the error path with id
    // naming the culprit. The only normal way out of the block is the return at its end.
    missingId: {
      id = R.id.btnFecharEnvioColetasTabTransf;
      // The cast to Button happens inside the generic lookup; a wrong view class under this id
      // throws ClassCastException instead of reaching the null check.
      Button btnFecharEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharEnvioColetasTabTransf == null) {
        break missingId;
      }

      id = R.id.linearEnvioColetasTabTransf;
      LinearLayout linearEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (linearEnvioColetasTabTransf == null) {
        break missingId;
      }

      id = R.id.progressEnvioColetasTabTransf;
      ProgressBar progressEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (progressEnvioColetasTabTransf == null) {
        break missingId;
      }

      id = R.id.scrollEnvioColetasTabTransf;
      ScrollView scrollEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (scrollEnvioColetasTabTransf == null) {
        break missingId;
      }

      id = R.id.txtAuidioTabTransf;
      TextView txtAuidioTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (txtAuidioTabTransf == null) {
        break missingId;
      }

      id = R.id.txtColetaTabTransf;
      TextView txtColetaTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (txtColetaTabTransf == null) {
        break missingId;
      }

      id = R.id.txtFotosCapturadasTabTransf;
      TextView txtFotosCapturadasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (txtFotosCapturadasTabTransf == null) {
        break missingId;
      }

      id = R.id.txtNomePesquisaEnvioColetasTabTransf;
      // Same lookup pattern; the order of these checks decides which id is reported when several
      // views are missing.
      TextView txtNomePesquisaEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (txtNomePesquisaEnvioColetasTabTransf == null) {
        break missingId;
      }

      id = R.id.txtTituloEnvioColetasTabTransf;
      TextView txtTituloEnvioColetasTabTransf = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloEnvioColetasTabTransf == null) {
        break missingId;
      }

      // Reached only when every child exists; the root must then be a RelativeLayout, or the cast
      // throws ClassCastException.
      return new EnviarColetasPopupTabTransfBinding((RelativeLayout) rootView,
          btnFecharEnvioColetasTabTransf, linearEnvioColetasTabTransf,
          progressEnvioColetasTabTransf, scrollEnvioColetasTabTransf, txtAuidioTabTransf,
          txtColetaTabTransf, txtFotosCapturadasTabTransf, txtNomePesquisaEnvioColetasTabTransf,
          txtTituloEnvioColetasTabTransf);
    }
    // Converts the int id to a name such as "com.bralelix.pesquisa:id/txtColetaTabTransf" for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
