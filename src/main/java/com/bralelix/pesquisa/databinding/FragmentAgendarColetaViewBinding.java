/*
 * Wraps the fragment_agendar_coleta_view layout, whose root must be a LinearLayout, and keeps
 * final references to five children: a button, a LinearLayout, a Spinner, a TextView and an
 * EditText. Both inflate methods delegate to bind. bind looks each child up in turn and either
 * builds the immutable binding or throws, naming the first missing id.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class FragmentAgendarColetaViewBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAgendarColeta;

  @NonNull
  public final LinearLayout linearStatusAgendamento;

  @NonNull
  public final Spinner spinnerHorarios;

  @NonNull
  public final TextView txtEscolhaData;

  /**
   * Typed as EditText despite the txt prefix it shares with the TextView above, so the view under
   * this id must be an EditText.
   */
  @NonNull
  public final EditText txtIdentificador;

  private FragmentAgendarColetaViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAgendarColeta, @NonNull LinearLayout linearStatusAgendamento,
      @NonNull Spinner spinnerHorarios, @NonNull TextView txtEscolhaData,
      @NonNull EditText txtIdentificador) {
    // Only bind reaches this constructor, and only after every lookup succeeded, so all five
    // fields are non-null.
    this.rootView = rootView;
    this.btnAgendarColeta = btnAgendarColeta;
    this.linearStatusAgendamento = linearStatusAgendamento;
    this.spinnerHorarios = spinnerHorarios;
    this.txtEscolhaData = txtEscolhaData;
    this.txtIdentificador = txtIdentificador;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgendarColetaViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: null parent, no attach, no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgendarColetaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false the inflater still uses parent for layout params but returns the new root, which
    // is the view bind must search.
    View root = inflater.inflate(R.layout.fragment_agendar_coleta_view, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgendarColetaViewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // A failed check breaks out of this block to the exception code below, with id left on the
    // view that was not found.
    missingId: {
      id = R.id.btnAgendarColeta;
      Button btnAgendarColeta = ViewBindings.findChildViewById(rootView, id);
      if (btnAgendarColeta == null) {
        break missingId;
      }

      id = R.id.linearStatusAgendamento;
      LinearLayout linearStatusAgendamento = ViewBindings.findChildViewById(rootView, id);
      if (linearStatusAgendamento == null) {
        break missingId;
      }

      id = R.id.spinnerHorarios;
      Spinner spinnerHorarios = ViewBindings.findChildViewById(rootView, id);
      if (spinnerHorarios == null) {
        break missingId;
      }

      id = R.id.txtEscolhaData;
      TextView txtEscolhaData = ViewBindings.findChildViewById(rootView, id);
      if (txtEscolhaData == null) {
        break missingId;
      }

      id = R.id.txtIdentificador;
      // The generic lookup casts to EditText here; a plain TextView under this id would throw
      // ClassCastException rather than fail the null check.
      EditText txtIdentificador = ViewBindings.findChildViewById(rootView, id);
      if (txtIdentificador == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, or ClassCastException is thrown after all children
      // were found.
      return new FragmentAgendarColetaViewBinding((LinearLayout) rootView, btnAgendarColeta,
          linearStatusAgendamento, spinnerHorarios, txtEscolhaData, txtIdentificador);
    }
    // The id becomes a readable name such as "com.bralelix.pesquisa:id/spinnerHorarios" in the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
