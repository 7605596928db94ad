/*
 * Wraps the activity_tab_detalhes_novo_view layout, a LinearLayout root with one required child,
 * linearColetasMat. inflate creates the tree and calls bind. bind fails fast with a named
 * NullPointerException when the child is missing, so an existing instance always has both fields
 * set.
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

public final class ActivityTabDetalhesNovoViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearColetasMat;

  /**
   * Reached only from bind, after linearColetasMat has been checked.
   */
  private ActivityTabDetalhesNovoViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearColetasMat) {
    this.rootView = rootView;
    this.linearColetasMat = linearColetasMat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabDetalhesNovoViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabDetalhesNovoViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout parameters but not for attaching. Attaching is done by the
    // addView below only when asked, and a null parent then throws.
    View root = inflater.inflate(R.layout.activity_tab_detalhes_novo_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabDetalhesNovoViewBinding bind(@NonNull View rootView) {
    // With a single required view, a labeled block is unnecessary; the id is looked up once and
    // reused in the error path.
    LinearLayout linearColetasMat =
        ViewBindings.findChildViewById(rootView, R.id.linearColetasMat);
    if (linearColetasMat == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.linearColetasMat);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the layout root to be a LinearLayout.
    return new ActivityTabDetalhesNovoViewBinding((LinearLayout) rootView, linearColetasMat);
  }
}
