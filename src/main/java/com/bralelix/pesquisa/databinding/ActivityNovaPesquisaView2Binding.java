/*
 * Gives typed, null-checked access to the widgets of the activity_nova_pesquisa_view2 layout: two
 * buttons, a spinner, a table with one row, several containers, a toolbar and a column of text
 * views. The inflate overloads create the view tree and hand it to bind. bind finds each required
 * child by id, wraps the toolbar in its own binding and passes everything to the private
 * constructor. A binding never changes after construction, so callers can cache the fields for as
 * long as the view tree lives. Any missing id aborts the whole bind with an exception naming that
 * id, so no half-filled binding is ever returned.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityNovaPesquisaView2Binding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which is the ViewBinding contract callers rely
   * on to attach the tree.
   */
  private final LinearLayout rootView;

  public final Button btnNovaMat;

  public final Button btnVoltarNovaPesquisa;

  public final LinearLayout linearAgendamentos;

  public final LinearLayout r1Mat;

  public final LinearLayout r3Mat;

  public final Spinner spinnerSetor;

  public final TableLayout tableCotasMat;

  public final TableRow tableRowSetorCensitario;

  /**
   * A nested binding built from the toolbar view, not the view itself. Callers reach toolbar
   * widgets through its fields.
   */
  public final ToolbarBinding toolbarNovaPesquisaView;

  public final TextView txtColetaPadrao;

  public final TextView txtColetadoDiaMat;

  public final TextView txtCotaMat;

  public final TextView txtEnviadoDiaMat;

  public final TextView txtQtdeAgendamentos;

  public final TextView txtQtdeAgendamentosPendentes;

  public final TextView txtQtdeColetadoDiaMat;

  public final TextView txtQtdeEnviadoDiaMat;

  public final TextView txtQtdeTotalEnviadoMat;

  public final TextView txtQtdeTotalMat;

  public final TextView txtUsuarioMat;

  /**
   * Only bind calls this, after checking that every reference is non-null, so the fields never
   * hold null.
   */
  private ActivityNovaPesquisaView2Binding(LinearLayout rootView, Button btnNovaMat,
      Button btnVoltarNovaPesquisa, LinearLayout linearAgendamentos, LinearLayout r1Mat,
      LinearLayout r3Mat, Spinner spinnerSetor, TableLayout tableCotasMat,
      TableRow tableRowSetorCensitario, ToolbarBinding toolbarNovaPesquisaView,
      TextView txtColetaPadrao, TextView txtColetadoDiaMat, TextView txtCotaMat,
      TextView txtEnviadoDiaMat, TextView txtQtdeAgendamentos, TextView txtQtdeAgendamentosPendentes,
      TextView txtQtdeColetadoDiaMat, TextView txtQtdeEnviadoDiaMat, TextView txtQtdeTotalEnviadoMat,
      TextView txtQtdeTotalMat, TextView txtUsuarioMat) {
    this.rootView = rootView;
    this.btnNovaMat = btnNovaMat;
    this.btnVoltarNovaPesquisa = btnVoltarNovaPesquisa;
    this.linearAgendamentos = linearAgendamentos;
    this.r1Mat = r1Mat;
    this.r3Mat = r3Mat;
    this.spinnerSetor = spinnerSetor;
    this.tableCotasMat = tableCotasMat;
    this.tableRowSetorCensitario = tableRowSetorCensitario;
    this.toolbarNovaPesquisaView = toolbarNovaPesquisaView;
    this.txtColetaPadrao = txtColetaPadrao;
    this.txtColetadoDiaMat = txtColetadoDiaMat;
    this.txtCotaMat = txtCotaMat;
    this.txtEnviadoDiaMat = txtEnviadoDiaMat;
    this.txtQtdeAgendamentos = txtQtdeAgendamentos;
    this.txtQtdeAgendamentosPendentes = txtQtdeAgendamentosPendentes;
    this.txtQtdeColetadoDiaMat = txtQtdeColetadoDiaMat;
    this.txtQtdeEnviadoDiaMat = txtQtdeEnviadoDiaMat;
    this.txtQtdeTotalEnviadoMat = txtQtdeTotalEnviadoMat;
    this.txtQtdeTotalMat = txtQtdeTotalMat;
    this.txtUsuarioMat = txtUsuarioMat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same instance on each call. It is the view that was inflated or passed to bind,
    // cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityNovaPesquisaView2Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The root is left detached, for example for
    // setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNovaPesquisaView2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. parent is passed only so the inflater can build layout
    // params for the root, and attaching is done separately below. attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.activity_nova_pesquisa_view2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNovaPesquisaView2Binding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any failed lookup breaks out with id still set to the view that was not
    // found. Lookups run from btnNovaMat to txtUsuarioMat. If tableRowSetorCensitario and
    // txtCotaMat are both absent, the error names tableRowSetorCensitario, because it is checked
    // first.
    missingId: {
      id = R.id.btnNovaMat;
      Button btnNovaMat = ViewBindings.findChildViewById(rootView, id);
      if (btnNovaMat == null) {
        break missingId;
      }
      id = R.id.btnVoltarNovaPesquisa;
      Button btnVoltarNovaPesquisa = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltarNovaPesquisa == null) {
        break missingId;
      }
      id = R.id.linearAgendamentos;
      LinearLayout linearAgendamentos = ViewBindings.findChildViewById(rootView, id);
      if (linearAgendamentos == null) {
        break missingId;
      }
      id = R.id.r1Mat;
      LinearLayout r1Mat = ViewBindings.findChildViewById(rootView, id);
      if (r1Mat == null) {
        break missingId;
      }
      id = R.id.r3Mat;
      LinearLayout r3Mat = ViewBindings.findChildViewById(rootView, id);
      if (r3Mat == null) {
        break missingId;
      }
      id = R.id.spinnerSetor;
      // The variable's declared type drives the generic return of findChildViewById. If the view
      // with this id is of another class, the assignment throws ClassCastException rather than
      // returning null.
      Spinner spinnerSetor = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSetor == null) {
        break missingId;
      }
      id = R.id.tableCotasMat;
      TableLayout tableCotasMat = ViewBindings.findChildViewById(rootView, id);
      if (tableCotasMat == null) {
        break missingId;
      }
      id = R.id.tableRowSetorCensitario;
      TableRow tableRowSetorCensitario = ViewBindings.findChildViewById(rootView, id);
      if (tableRowSetorCensitario == null) {
        break missingId;
      }
      id = R.id.toolbarNovaPesquisaView;
      View toolbarNovaPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarNovaPesquisaView == null) {
        break missingId;
      }
      // The toolbar binding is built as soon as its view is found. If a later text view is
      // missing, this nested binding is simply dropped along with the rest.
      ToolbarBinding binding_toolbarNovaPesquisaView = ToolbarBinding.bind(toolbarNovaPesquisaView);
      id = R.id.txtColetaPadrao;
      TextView txtColetaPadrao = ViewBindings.findChildViewById(rootView, id);
      if (txtColetaPadrao == null) {
        break missingId;
      }
      id = R.id.txtColetadoDiaMat;
      TextView txtColetadoDiaMat = ViewBindings.findChildViewById(rootView, id);
      if (txtColetadoDiaMat == null) {
        break missingId;
      }
      id = R.id.txtCotaMat;
      TextView txtCotaMat = ViewBindings.findChildViewById(rootView, id);
      if (txtCotaMat == null) {
        break missingId;
      }
      id = R.id.txtEnviadoDiaMat;
      TextView txtEnviadoDiaMat = ViewBindings.findChildViewById(rootView, id);
      if (txtEnviadoDiaMat == null) {
        break missingId;
      }
      id = R.id.txtQtdeAgendamentos;
      TextView txtQtdeAgendamentos = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeAgendamentos == null) {
        break missingId;
      }
      id = R.id.txtQtdeAgendamentosPendentes;
      TextView txtQtdeAgendamentosPendentes = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeAgendamentosPendentes == null) {
        break missingId;
      }
      id = R.id.txtQtdeColetadoDiaMat;
      TextView txtQtdeColetadoDiaMat = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeColetadoDiaMat == null) {
        break missingId;
      }
      id = R.id.txtQtdeEnviadoDiaMat;
      TextView txtQtdeEnviadoDiaMat = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeEnviadoDiaMat == null) {
        break missingId;
      }
      id = R.id.txtQtdeTotalEnviadoMat;
      TextView txtQtdeTotalEnviadoMat = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeTotalEnviadoMat == null) {
        break missingId;
      }
      id = R.id.txtQtdeTotalMat;
      TextView txtQtdeTotalMat = ViewBindings.findChildViewById(rootView, id);
      if (txtQtdeTotalMat == null) {
        break missingId;
      }
      id = R.id.txtUsuarioMat;
      TextView txtUsuarioMat = ViewBindings.findChildViewById(rootView, id);
      if (txtUsuarioMat == null) {
        break missingId;
      }
      // The root cast to LinearLayout happens only after all twenty child lookups succeed. A
      // non-LinearLayout root therefore fails with ClassCastException, not with the missing-view
      // message.
      return new ActivityNovaPesquisaView2Binding((LinearLayout) rootView, btnNovaMat,
          btnVoltarNovaPesquisa, linearAgendamentos, r1Mat, r3Mat, spinnerSetor, tableCotasMat,
          tableRowSetorCensitario, binding_toolbarNovaPesquisaView, txtColetaPadrao,
          txtColetadoDiaMat, txtCotaMat, txtEnviadoDiaMat, txtQtdeAgendamentos,
          txtQtdeAgendamentosPendentes, txtQtdeColetadoDiaMat, txtQtdeEnviadoDiaMat,
          txtQtdeTotalEnviadoMat, txtQtdeTotalMat, txtUsuarioMat);
    }
    // Runs only after a break. The resource name is resolved from the id left by the failed step,
    // so the message identifies the exact view absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
