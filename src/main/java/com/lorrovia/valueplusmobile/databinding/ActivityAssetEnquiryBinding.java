/*
 * Binds the eight required views of R.layout.activity_asset_enquiry to final fields: a
 * RecyclerView, two TextInputEditText fields, two buttons, a TextView, a toolbar and a
 * LinearLayout. Callers use either inflate method or call bind on an existing tree, and every path
 * ends in bind. bind looks up each view in turn and returns only when all of them are present.
 * Otherwise it throws NullPointerException naming the first absent ID, so no view field of a
 * returned binding is null.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityAssetEnquiryBinding implements ViewBinding {
  /**
   * The root given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView assetHistoryRecyclerView;

  @NonNull
  public final TextInputEditText assetNo;

  @NonNull
  public final Button enquireHistoryButton;

  @NonNull
  public final Button enquireTrackingNoButton;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextView sendStatusView;

  @NonNull
  public final TextInputEditText trackingNo;

  /**
   * Private; bind supplies only views it has already checked.
   */
  private ActivityAssetEnquiryBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView assetHistoryRecyclerView, @NonNull TextInputEditText assetNo,
      @NonNull Button enquireHistoryButton, @NonNull Button enquireTrackingNoButton,
      @NonNull LinearLayout linearLayout, @NonNull Toolbar myToolbar,
      @NonNull TextView sendStatusView, @NonNull TextInputEditText trackingNo) {
    this.rootView = rootView;
    this.assetHistoryRecyclerView = assetHistoryRecyclerView;
    this.assetNo = assetNo;
    this.enquireHistoryButton = enquireHistoryButton;
    this.enquireTrackingNoButton = enquireTrackingNoButton;
    this.linearLayout = linearLayout;
    this.myToolbar = myToolbar;
    this.sendStatusView = sendStatusView;
    this.trackingNo = trackingNo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is passed, so the root is not attached and receives no layout parameters from a
   * container.
   */
  @NonNull
  public static ActivityAssetEnquiryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssetEnquiryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root rather than the
    // parent, and that root is what bind receives. Attaching is done by addView below, which needs
    // parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_asset_enquiry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast: lookups stop at the first null, so later views are not searched once one is
   * missing.
   */
  @NonNull
  public static ActivityAssetEnquiryBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.assetHistoryRecyclerView;
      RecyclerView assetHistoryRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (assetHistoryRecyclerView == null) {
        break missingId;
      }

      id = R.id.assetNo;
      TextInputEditText assetNo = ViewBindings.findChildViewById(rootView, id);
      if (assetNo == null) {
        break missingId;
      }

      id = R.id.enquireHistoryButton;
      Button enquireHistoryButton = ViewBindings.findChildViewById(rootView, id);
      if (enquireHistoryButton == null) {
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

      // The layout ID is my_toolbar, not myToolbar; the field name differs from the ID.
      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.sendStatusView;
      TextView sendStatusView = ViewBindings.findChildViewById(rootView, id);
      if (sendStatusView == null) {
        break missingId;
      }

      id = R.id.trackingNo;
      TextInputEditText trackingNo = ViewBindings.findChildViewById(rootView, id);
      if (trackingNo == null) {
        break missingId;
      }

      // Reached only when all eight lookups have succeeded; the cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new ActivityAssetEnquiryBinding((ConstraintLayout) rootView, assetHistoryRecyclerView,
          assetNo, enquireHistoryButton, enquireTrackingNoButton, linearLayout, myToolbar,
          sendStatusView, trackingNo);
    }
    // Example: if only trackingNo is missing, every earlier check passes and id ends as
    // R.id.trackingNo. The message then reads "Missing required view with ID: " followed by its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
