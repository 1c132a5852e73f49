/*
 * Holds typed references to the nine required child views of the activity_de_allocate layout and
 * to its ConstraintLayout root. Both inflate overloads inflate the layout and pass the new tree to
 * bind. bind can also be called directly on a tree that already exists. bind looks up every child
 * by id and constructs the object only when all of them are found; otherwise it throws. A returned
 * binding therefore never has a null field, and its final fields keep pointing at the same views
 * for the object's life.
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

public final class ActivityDeAllocateBinding implements ViewBinding {
  /**
   * getRoot returns this field. It is the view given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText dstAllocNoEdit;

  @NonNull
  public final EditText dstComment;

  @NonNull
  public final EditText dstQuantityEdit;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * This field is filled from R.id.my_toolbar, so the resource id and the field name are spelled
   * differently.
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

  private ActivityDeAllocateBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText dstAllocNoEdit, @NonNull EditText dstComment,
      @NonNull EditText dstQuantityEdit, @NonNull LinearLayout linearLayout,
      @NonNull Toolbar myToolbar, @NonNull Button saveAuditButton,
      @NonNull TextView sendStatusView, @NonNull EditText trackingNo,
      @NonNull Button validateReceiveButton) {
    this.rootView = rootView;
    this.dstAllocNoEdit = dstAllocNoEdit;
    this.dstComment = dstComment;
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

  @NonNull
  public static ActivityDeAllocateBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent-specific layout params and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeAllocateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params that suit it. Attachment
    // stays false here and is done by addView below when requested.
    View root = inflater.inflate(R.layout.activity_de_allocate, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeAllocateBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id kept for the error message.
    int id;
    // Lookups run in a fixed order, so when several views are missing, only the first one in that
    // order is reported. For example, with both dstComment and trackingNo absent, the block exits
    // while id is R.id.dstComment.
    missingId: {
      id = R.id.dstAllocNoEdit;
      EditText dstAllocNoEdit = ViewBindings.findChildViewById(rootView, id);
      if (dstAllocNoEdit == null) {
        break missingId;
      }

      id = R.id.dstComment;
      EditText dstComment = ViewBindings.findChildViewById(rootView, id);
      if (dstComment == null) {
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

      // Even with every child found, this cast throws ClassCastException if the layout's root is
      // not a ConstraintLayout.
      return new ActivityDeAllocateBinding((ConstraintLayout) rootView, dstAllocNoEdit, dstComment,
          dstQuantityEdit, linearLayout, myToolbar, saveAuditButton, sendStatusView, trackingNo,
          validateReceiveButton);
    }
    // The full name, e.g. "com.lorrovia.valueplusmobile:id/dstAllocNoEdit", is reported instead of a
    // bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
