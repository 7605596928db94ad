/*
 * Wraps the activity_nova_pesquisa_view layout: one container, two list views and a toolbar held
 * as a nested binding. inflate creates the tree and calls bind. bind checks the four ids in order
 * and builds the binding, or throws naming the first id it could not find.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityNovaPesquisaViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout linearPesquisaMat;

  public final ListView listPesquisaOfflineMat;

  public final ListView listPesquisaOnlineMat;

  /**
   * Typed as ToolbarBinding, so the toolbar's children are reached through this nested binding.
   */
  public final ToolbarBinding toolbarNovaPesquisasView;

  private ActivityNovaPesquisaViewBinding(LinearLayout rootView, LinearLayout linearPesquisaMat,
      ListView listPesquisaOfflineMat, ListView listPesquisaOnlineMat,
      ToolbarBinding toolbarNovaPesquisasView) {
    this.rootView = rootView;
    this.linearPesquisaMat = linearPesquisaMat;
    this.listPesquisaOfflineMat = listPesquisaOfflineMat;
    this.listPesquisaOnlineMat = listPesquisaOnlineMat;
    this.toolbarNovaPesquisasView = toolbarNovaPesquisasView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNovaPesquisaViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created detached with no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNovaPesquisaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false and addView below attaches when asked. Asking to attach with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_nova_pesquisa_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNovaPesquisaViewBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so on a break it names the view that was missing. With
    // both lists absent, the offline list is reported because it is checked first.
    missingId: {
      id = R.id.linearPesquisaMat;
      LinearLayout linearPesquisaMat = ViewBindings.findChildViewById(rootView, id);
      if (linearPesquisaMat == null) {
        break missingId;
      }
      id = R.id.listPesquisaOfflineMat;
      ListView listPesquisaOfflineMat = ViewBindings.findChildViewById(rootView, id);
      if (listPesquisaOfflineMat == null) {
        break missingId;
      }
      id = R.id.listPesquisaOnlineMat;
      ListView listPesquisaOnlineMat = ViewBindings.findChildViewById(rootView, id);
      if (listPesquisaOnlineMat == null) {
        break missingId;
      }
      id = R.id.toolbarNovaPesquisasView;
      View toolbarNovaPesquisasView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarNovaPesquisasView == null) {
        break missingId;
      }
      // The raw toolbar view is turned into its own binding before the outer object is built.
      ToolbarBinding binding_toolbarNovaPesquisasView = ToolbarBinding.bind(toolbarNovaPesquisasView);
      return new ActivityNovaPesquisaViewBinding((LinearLayout) rootView, linearPesquisaMat,
          listPesquisaOfflineMat, listPesquisaOnlineMat, binding_toolbarNovaPesquisasView);
    }
    // getResourceName converts the failing numeric id into a readable package:type/name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
