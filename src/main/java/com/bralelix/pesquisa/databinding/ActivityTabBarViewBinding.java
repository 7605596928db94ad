/*
 * Binds the activity_tab_bar_view layout: a LinearLayout root with a Button, a LinearLayout, a
 * ViewPager, a SlidingTabLayout and an included toolbar section. The included section is not
 * exposed as a raw view but as a nested ToolbarBinding built from the view found under
 * R.id.toolbar. As in the other bindings, the inflate overloads feed bind, which verifies every
 * child before constructing the object.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.bralelix.pesquisa.R;
import com.bralelix.pesquisa.view.SlidingTabLayout;

public final class ActivityTabBarViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnFecharColetas;

  @NonNull
  public final LinearLayout linearToolbar;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final SlidingTabLayout tabs;

  /**
   * Holds a nested binding rather than a View, so callers reach the toolbar's own children through
   * this field.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityTabBarViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnFecharColetas, @NonNull LinearLayout linearToolbar,
      @NonNull ViewPager pager, @NonNull SlidingTabLayout tabs, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.btnFecharColetas = btnFecharColetas;
    this.linearToolbar = linearToolbar;
    this.pager = pager;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabBarViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabBarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout parameters here. Attachment happens below, and only if
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_tab_bar_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabBarViewBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // The four direct views are checked first and the toolbar last. A layout missing both pager
      // and toolbar therefore reports pager.
      id = R.id.btnFecharColetas;
      Button btnFecharColetas = ViewBindings.findChildViewById(rootView, id);
      if (btnFecharColetas == null) {
        break missingId;
      }

      id = R.id.linearToolbar;
      LinearLayout linearToolbar = ViewBindings.findChildViewById(rootView, id);
      if (linearToolbar == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabs;
      SlidingTabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // This is typed as a plain View because it is only passed on to ToolbarBinding.bind, not
      // stored.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // This runs only after the null check, so a missing toolbar id is reported by this class's
      // own exception rather than surfacing inside ToolbarBinding.bind.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ActivityTabBarViewBinding((LinearLayout) rootView, btnFecharColetas, linearToolbar,
          pager, tabs, binding_toolbar);
    }
    // The id holds whichever of the five ids was being checked when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
