/*
 * Holds typed references to the twenty-one child views of the activity_asset_maintenance layout,
 * so callers reach its buttons, spinners, text inputs and containers through fields instead of
 * repeated id lookups. Both inflate overloads load that layout and pass the root to bind, or a
 * caller can hand an already inflated root straight to bind. bind resolves every child before it
 * builds the instance, so an object exists only when all fields are non-null. The first absent id
 * stops the lookups with a NullPointerException that names it.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Every field is final and set once in the private constructor, so an instance keeps pointing at
 * the same views for its whole life.
 */
public final class ActivityAssetMaintenanceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the ConstraintLayout type rather
   * than a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addbutton;

  @NonNull
  public final TextInputEditText assetNo;

  @NonNull
  public final LinearLayout buttonholder;

  /**
   * Filled from R.id.cancel_button, so the field name does not match the layout id letter for
   * letter.
   */
  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final Spinner costCentreSpinner;

  @NonNull
  public final Button deletebutton;

  @NonNull
  public final TextInputEditText description;

  @NonNull
  public final Spinner familySpinner;

  @NonNull
  public final LinearLayout familyvalues;

  @NonNull
  public final Button fetchbutton;

  /**
   * Filled from R.id.images_button, so search the layout for that id rather than for the field
   * name.
   */
  @NonNull
  public final Button imagesButton;

  @NonNull
  public final Spinner inspectCodeSpinner;

  @NonNull
  public final TextInputEditText location;

  /**
   * Filled from R.id.my_linearlayout, and myScrollview and myToolbar likewise come from ids with
   * underscores.
   */
  @NonNull
  public final LinearLayout myLinearlayout;

  @NonNull
  public final ScrollView myScrollview;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextInputEditText quantity;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputEditText status;

  @NonNull
  public final TextInputEditText trackingNo;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null; the constructor stores references and does no lookups.
   */
  private ActivityAssetMaintenanceBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addbutton, @NonNull TextInputEditText assetNo,
      @NonNull LinearLayout buttonholder, @NonNull Button cancelButton,
      @NonNull Spinner categorySpinner, @NonNull Spinner costCentreSpinner,
      @NonNull Button deletebutton, @NonNull TextInputEditText description,
      @NonNull Spinner familySpinner, @NonNull LinearLayout familyvalues,
      @NonNull Button fetchbutton, @NonNull Button imagesButton, @NonNull Spinner inspectCodeSpinner,
      @NonNull TextInputEditText location, @NonNull LinearLayout myLinearlayout,
      @NonNull ScrollView myScrollview, @NonNull Toolbar myToolbar,
      @NonNull TextInputEditText quantity, @NonNull Button saveButton,
      @NonNull TextInputEditText status, @NonNull TextInputEditText trackingNo) {
    this.rootView = rootView;
    this.addbutton = addbutton;
    this.assetNo = assetNo;
    this.buttonholder = buttonholder;
    this.cancelButton = cancelButton;
    this.categorySpinner = categorySpinner;
    this.costCentreSpinner = costCentreSpinner;
    this.deletebutton = deletebutton;
    this.description = description;
    this.familySpinner = familySpinner;
    this.familyvalues = familyvalues;
    this.fetchbutton = fetchbutton;
    this.imagesButton = imagesButton;
    this.inspectCodeSpinner = inspectCodeSpinner;
    this.location = location;
    this.myLinearlayout = myLinearlayout;
    this.myScrollview = myScrollview;
    this.myToolbar = myToolbar;
    this.quantity = quantity;
    this.saveButton = saveButton;
    this.status = status;
    this.trackingNo = trackingNo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root object on every call, never a copy or a fresh inflation.
    return rootView;
  }

  @NonNull
  public static ActivityAssetMaintenanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-based layout parameters and is attached nowhere, so
    // the caller must place getRoot() into a hierarchy itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssetMaintenanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root get layout parameters suited to that parent. attachToRoot stays
    // false so inflate returns the layout root itself rather than the parent, which is what bind
    // must receive.
    View root = inflater.inflate(R.layout.activity_asset_maintenance, parent, false);
    // Attaching is done by hand instead; a true flag with a null parent fails with a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a ConstraintLayout holding all the ids below. A root of
   * another type passes every lookup and then fails with a ClassCastException at the final cast.
   */
  @NonNull
  public static ActivityAssetMaintenanceBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.addbutton;
      // findChildViewById searches beneath the root rather than the root itself and yields null
      // when no view has the id. A view of the wrong type fails the cast to the local's declared
      // type.
      Button addbutton = ViewBindings.findChildViewById(rootView, id);
      if (addbutton == null) {
        // Leaves the labeled block and skips every later lookup and the constructor, while id
        // still holds the id that was not found.
        break missingId;
      }

      id = R.id.assetNo;
      TextInputEditText assetNo = ViewBindings.findChildViewById(rootView, id);
      if (assetNo == null) {
        break missingId;
      }

      id = R.id.buttonholder;
      LinearLayout buttonholder = ViewBindings.findChildViewById(rootView, id);
      if (buttonholder == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.categorySpinner;
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.costCentreSpinner;
      Spinner costCentreSpinner = ViewBindings.findChildViewById(rootView, id);
      if (costCentreSpinner == null) {
        break missingId;
      }

      id = R.id.deletebutton;
      Button deletebutton = ViewBindings.findChildViewById(rootView, id);
      if (deletebutton == null) {
        break missingId;
      }

      id = R.id.description;
      TextInputEditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.familySpinner;
      Spinner familySpinner = ViewBindings.findChildViewById(rootView, id);
      if (familySpinner == null) {
        break missingId;
      }

      id = R.id.familyvalues;
      LinearLayout familyvalues = ViewBindings.findChildViewById(rootView, id);
      if (familyvalues == null) {
        break missingId;
      }

      id = R.id.fetchbutton;
      Button fetchbutton = ViewBindings.findChildViewById(rootView, id);
      if (fetchbutton == null) {
        break missingId;
      }

      id = R.id.images_button;
      Button imagesButton = ViewBindings.findChildViewById(rootView, id);
      if (imagesButton == null) {
        break missingId;
      }

      id = R.id.inspectCodeSpinner;
      Spinner inspectCodeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (inspectCodeSpinner == null) {
        break missingId;
      }

      id = R.id.location;
      TextInputEditText location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.my_linearlayout;
      LinearLayout myLinearlayout = ViewBindings.findChildViewById(rootView, id);
      if (myLinearlayout == null) {
        break missingId;
      }

      id = R.id.my_scrollview;
      ScrollView myScrollview = ViewBindings.findChildViewById(rootView, id);
      if (myScrollview == null) {
        break missingId;
      }

      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.quantity;
      TextInputEditText quantity = ViewBindings.findChildViewById(rootView, id);
      if (quantity == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.status;
      TextInputEditText status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.trackingNo;
      TextInputEditText trackingNo = ViewBindings.findChildViewById(rootView, id);
      if (trackingNo == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups found a view.
      return new ActivityAssetMaintenanceBinding((ConstraintLayout) rootView, addbutton, assetNo,
          buttonholder, cancelButton, categorySpinner, costCentreSpinner, deletebutton, description,
          familySpinner, familyvalues, fetchbutton, imagesButton, inspectCodeSpinner, location,
          myLinearlayout, myScrollview, myToolbar, quantity, saveButton, status, trackingNo);
    }
    // Example: if the layout has addbutton, assetNo and buttonholder but lacks cancel_button, the
    // fourth check breaks out with id set to R.id.cancel_button, and getResourceName gives a name
    // ending in id/cancel_button.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported, so supplying it can expose another
    // missing id further down the list.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
