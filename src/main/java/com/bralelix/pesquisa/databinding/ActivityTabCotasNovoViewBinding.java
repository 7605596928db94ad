/*
 * Gives typed access to the single required child, linearCotasMat, of the
 * activity_tab_cotas_novo_view layout, whose root is a LinearLayout. The inflate overloads create
 * the view tree and pass it to bind. bind looks the child up by id and throws with its resource
 * name if it is absent.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityTabCotasNovoViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearCotasMat;

  /**
   * Private, so instances exist only after bind has found linearCotasMat.
   */
  private ActivityTabCotasNovoViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearCotasMat) {
    this.rootView = rootView;
    this.linearCotasMat = linearCotasMat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabCotasNovoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabCotasNovoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached. Only an explicit attachToParent of true adds it to parent,
    // which must then be non-null.
    View root = inflater.inflate(R.layout.activity_tab_cotas_novo_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabCotasNovoViewBinding bind(@NonNull View rootView) {
    // The lookup searches below rootView, not rootView itself, so the root cannot stand in for
    // this child.
    LinearLayout linearCotasMat = ViewBindings.findChildViewById(rootView, R.id.linearCotasMat);
    if (linearCotasMat == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.linearCotasMat);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout or this cast throws ClassCastException.
    return new ActivityTabCotasNovoViewBinding((LinearLayout) rootView, linearCotasMat);
  }
}
