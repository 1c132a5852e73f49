/*
 * Holds typed references to the nine required views of R.layout.activity_allocate: four EditText
 * inputs, two buttons, a TextView, a toolbar and a LinearLayout. Both inflate methods build the
 * tree and pass its root to bind, and bind may also be called directly on a tree inflated
 * elsewhere. bind checks each view in declaration order and either builds the binding or throws
 * for the first missing ID, so a returned binding never has a null view field.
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

public final class ActivityAllocateBinding implements ViewBinding {
  /**
   * The same view that was passed to bind; getRoot returns it so the caller can place the whole
   * tree.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText dstComment;

  @NonNull
  public final EditText dstEntityEdit;

  @NonNull
  public final EditText dstQuantityEdit;

  @NonNull
  public final LinearLayout linearLayout;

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
   * Only bind calls this, and only after every lookup has succeeded.
   */
  private ActivityAllocateBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText dstComment, @NonNull EditText dstEntityEdit,
      @NonNull EditText dstQuantityEdit, @NonNull LinearLayout linearLayout,
      @NonNull Toolbar myToolbar, @NonNull Button saveAuditButton, @NonNull TextView sendStatusView,
      @NonNull EditText trackingNo, @NonNull Button validateReceiveButton) {
    this.rootView = rootView;
    this.dstComment = dstComment;
    this.dstEntityEdit = dstEntityEdit;
    this.dstQuantityEdit = dstQuantityEdit;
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

  /**
   * Shorthand for inflating with no parent and no attachment; the returned root stays detached
   * until the caller adds it.
   */
  @NonNull
  public static ActivityAllocateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAllocateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree itself; with attachToParent true the root is added
    // afterwards, which needs a non-null parent. With a non-null parent and false, the parent only
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_allocate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the same order as the fields, so a layout missing several views reports only
   * the first of them.
   */
  @NonNull
  public static ActivityAllocateBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.dstComment;
      EditText dstComment = ViewBindings.findChildViewById(rootView, id);
      if (dstComment == null) {
        break missingId;
      }

      id = R.id.dstEntityEdit;
      EditText dstEntityEdit = ViewBindings.findChildViewById(rootView, id);
      if (dstEntityEdit == null) {
        break missingId;
      }

      id = R.id.dstQuantityEdit;
      EditText dstQuantityEdit = ViewBindings.findChildViewById(rootView, id);
      if (dstQuantityEdit == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // The resource ID is my_toolbar while the field is myToolbar; this line must follow the ID
      // used in the layout, not the field name.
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

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here even when every child was found.
      return new ActivityAllocateBinding((ConstraintLayout) rootView, dstComment, dstEntityEdit,
          dstQuantityEdit, linearLayout, myToolbar, saveAuditButton, sendStatusView, trackingNo,
          validateReceiveButton);
    }
    // Example: with dstComment present and dstEntityEdit absent, id still holds
    // R.id.dstEntityEdit, so the message names that entry rather than giving a generic failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
