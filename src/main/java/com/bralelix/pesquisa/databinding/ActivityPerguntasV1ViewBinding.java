/*
 * Gives typed access to the widgets of the activity_perguntas_v1_view layout: two buttons, a
 * vertical and a horizontal scroll view, several linear containers, a text view and a toolbar.
 * Creating the tree with inflate or wrapping an existing one with bind both end in bind. bind
 * looks up each child by id in a fixed order, wraps the toolbar in a ToolbarBinding and calls the
 * private constructor. A missing id stops the process with an exception instead of yielding a
 * partial binding.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityPerguntasV1ViewBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnAnteriorV1;

  public final Button btnProximav1;

  public final LinearLayout linearMatriz;

  public final LinearLayout linearMidiasV1;

  public final LinearLayout linearPerguntasV1;

  public final LinearLayout r4;

  public final ScrollView scrollV1;

  public final HorizontalScrollView scrollVHV1;

  /**
   * Nested binding for the toolbar, produced by ToolbarBinding.bind inside bind.
   */
  public final ToolbarBinding toolbarPerguntaV1View;

  public final TextView txtPerguntaV1;

  /**
   * Reachable only from bind, so every field is set from a lookup that was checked for null.
   */
  private ActivityPerguntasV1ViewBinding(LinearLayout rootView, Button btnAnteriorV1,
      Button btnProximav1, LinearLayout linearMatriz, LinearLayout linearMidiasV1,
      LinearLayout linearPerguntasV1, LinearLayout r4, ScrollView scrollV1,
      HorizontalScrollView scrollVHV1, ToolbarBinding toolbarPerguntaV1View, TextView txtPerguntaV1) {
    this.rootView = rootView;
    this.btnAnteriorV1 = btnAnteriorV1;
    this.btnProximav1 = btnProximav1;
    this.linearMatriz = linearMatriz;
    this.linearMidiasV1 = linearMidiasV1;
    this.linearPerguntasV1 = linearPerguntasV1;
    this.r4 = r4;
    this.scrollV1 = scrollV1;
    this.scrollVHV1 = scrollVHV1;
    this.toolbarPerguntaV1View = toolbarPerguntaV1View;
    this.txtPerguntaV1 = txtPerguntaV1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPerguntasV1ViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerguntasV1ViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, since attachToRoot is false.
    // attaching happens through addView, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_perguntas_v1_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPerguntasV1ViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in listed order and each writes id first, so a break always leaves id set to the
    // first absent view. Missing btnProximav1 and txtPerguntaV1 together reports btnProximav1.
    missingId: {
      id = R.id.btnAnteriorV1;
      Button btnAnteriorV1 = ViewBindings.findChildViewById(rootView, id);
      if (btnAnteriorV1 == null) {
        break missingId;
      }
      id = R.id.btnProximav1;
      Button btnProximav1 = ViewBindings.findChildViewById(rootView, id);
      if (btnProximav1 == null) {
        break missingId;
      }
      id = R.id.linearMatriz;
      LinearLayout linearMatriz = ViewBindings.findChildViewById(rootView, id);
      if (linearMatriz == null) {
        break missingId;
      }
      id = R.id.linearMidiasV1;
      LinearLayout linearMidiasV1 = ViewBindings.findChildViewById(rootView, id);
      if (linearMidiasV1 == null) {
        break missingId;
      }
      id = R.id.linearPerguntasV1;
      LinearLayout linearPerguntasV1 = ViewBindings.findChildViewById(rootView, id);
      if (linearPerguntasV1 == null) {
        break missingId;
      }
      id = R.id.r4;
      LinearLayout r4 = ViewBindings.findChildViewById(rootView, id);
      if (r4 == null) {
        break missingId;
      }
      id = R.id.scrollV1;
      ScrollView scrollV1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollV1 == null) {
        break missingId;
      }
      id = R.id.scrollVHV1;
      // If the view with this id is not a HorizontalScrollView, the typed assignment fails with
      // ClassCastException rather than reaching the null check.
      HorizontalScrollView scrollVHV1 = ViewBindings.findChildViewById(rootView, id);
      if (scrollVHV1 == null) {
        break missingId;
      }
      id = R.id.toolbarPerguntaV1View;
      View toolbarPerguntaV1View = ViewBindings.findChildViewById(rootView, id);
      if (toolbarPerguntaV1View == null) {
        break missingId;
      }
      // The toolbar view is wrapped before txtPerguntaV1 is checked. If that last lookup fails,
      // this nested binding is discarded.
      ToolbarBinding binding_toolbarPerguntaV1View = ToolbarBinding.bind(toolbarPerguntaV1View);
      id = R.id.txtPerguntaV1;
      TextView txtPerguntaV1 = ViewBindings.findChildViewById(rootView, id);
      if (txtPerguntaV1 == null) {
        break missingId;
      }
      // Casting the root requires the layout's top element to be a LinearLayout. Otherwise a
      // ClassCastException is thrown after all lookups succeed.
      return new ActivityPerguntasV1ViewBinding((LinearLayout) rootView, btnAnteriorV1,
          btnProximav1, linearMatriz, linearMidiasV1, linearPerguntasV1, r4, scrollV1, scrollVHV1,
          binding_toolbarPerguntaV1View, txtPerguntaV1);
    }
    // Only reached by a break. The numeric id left by the failed step is turned into its resource
    // name so the message points to the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
