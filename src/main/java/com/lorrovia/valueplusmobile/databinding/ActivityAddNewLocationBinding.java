/*
 * Holds direct, typed references to the views of R.layout.activity_add_new_location so callers can
 * reach them without repeated lookups. Both inflate methods build the view tree and pass its root
 * to bind, and bind can also be called directly on a tree that already exists, so every path ends
 * in bind. bind looks up ten required child views in a fixed order. It either returns a binding
 * holding all of them or throws, naming the first view it could not find. The references are final
 * and never change after construction, and getRoot hands back the ConstraintLayout at the top of
 * the tree.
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

public final class ActivityAddNewLocationBinding implements ViewBinding {
  /**
   * Top of the tree. bind casts the view it receives to ConstraintLayout, so a layout with any
   * other root type fails with ClassCastException before this field is ever set.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView auditCard;

  @NonNull
  public final EditText auditLocationEdit;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout linearLayout5;

  @NonNull
  public final TextView locationViewText;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final EditText newDesc;

  @NonNull
  public final Button saveNewLocationButton;

  @NonNull
  public final Button validateLocationButton;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked every
   * argument for null before calling this.
   */
  private ActivityAddNewLocationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView auditCard, @NonNull EditText auditLocationEdit,
      @NonNull LinearLayout linearLayout3, @NonNull LinearLayout linearLayout4,
      @NonNull LinearLayout linearLayout5, @NonNull TextView locationViewText,
      @NonNull Toolbar myToolbar, @NonNull EditText newDesc, @NonNull Button saveNewLocationButton,
      @NonNull Button validateLocationButton) {
    this.rootView = rootView;
    this.auditCard = auditCard;
    this.auditLocationEdit = auditLocationEdit;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.linearLayout5 = linearLayout5;
    this.locationViewText = locationViewText;
    this.myToolbar = myToolbar;
    this.newDesc = newDesc;
    this.saveNewLocationButton = saveNewLocationButton;
    this.validateLocationButton = validateLocationButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached anywhere; the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static ActivityAddNewLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddNewLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root, which is what bind
    // needs. When attachToParent is true the root is added by hand below, and parent must then be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_add_new_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView should be the root of this layout; ViewBindings.findChildViewById searches the
   * children of rootView, not rootView itself.
   */
  @NonNull
  public static ActivityAddNewLocationBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.auditCard;
      TextView auditCard = ViewBindings.findChildViewById(rootView, id);
      if (auditCard == null) {
        break missingId;
      }

      id = R.id.auditLocationEdit;
      EditText auditLocationEdit = ViewBindings.findChildViewById(rootView, id);
      if (auditLocationEdit == null) {
        break missingId;
      }

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.linearLayout5;
      LinearLayout linearLayout5 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout5 == null) {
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

      id = R.id.newDesc;
      EditText newDesc = ViewBindings.findChildViewById(rootView, id);
      if (newDesc == null) {
        break missingId;
      }

      id = R.id.saveNewLocationButton;
      Button saveNewLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (saveNewLocationButton == null) {
        break missingId;
      }

      id = R.id.validateLocationButton;
      Button validateLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (validateLocationButton == null) {
        break missingId;
      }

      return new ActivityAddNewLocationBinding((ConstraintLayout) rootView, auditCard,
          auditLocationEdit, linearLayout3, linearLayout4, linearLayout5, locationViewText,
          myToolbar, newDesc, saveNewLocationButton, validateLocationButton);
    }
    // Example: if auditCard is found but auditLocationEdit is not, the block is left with id equal
    // to R.id.auditLocationEdit. getResourceName turns that into a name of the form
    // com.lorrovia.valueplusmobile:id/auditLocationEdit, which ends the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
