/*
 * Binds the activity_location_transfer layout by collecting its ConstraintLayout root and eight
 * required child views into final, public fields. The inflate overloads create the view tree and
 * always finish by calling bind. bind can also wrap a tree inflated elsewhere. bind walks the ids
 * one by one and stops at the first one it cannot find, which turns a layout that lacks a view
 * into an immediate exception rather than a binding with a null field.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

public final class ActivityLocationTransferBinding implements ViewBinding {
  /**
   * This is the same object passed to bind and later returned by getRoot, narrowed to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText dstComment;

  @NonNull
  public final EditText dstLocationEdit;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * This field is filled from R.id.my_toolbar, whose spelling differs from the field name.
   */
  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final Button saveAuditButton;

  @NonNull
  public final TextView sendStatusView;

  @NonNull
  public final EditText trackingNo;

  @NonNull
  public final Button validateReceiveButton;

  /**
   * This constructor is private, so every instance comes from bind with all nine references
   * already known to be non-null.
   */
  private ActivityLocationTransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText dstComment, @NonNull EditText dstLocationEdit,
      @NonNull LinearLayout linearLayout, @NonNull Toolbar myToolbar,
      @NonNull Button saveAuditButton, @NonNull TextView sendStatusView,
      @NonNull EditText trackingNo, @NonNull Button validateReceiveButton) {
    this.rootView = rootView;
    this.dstComment = dstComment;
    this.dstLocationEdit = dstLocationEdit;
    this.linearLayout = linearLayout;
    this.myToolbar = myToolbar;
    this.saveAuditButton = saveAuditButton;
    this.sendStatusView = sendStatusView;
    this.trackingNo = trackingNo;
    this.validateReceiveButton = validateReceiveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attachment, which leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when a parent is given. The parent then only shapes the
    // root's layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_location_transfer, parent, false);
    if (attachToParent) {
      // This needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationTransferBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id kept for the error message.
    int id;
    // The lookup order decides which id the error names. For example, if dstLocationEdit and
    // validateReceiveButton are both missing, id still holds R.id.dstLocationEdit when the block
    // is left.
    missingId: {
      id = R.id.dstComment;
      EditText dstComment = ViewBindings.findChildViewById(rootView, id);
      if (dstComment == null) {
        break missingId;
      }

      id = R.id.dstLocationEdit;
      EditText dstLocationEdit = ViewBindings.findChildViewById(rootView, id);
      if (dstLocationEdit == null) {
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

      id = R.id.saveAuditButton;
      Button saveAuditButton = ViewBindings.findChildViewById(rootView, id);
      if (saveAuditButton == null) {
        break missingId;
      }

      id = R.id.sendStatusView;
      TextView sendStatusView = ViewBindings.findChildViewById(rootView, id);
      if (sendStatusView == null) {
        break missingId;
      }

      id = R.id.trackingNo;
      EditText trackingNo = ViewBindings.findChildViewById(rootView, id);
      if (trackingNo == null) {
        break missingId;
      }

      id = R.id.validateReceiveButton;
      Button validateReceiveButton = ViewBindings.findChildViewById(rootView, id);
      if (validateReceiveButton == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or this cast throws after the lookups have
      // passed.
      return new ActivityLocationTransferBinding((ConstraintLayout) rootView, dstComment,
          dstLocationEdit, linearLayout, myToolbar, saveAuditButton, sendStatusView, trackingNo,
          validateReceiveButton);
    }
    // The message names the resource, e.g. "com.lorrovia.valueplusmobile:id/dstLocationEdit", rather
    // than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
