/*
 * Collects the five required views of R.layout.activity_asset_browse, among them a RecyclerView, a
 * button and a TextInputEditText, behind typed final fields. inflate builds the tree and forwards
 * it to bind. bind finds each view by ID and either returns a complete binding or throws, naming
 * the first view that is missing.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityAssetBrowseBinding implements ViewBinding {
  /**
   * Root of the tree, returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView assetListRecyclerView;

  @NonNull
  public final Button enquireTrackingNoButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextInputEditText range;

  /**
   * Reachable only from bind, so every argument here has already passed a null check.
   */
  private ActivityAssetBrowseBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView assetListRecyclerView, @NonNull Button enquireTrackingNoButton,
      @NonNull LinearLayout linearLayout, @NonNull Toolbar myToolbar,
      @NonNull TextInputEditText range) {
    this.rootView = rootView;
    this.assetListRecyclerView = assetListRecyclerView;
    this.enquireTrackingNoButton = enquireTrackingNoButton;
    this.linearLayout = linearLayout;
    this.myToolbar = myToolbar;
    this.range = range;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssetBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssetBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and attaches afterwards only when asked. Keeping attachToRoot
    // false makes inflate return the layout root for bind, and a true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_asset_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAssetBrowseBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.assetListRecyclerView;
      RecyclerView assetListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (assetListRecyclerView == null) {
        break missingId;
      }

      id = R.id.enquireTrackingNoButton;
      Button enquireTrackingNoButton = ViewBindings.findChildViewById(rootView, id);
      if (enquireTrackingNoButton == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.range;
      TextInputEditText range = ViewBindings.findChildViewById(rootView, id);
      if (range == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after all five
      // lookups have succeeded.
      return new ActivityAssetBrowseBinding((ConstraintLayout) rootView, assetListRecyclerView,
          enquireTrackingNoButton, linearLayout, myToolbar, range);
    }
    // getResourceName returns the full package:type/entry name, for example
    // com.lorrovia.valueplusmobile:id/range when range is the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
