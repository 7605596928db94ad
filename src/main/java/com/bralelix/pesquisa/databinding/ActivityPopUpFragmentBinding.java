/*
 * Holds typed references to the views of the activity_pop_up_fragment layout: a RelativeLayout
 * root with a Button, a LinearLayout, a RadioGroup, a ScrollView and a TextView. Both inflate
 * overloads end in bind, and callers that already have an inflated root can call bind directly.
 * bind looks up each required child by id and builds an instance only when all five are found, so
 * every public field of an existing instance is non-null.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityPopUpFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnFechar2f;

  @NonNull
  public final LinearLayout linearSetor2f;

  @NonNull
  public final RadioGroup radioPopUp2f;

  @NonNull
  public final ScrollView scrollPopUp2;

  @NonNull
  public final TextView txtSetorPop2;

  /**
   * Private, so the only way to get an instance is through bind, after each view has been checked.
   */
  private ActivityPopUpFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnFechar2f, @NonNull LinearLayout linearSetor2f,
      @NonNull RadioGroup radioPopUp2f, @NonNull ScrollView scrollPopUp2,
      @NonNull TextView txtSetorPop2) {
    this.rootView = rootView;
    this.btnFechar2f = btnFechar2f;
    this.linearSetor2f = linearSetor2f;
    this.radioPopUp2f = radioPopUp2f;
    this.scrollPopUp2 = scrollPopUp2;
    this.txtSetorPop2 = txtSetorPop2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflated root takes no layout parameters from a container and is not
   * attached to one.
   */
  @NonNull
  public static ActivityPopUpFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPopUpFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent for layout parameters, and
    // attaching is done by hand below. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_pop_up_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPopUpFragmentBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Ids are checked in field order and the first absent one ends the search. A layout missing
      // both linearSetor2f and txtSetorPop2 reports only linearSetor2f.
      id = R.id.btnFechar2f;
      Button btnFechar2f = ViewBindings.findChildViewById(rootView, id);
      if (btnFechar2f == null) {
        break missingId;
      }

      id = R.id.linearSetor2f;
      LinearLayout linearSetor2f = ViewBindings.findChildViewById(rootView, id);
      if (linearSetor2f == null) {
        break missingId;
      }

      id = R.id.radioPopUp2f;
      RadioGroup radioPopUp2f = ViewBindings.findChildViewById(rootView, id);
      if (radioPopUp2f == null) {
        break missingId;
      }

      id = R.id.scrollPopUp2;
      ScrollView scrollPopUp2 = ViewBindings.findChildViewById(rootView, id);
      if (scrollPopUp2 == null) {
        break missingId;
      }

      id = R.id.txtSetorPop2;
      TextView txtSetorPop2 = ViewBindings.findChildViewById(rootView, id);
      if (txtSetorPop2 == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new ActivityPopUpFragmentBinding((RelativeLayout) rootView, btnFechar2f,
          linearSetor2f, radioPopUp2f, scrollPopUp2, txtSetorPop2);
    }
    // This line is reached only through a break. getResourceName gives the full package:id/name
    // form, so a missing radioPopUp2f produces a message ending in id/radioPopUp2f.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
