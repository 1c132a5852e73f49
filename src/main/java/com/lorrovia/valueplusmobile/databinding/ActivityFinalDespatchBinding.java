/*
 * Gives typed access to the eight required children and the ConstraintLayout root of the
 * activity_final_despatch layout. A binding comes either from inflate, which inflates the layout
 * and forwards the tree, or straight from bind on an existing tree. bind resolves each id in turn
 * and either returns a fully populated binding or throws for the first id it cannot find. No
 * partially filled instance can exist, because the constructor is private and reached only after
 * all lookups succeed.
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

public final class ActivityFinalDespatchBinding implements ViewBinding {
  /**
   * bind stores its argument here after casting it to ConstraintLayout, and getRoot hands the same
   * object back.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText dstComment;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * The field is filled from R.id.my_toolbar, not from an id spelled like this field.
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
  public final EditText upliftmentNo;

  @NonNull
  public final Button validateReceiveButton;

  /**
   * The arguments arrive already checked for null by bind, in the same order as the fields.
   */
  private ActivityFinalDespatchBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText dstComment, @NonNull LinearLayout linearLayout,
      @NonNull Toolbar myToolbar, @NonNull Button saveAuditButton,
      @NonNull TextView sendStatusView, @NonNull EditText trackingNo,
      @NonNull EditText upliftmentNo, @NonNull Button validateReceiveButton) {
    this.rootView = rootView;
    this.dstComment = dstComment;
    this.linearLayout = linearLayout;
    this.myToolbar = myToolbar;
    this.saveAuditButton = saveAuditButton;
    this.sendStatusView = sendStatusView;
    this.trackingNo = trackingNo;
    this.upliftmentNo = upliftmentNo;
    this.validateReceiveButton = validateReceiveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFinalDespatchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the caller must add the returned root to
    // a view hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFinalDespatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root's layout params for
    // that parent without adding it. The addView call below does the attaching.
    View root = inflater.inflate(R.layout.activity_final_despatch, parent, false);
    if (attachToParent) {
      // Calling this overload with attachToParent true and a null parent fails at addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFinalDespatchBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id kept for the error message.
    int id;
    // Because upliftmentNo is checked after trackingNo, a tree lacking both fails with the
    // trackingNo id, not the upliftmentNo one.
    missingId: {
      id = R.id.dstComment;
      EditText dstComment = ViewBindings.findChildViewById(rootView, id);
      if (dstComment == null) {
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

      id = R.id.upliftmentNo;
      EditText upliftmentNo = ViewBindings.findChildViewById(rootView, id);
      if (upliftmentNo == null) {
        break missingId;
      }

      id = R.id.validateReceiveButton;
      Button validateReceiveButton = ViewBindings.findChildViewById(rootView, id);
      if (validateReceiveButton == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after all children
      // have been found.
      return new ActivityFinalDespatchBinding((ConstraintLayout) rootView, dstComment, linearLayout,
          myToolbar, saveAuditButton, sendStatusView, trackingNo, upliftmentNo,
          validateReceiveButton);
    }
    // This yields a name such as "com.lorrovia.valueplusmobile:id/upliftmentNo" for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
