/*
 * Wraps the enviar_coletas_popup layout, whose root must be a RelativeLayout, and keeps final
 * references to nine named children. The children are a button, a LinearLayout, a ProgressBar, a
 * ScrollView and five TextViews. Both inflate methods funnel into bind, which looks up each child
 * once, stops at the first one missing, and builds the binding only when all are present. The
 * resulting object is immutable and tied to one view tree, whose top view getRoot returns.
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

public final class EnviarColetasPopupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFecharEnvioColetas;

  @NonNull
  public final LinearLayout linearEnvioColetas;

  @NonNull
  public final ProgressBar progressEnvioColetas;

  @NonNull
  public final ScrollView scrollEnvioColetas;

  @NonNull
  public final TextView txtAuidio;

  @NonNull
  public final TextView txtColeta;

  @NonNull
  public final TextView txtFotoCapturada;

  @NonNull
  public final TextView txtNomePesquisaEnvioColetas;

  @NonNull
  public final TextView txtTituloEnvioColetas;

  private EnviarColetasPopupBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnFecharEnvioColetas, @NonNull LinearLayout linearEnvioColetas,
      @NonNull ProgressBar progressEnvioColetas, @NonNull ScrollView scrollEnvioColetas,
      @NonNull TextView txtAuidio, @NonNull TextView txtColeta, @NonNull TextView txtFotoCapturada,
      @NonNull TextView txtNomePesquisaEnvioColetas, @NonNull TextView txtTituloEnvioColetas) {
    // Reached only from bind after every lookup succeeded, which is what makes the @NonNull
    // annotations on the fields hold.
    this.rootView = rootView;
    this.btnFecharEnvioColetas = btnFecharEnvioColetas;
    this.linearEnvioColetas = linearEnvioColetas;
    this.progressEnvioColetas = progressEnvioColetas;
    this.scrollEnvioColetas = scrollEnvioColetas;
    this.txtAuidio = txtAuidio;
    this.txtColeta = txtColeta;
    this.txtFotoCapturada = txtFotoCapturada;
    this.txtNomePesquisaEnvioColetas = txtNomePesquisaEnvioColetas;
    this.txtTituloEnvioColetas = txtTituloEnvioColetas;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnviarColetasPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root: no parent, so no container layout params and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnviarColetasPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. false keeps the
    // return value as the popup's own root, which bind needs.
    View root = inflater.inflate(R.layout.enviar_coletas_popup, parent, false);
    // attachToParent true with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnviarColetasPopupBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Every failed check jumps past the return at the end of this block, leaving id pointing at
    // the view that was not found.
    missingId: {
      id = R.id.btnFecharEnvioColetas;
      // The generic lookup casts to the declared type here; a view of another class under this id
      // fails with ClassCastException rather than a null.
      Button btnFecharEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharEnvioColetas == null) {
        break missingId;
      }

      id = R.id.linearEnvioColetas;
      LinearLayout linearEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (linearEnvioColetas == null) {
        break missingId;
      }

      id = R.id.progressEnvioColetas;
      ProgressBar progressEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (progressEnvioColetas == null) {
        break missingId;
      }

      id = R.id.scrollEnvioColetas;
      ScrollView scrollEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (scrollEnvioColetas == null) {
        break missingId;
      }

      id = R.id.txtAuidio;
      TextView txtAuidio = ViewBindings.findChildViewById(rootView, id);
      if (txtAuidio == null) {
        break missingId;
      }

      id = R.id.txtColeta;
      TextView txtColeta = ViewBindings.findChildViewById(rootView, id);
      if (txtColeta == null) {
        break missingId;
      }

      id = R.id.txtFotoCapturada;
      TextView txtFotoCapturada = ViewBindings.findChildViewById(rootView, id);
      if (txtFotoCapturada == null) {
        break missingId;
      }

      id = R.id.txtNomePesquisaEnvioColetas;
      TextView txtNomePesquisaEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (txtNomePesquisaEnvioColetas == null) {
        break missingId;
      }

      id = R.id.txtTituloEnvioColetas;
      TextView txtTituloEnvioColetas = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloEnvioColetas == null) {
        break missingId;
      }

      // All nine children were found; the cast then requires the root to be a RelativeLayout, or
      // ClassCastException is thrown.
      return new EnviarColetasPopupBinding((RelativeLayout) rootView, btnFecharEnvioColetas,
          linearEnvioColetas, progressEnvioColetas, scrollEnvioColetas, txtAuidio, txtColeta,
          txtFotoCapturada, txtNomePesquisaEnvioColetas, txtTituloEnvioColetas);
    }
    // Builds the message from the resource name, for example
    // "com.bralelix.pesquisa:id/btnFecharEnvioColetas". Only the first missing view is reported,
    // even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
