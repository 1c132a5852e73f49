/*
 * Wraps the activity_audit_detail layout and exposes nine of its child views, among them a
 * RecyclerView and two LinearLayouts, as non-null fields. inflate loads the layout and passes the
 * root to bind. bind looks up each id in a fixed order and constructs the object only when all
 * nine are present. Otherwise it throws a NullPointerException naming the first id not found.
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

/**
 * Fields are final, so a binding never switches to another view tree after bind returns it.
 */
public final class ActivityAuditDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSpinner auditCardSpinner;

  @NonNull
  public final EditText auditLocationEdit;

  /**
   * bind only locates this RecyclerView and sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView auditStatusRecyclerView;

  @NonNull
  public final TextView auditcarViewText;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout locationLayout;

  @NonNull
  public final TextView locationViewText;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final Button validateLocationButton;

  /**
   * Private, so only bind can pass it views, and it stores them without checks.
   */
  private ActivityAuditDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner auditCardSpinner, @NonNull EditText auditLocationEdit,
      @NonNull RecyclerView auditStatusRecyclerView, @NonNull TextView auditcarViewText,
      @NonNull LinearLayout linearLayout, @NonNull LinearLayout locationLayout,
      @NonNull TextView locationViewText, @NonNull Toolbar myToolbar,
      @NonNull Button validateLocationButton) {
    this.rootView = rootView;
    this.auditCardSpinner = auditCardSpinner;
    this.auditLocationEdit = auditLocationEdit;
    this.auditStatusRecyclerView = auditStatusRecyclerView;
    this.auditcarViewText = auditcarViewText;
    this.linearLayout = linearLayout;
    this.locationLayout = locationLayout;
    this.locationViewText = locationViewText;
    this.myToolbar = myToolbar;
    this.validateLocationButton = validateLocationButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuditDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller decides where getRoot() is placed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuditDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attachToRoot false makes inflate return the layout root, which bind needs, instead
    // of the parent.
    View root = inflater.inflate(R.layout.activity_audit_detail, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuditDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.auditCardSpinner;
      AppCompatSpinner auditCardSpinner = ViewBindings.findChildViewById(rootView, id);
      if (auditCardSpinner == null) {
        break missingId;
      }

      id = R.id.auditLocationEdit;
      EditText auditLocationEdit = ViewBindings.findChildViewById(rootView, id);
      if (auditLocationEdit == null) {
        break missingId;
      }

      id = R.id.auditStatusRecyclerView;
      // Assigning to a RecyclerView local throws a ClassCastException if a different view type
      // holds this id.
      RecyclerView auditStatusRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (auditStatusRecyclerView == null) {
        break missingId;
      }

      id = R.id.auditcarViewText;
      TextView auditcarViewText = ViewBindings.findChildViewById(rootView, id);
      if (auditcarViewText == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.locationLayout;
      LinearLayout locationLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationLayout == null) {
        break missingId;
      }

      id = R.id.locationViewText;
      TextView locationViewText = ViewBindings.findChildViewById(rootView, id);
      if (locationViewText == null) {
        break missingId;
      }

      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.validateLocationButton;
      Button validateLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (validateLocationButton == null) {
        break missingId;
      }

      // Reached only when none of the nine lookups broke out of the block.
      return new ActivityAuditDetailBinding((ConstraintLayout) rootView, auditCardSpinner,
          auditLocationEdit, auditStatusRecyclerView, auditcarViewText, linearLayout,
          locationLayout, locationViewText, myToolbar, validateLocationButton);
    }
    // Example: if only locationLayout is missing, the sixth check breaks out with its id, and the
    // message ends with id/locationLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
