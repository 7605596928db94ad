/*
 * Wraps the activity_pop_up_resposta_fragment layout, whose LinearLayout root holds two Buttons,
 * an EditText and two TextViews, as final typed fields. inflate builds the view tree and hands its
 * root to bind. bind resolves the five children in a fixed order and either returns a fully
 * populated instance or throws with the resource name of the first child it could not find.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityPopUpRespostaFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFechar2f;

  @NonNull
  public final Button btnOk2;

  @NonNull
  public final EditText txtResposta2;

  @NonNull
  public final TextView txtTipoAberta;

  @NonNull
  public final TextView txtTituloFragmetResposta;

  private ActivityPopUpRespostaFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnFechar2f, @NonNull Button btnOk2, @NonNull EditText txtResposta2,
      @NonNull TextView txtTipoAberta, @NonNull TextView txtTituloFragmetResposta) {
    this.rootView = rootView;
    this.btnFechar2f = btnFechar2f;
    this.btnOk2 = btnOk2;
    this.txtResposta2 = txtResposta2;
    this.txtTipoAberta = txtTipoAberta;
    this.txtTituloFragmetResposta = txtTituloFragmetResposta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This overload only forwards with a null parent and no attachment.
   */
  @NonNull
  public static ActivityPopUpRespostaFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPopUpRespostaFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attachToParent is true, because the addView below does
    // the attaching. Calling it with a null parent and true fails with NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_pop_up_resposta_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPopUpRespostaFragmentBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnFechar2f;
      Button btnFechar2f = ViewBindings.findChildViewById(rootView, id);
      if (btnFechar2f == null) {
        break missingId;
      }

      // If btnFechar2f was found but btnOk2 is absent, id now holds R.id.btnOk2 when the block is
      // left, and that is the name reported.
      id = R.id.btnOk2;
      Button btnOk2 = ViewBindings.findChildViewById(rootView, id);
      if (btnOk2 == null) {
        break missingId;
      }

      id = R.id.txtResposta2;
      EditText txtResposta2 = ViewBindings.findChildViewById(rootView, id);
      if (txtResposta2 == null) {
        break missingId;
      }

      id = R.id.txtTipoAberta;
      TextView txtTipoAberta = ViewBindings.findChildViewById(rootView, id);
      if (txtTipoAberta == null) {
        break missingId;
      }

      id = R.id.txtTituloFragmetResposta;
      TextView txtTituloFragmetResposta = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloFragmetResposta == null) {
        break missingId;
      }

      // Reached only when none of the five lookups returned null. The cast fails with
      // ClassCastException unless the root is a LinearLayout.
      return new ActivityPopUpRespostaFragmentBinding((LinearLayout) rootView, btnFechar2f, btnOk2,
          txtResposta2, txtTipoAberta, txtTituloFragmetResposta);
    }
    // The id still holds the lookup that failed, so the message names exactly one view, the
    // earliest missing one in check order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
