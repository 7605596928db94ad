/*
 * Wraps the download_pesquisa_view layout, whose root must be a LinearLayout, and keeps final
 * references to eleven named children. One of those children is held as a nested ToolbarBinding
 * rather than as a raw view. Both inflate methods end in bind, and bind can also be given a tree
 * that was inflated elsewhere. bind resolves every child once, in a fixed order, and only then
 * calls the private constructor. A binding therefore always points at the single view tree it was
 * built from, and getRoot hands back that tree's top view.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class DownloadPesquisaViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View View03;

  @NonNull
  public final Button btnDonwloadMatDownloadPesquisaView;

  @NonNull
  public final Button btnTranfBDMatDownloadPesquisaView;

  @NonNull
  public final Button btnVoltarMatDownloadPesquisaView;

  @NonNull
  public final LinearLayout linearDownload;

  @NonNull
  public final ProgressBar progressDownloadMatDownloadPesquisaView;

  @NonNull
  public final LinearLayout r11;

  /**
   * Holds the ToolbarBinding built from the toolbar view, not the toolbar view itself.
   */
  @NonNull
  public final ToolbarBinding toolbarDownloadPesquisaView;

  @NonNull
  public final TextView txtEspacoDownloadPesquisaView;

  @NonNull
  public final TextView txtProgresso;

  @NonNull
  public final TextView txtTituloMatDownloadPesquisaView;

  private DownloadPesquisaViewBinding(@NonNull LinearLayout rootView, @NonNull View View03,
      @NonNull Button btnDonwloadMatDownloadPesquisaView,
      @NonNull Button btnTranfBDMatDownloadPesquisaView,
      @NonNull Button btnVoltarMatDownloadPesquisaView, @NonNull LinearLayout linearDownload,
      @NonNull ProgressBar progressDownloadMatDownloadPesquisaView, @NonNull LinearLayout r11,
      @NonNull ToolbarBinding toolbarDownloadPesquisaView,
      @NonNull TextView txtEspacoDownloadPesquisaView, @NonNull TextView txtProgresso,
      @NonNull TextView txtTituloMatDownloadPesquisaView) {
    // Only bind calls this private constructor, and only after every argument has passed its null
    // check, so the @NonNull fields hold for every instance.
    this.rootView = rootView;
    this.View03 = View03;
    this.btnDonwloadMatDownloadPesquisaView = btnDonwloadMatDownloadPesquisaView;
    this.btnTranfBDMatDownloadPesquisaView = btnTranfBDMatDownloadPesquisaView;
    this.btnVoltarMatDownloadPesquisaView = btnVoltarMatDownloadPesquisaView;
    this.linearDownload = linearDownload;
    this.progressDownloadMatDownloadPesquisaView = progressDownloadMatDownloadPesquisaView;
    this.r11 = r11;
    this.toolbarDownloadPesquisaView = toolbarDownloadPesquisaView;
    this.txtEspacoDownloadPesquisaView = txtEspacoDownloadPesquisaView;
    this.txtProgresso = txtProgresso;
    this.txtTituloMatDownloadPesquisaView = txtTituloMatDownloadPesquisaView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadPesquisaViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadPesquisaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for that parent while still
    // returning the inflated root. With true it would return the parent instead, and bind would
    // search the wrong view.
    View root = inflater.inflate(R.layout.download_pesquisa_view, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadPesquisaViewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // A failed lookup breaks out of this labeled block with id still set to the missing view's id.
    // Success returns from inside the block, so the code after it runs only on failure.
    missingId: {
      id = R.id.View03;
      View View03 = ViewBindings.findChildViewById(rootView, id);
      if (View03 == null) {
        break missingId;
      }

      id = R.id.btnDonwloadMatDownloadPesquisaView;
      // findChildViewById is generic, so this assignment casts the found view to Button; a view of
      // another type under this id throws ClassCastException.
      Button btnDonwloadMatDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (btnDonwloadMatDownloadPesquisaView == null) {
        break missingId;
      }

      id = R.id.btnTranfBDMatDownloadPesquisaView;
      Button btnTranfBDMatDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (btnTranfBDMatDownloadPesquisaView == null) {
        break missingId;
      }

      id = R.id.btnVoltarMatDownloadPesquisaView;
      Button btnVoltarMatDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltarMatDownloadPesquisaView == null) {
        break missingId;
      }

      id = R.id.linearDownload;
      LinearLayout linearDownload = ViewBindings.findChildViewById(rootView, id);
      if (linearDownload == null) {
        break missingId;
      }

      id = R.id.progressDownloadMatDownloadPesquisaView;
      ProgressBar progressDownloadMatDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (progressDownloadMatDownloadPesquisaView == null) {
        break missingId;
      }

      id = R.id.r11;
      LinearLayout r11 = ViewBindings.findChildViewById(rootView, id);
      if (r11 == null) {
        break missingId;
      }

      id = R.id.toolbarDownloadPesquisaView;
      // Fetched as a plain View because it is turned into a ToolbarBinding in the next step.
      View toolbarDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDownloadPesquisaView == null) {
        break missingId;
      }
      // This runs before the last three text views are checked, so ToolbarBinding.bind has already
      // been called even when a later lookup fails.
      ToolbarBinding binding_toolbarDownloadPesquisaView = ToolbarBinding.bind(toolbarDownloadPesquisaView);

      id = R.id.txtEspacoDownloadPesquisaView;
      TextView txtEspacoDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (txtEspacoDownloadPesquisaView == null) {
        break missingId;
      }

      id = R.id.txtProgresso;
      TextView txtProgresso = ViewBindings.findChildViewById(rootView, id);
      if (txtProgresso == null) {
        break missingId;
      }

      id = R.id.txtTituloMatDownloadPesquisaView;
      TextView txtTituloMatDownloadPesquisaView = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloMatDownloadPesquisaView == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new DownloadPesquisaViewBinding((LinearLayout) rootView, View03,
          btnDonwloadMatDownloadPesquisaView, btnTranfBDMatDownloadPesquisaView,
          btnVoltarMatDownloadPesquisaView, linearDownload, progressDownloadMatDownloadPesquisaView,
          r11, binding_toolbarDownloadPesquisaView, txtEspacoDownloadPesquisaView, txtProgresso,
          txtTituloMatDownloadPesquisaView);
    }
    // getResourceName turns the numeric id into its full name, for example
    // "com.bralelix.pesquisa:id/txtProgresso", so the exception names the missing view readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
