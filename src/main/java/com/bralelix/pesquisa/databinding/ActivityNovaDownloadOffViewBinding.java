/*
 * Gives typed access to the widgets of the activity_nova_download_off_view layout, so callers use
 * final fields instead of repeated id lookups. The inflate overloads build the view tree from that
 * layout and pass it to bind. bind resolves each required child by id in a fixed order and passes
 * all of them to the private constructor. It can also wrap a tree that was inflated elsewhere.
 * Once built, a binding holds only these references, and getRoot returns the LinearLayout at the
 * top of the tree that the fields point into.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityNovaDownloadOffViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final View View03;

  public final Button btnDonwloadMat;

  public final Button btnTranfBDMat;

  public final Button btnVoltarMat;

  public final CheckBox chkQuationario;

  public final LinearLayout linearDownload;

  public final ProgressBar progressDownloadMat;

  public final LinearLayout r11;

  /**
   * Holds a nested binding for the toolbar rather than the raw View, so the toolbar's own children
   * are reached through this object.
   */
  public final ToolbarBinding toolbar;

  public final TextView txtProgresso;

  public final TextView txtTituloMat;

  /**
   * Private, so bind is the only way to get an instance, and bind passes a non-null reference for
   * every argument.
   */
  private ActivityNovaDownloadOffViewBinding(LinearLayout rootView, View View03,
      Button btnDonwloadMat, Button btnTranfBDMat, Button btnVoltarMat, CheckBox chkQuationario,
      LinearLayout linearDownload, ProgressBar progressDownloadMat, LinearLayout r11,
      ToolbarBinding toolbar, TextView txtProgresso, TextView txtTituloMat) {
    this.rootView = rootView;
    this.View03 = View03;
    this.btnDonwloadMat = btnDonwloadMat;
    this.btnTranfBDMat = btnTranfBDMat;
    this.btnVoltarMat = btnVoltarMat;
    this.chkQuationario = chkQuationario;
    this.linearDownload = linearDownload;
    this.progressDownloadMat = progressDownloadMat;
    this.r11 = r11;
    this.toolbar = toolbar;
    this.txtProgresso = txtProgresso;
    this.txtTituloMat = txtTituloMat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNovaDownloadOffViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Covers the detached case: with a null parent nothing is attached, and the inflater gives the
    // root no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNovaDownloadOffViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true, so parent only supplies
    // layout params and the explicit addView does the attaching. If attachToParent is true and
    // parent is null, the call fails at addView.
    View root = inflater.inflate(R.layout.activity_nova_download_off_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNovaDownloadOffViewBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before searching, so a break leaves id holding the first
    // missing view. Checks run in listed order: if both View03 and txtTituloMat are absent, the
    // error names View03.
    missingId: {
      id = R.id.View03;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }
      id = R.id.btnDonwloadMat;
      Button btnDonwloadMat = ViewBindings.findChildViewById(rootView, id);
      if (btnDonwloadMat == null) {
        break missingId;
      }
      id = R.id.btnTranfBDMat;
      Button btnTranfBDMat = ViewBindings.findChildViewById(rootView, id);
      if (btnTranfBDMat == null) {
        break missingId;
      }
      id = R.id.btnVoltarMat;
      Button btnVoltarMat = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltarMat == null) {
        break missingId;
      }
      id = R.id.chkQuationario;
      CheckBox chkQuationario = ViewBindings.findChildViewById(rootView, id);
      if (chkQuationario == null) {
        break missingId;
      }
      id = R.id.linearDownload;
      LinearLayout linearDownload = ViewBindings.findChildViewById(rootView, id);
      if (linearDownload == null) {
        break missingId;
      }
      id = R.id.progressDownloadMat;
      ProgressBar progressDownloadMat = ViewBindings.findChildViewById(rootView, id);
      if (progressDownloadMat == null) {
        break missingId;
      }
      id = R.id.r11;
      LinearLayout r11 = ViewBindings.findChildViewById(rootView, id);
      if (r11 == null) {
        break missingId;
      }
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);
      id = R.id.txtProgresso;
      TextView txtProgresso = ViewBindings.findChildViewById(rootView, id);
      if (txtProgresso == null) {
        break missingId;
      }
      id = R.id.txtTituloMat;
      TextView txtTituloMat = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloMat == null) {
        break missingId;
      }
      // The cast assumes the layout's root is a LinearLayout. Any other root type fails here with
      // ClassCastException even after every id was found.
      return new ActivityNovaDownloadOffViewBinding((LinearLayout) rootView, view1, btnDonwloadMat,
          btnTranfBDMat, btnVoltarMat, chkQuationario, linearDownload, progressDownloadMat, r11,
          binding_toolbar, txtProgresso, txtTituloMat);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message, and it throws its own exception if the id has no
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
