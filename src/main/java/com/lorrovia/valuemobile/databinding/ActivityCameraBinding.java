/*
 * Gives typed access to the camera view and the three floating buttons of the activity_camera
 * layout. bind looks each one up once by id and throws if any is missing, so a built binding
 * always holds all four views.
 */
package com.lorrovia.valuemobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.lorrovia.valuemobile.R;
import io.fotoapparat.view.CameraView;

/**
 * Typed handles to the views of layout activity_camera, found once in bind.
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final FloatingActionButton fabCamera;

  @NonNull
  public final FloatingActionButton fabFlash;

  @NonNull
  public final FloatingActionButton fabSwitchCamera;

  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull CameraView cameraView,
      @NonNull FloatingActionButton fabCamera,
      @NonNull FloatingActionButton fabFlash,
      @NonNull FloatingActionButton fabSwitchCamera) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.fabCamera = fabCamera;
    this.fabFlash = fabFlash;
    this.fabSwitchCamera = fabSwitchCamera;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards makes bind always receive
    // the layout's own root; with true the inflater would return parent instead. attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being looked up, so a break leaves the first missing view's id for
    // the error below. Lookups run in field order and stop at the first null.
    missingId: {
      id = R.id.cameraView;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.fabCamera;
      FloatingActionButton fabCamera = ViewBindings.findChildViewById(rootView, id);
      if (fabCamera == null) {
        break missingId;
      }

      id = R.id.fabFlash;
      FloatingActionButton fabFlash = ViewBindings.findChildViewById(rootView, id);
      if (fabFlash == null) {
        break missingId;
      }

      id = R.id.fabSwitchCamera;
      FloatingActionButton fabSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (fabSwitchCamera == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other root type
      // throws ClassCastException.
      return new ActivityCameraBinding((ConstraintLayout) rootView, cameraView, fabCamera, fabFlash, fabSwitchCamera);
    }
    // getResourceName returns the package:type/name form, so a missing fabFlash is reported by its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
