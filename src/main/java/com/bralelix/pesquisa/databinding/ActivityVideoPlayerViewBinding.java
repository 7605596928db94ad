/*
 * Exposes the VideoView of the activity_video_player_view layout, whose root is a RelativeLayout.
 * The inflate overloads produce the tree and pass it to bind. bind checks that the video child is
 * present before building the instance, and otherwise throws with the child's resource name.
 */
package com.bralelix.pesquisa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bralelix.pesquisa.R;

public final class ActivityVideoPlayerViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final VideoView video;

  /**
   * Private, so every instance comes from bind with the VideoView already found.
   */
  private ActivityVideoPlayerViewBinding(@NonNull RelativeLayout rootView,
      @NonNull VideoView video) {
    this.rootView = rootView;
    this.video = video;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached, and addView runs only when attachToParent is true. In that
    // case parent must not be null.
    View root = inflater.inflate(R.layout.activity_video_player_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerViewBinding bind(@NonNull View rootView) {
    // This searches the children of rootView by id; a null result means the layout lacks
    // R.id.video.
    VideoView video = ViewBindings.findChildViewById(rootView, R.id.video);
    if (video == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.video);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a RelativeLayout throws ClassCastException here.
    return new ActivityVideoPlayerViewBinding((RelativeLayout) rootView, video);
  }
}
