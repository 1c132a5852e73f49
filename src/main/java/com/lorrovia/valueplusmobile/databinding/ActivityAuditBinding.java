/*
 * Binds the activity_audit layout by finding its nineteen required child views (spinners, edit
 * texts, labels, three buttons and a toolbar) and keeping them as final fields. inflate loads the
 * layout, optionally adds it to a parent by hand, and hands the root to bind. bind searches for
 * each id in turn and builds the instance only after every search succeeds. A missing id ends the
 * search at once and is reported by its resource name in a NullPointerException.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

/**
 * Instances can only be made through bind or inflate, and each one wraps exactly one inflated
 * tree.
 */
public final class ActivityAuditBinding implements ViewBinding {
  /**
   * The top of the bound tree, returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as the AppCompat spinner type, so the layout must hold a view assignable to it under
   * this id, or bind fails on a cast.
   */
  @NonNull
  public final AppCompatSpinner assetConditionSpinner;

  @NonNull
  public final TextView assetConditionView;

  @NonNull
  public final EditText assetQuantity;

  @NonNull
  public final TextView assetQuantityView;

  @NonNull
  public final AppCompatSpinner auditCardSpinner;

  @NonNull
  public final EditText auditComment;

  @NonNull
  public final EditText auditLocationEdit;

  @NonNull
  public final TextView auditcarViewText;

  @NonNull
  public final TextView cardCountViewText;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView locationViewText;

  /**
   * This is the AndroidX Toolbar, found under the id my_toolbar.
   */
  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final EditText newAltAsset;

  @NonNull
  public final EditText newDesc;

  @NonNull
  public final EditText newProdSerial;

  @NonNull
  public final EditText trackingNo;

  @NonNull
  public final Button validateLocationButton;

  @NonNull
  public final Button validateReceiveButton;

  /**
   * Paired with validateReceiveButton, and each needs its own distinct id in the layout.
   */
  @NonNull
  public final Button validateReceiveButton3;

  /**
   * Does no checking of its own and relies on bind to supply non-null views in this exact
   * parameter order.
   */
  private ActivityAuditBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner assetConditionSpinner, @NonNull TextView assetConditionView,
      @NonNull EditText assetQuantity, @NonNull TextView assetQuantityView,
      @NonNull AppCompatSpinner auditCardSpinner, @NonNull EditText auditComment,
      @NonNull EditText auditLocationEdit, @NonNull TextView auditcarViewText,
      @NonNull TextView cardCountViewText, @NonNull LinearLayout linearLayout,
      @NonNull TextView locationViewText, @NonNull Toolbar myToolbar, @NonNull EditText newAltAsset,
      @NonNull EditText newDesc, @NonNull EditText newProdSerial, @NonNull EditText trackingNo,
      @NonNull Button validateLocationButton, @NonNull Button validateReceiveButton,
      @NonNull Button validateReceiveButton3) {
    this.rootView = rootView;
    this.assetConditionSpinner = assetConditionSpinner;
    this.assetConditionView = assetConditionView;
    this.assetQuantity = assetQuantity;
    this.assetQuantityView = assetQuantityView;
    this.auditCardSpinner = auditCardSpinner;
    this.auditComment = auditComment;
    this.auditLocationEdit = auditLocationEdit;
    this.auditcarViewText = auditcarViewText;
    this.cardCountViewText = cardCountViewText;
    this.linearLayout = linearLayout;
    this.locationViewText = locationViewText;
    this.myToolbar = myToolbar;
    this.newAltAsset = newAltAsset;
    this.newDesc = newDesc;
    this.newProdSerial = newProdSerial;
    this.trackingNo = trackingNo;
    this.validateLocationButton = validateLocationButton;
    this.validateReceiveButton = validateReceiveButton;
    this.validateReceiveButton3 = validateReceiveButton3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Gives generic ViewBinding callers the screen's root without exposing the private field.
    return rootView;
  }

  @NonNull
  public static ActivityAuditBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's own root, which bind needs;
    // parent is still used to size the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_audit, parent, false);
    if (attachToParent) {
      // Only the caller's flag attaches the root, and a null parent here throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuditBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.assetConditionSpinner;
      // Each result is checked before the next search, so the lookup order decides which missing
      // id is named.
      AppCompatSpinner assetConditionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (assetConditionSpinner == null) {
        // Exits the labeled block; code after the block runs only along these exits, since the
        // success path returns inside it.
        break missingId;
      }

      id = R.id.assetConditionView;
      TextView assetConditionView = ViewBindings.findChildViewById(rootView, id);
      if (assetConditionView == null) {
        break missingId;
      }

      id = R.id.assetQuantity;
      EditText assetQuantity = ViewBindings.findChildViewById(rootView, id);
      if (assetQuantity == null) {
        break missingId;
      }

      id = R.id.assetQuantityView;
      TextView assetQuantityView = ViewBindings.findChildViewById(rootView, id);
      if (assetQuantityView == null) {
        break missingId;
      }

      id = R.id.auditCardSpinner;
      AppCompatSpinner auditCardSpinner = ViewBindings.findChildViewById(rootView, id);
      if (auditCardSpinner == null) {
        break missingId;
      }

      id = R.id.auditComment;
      EditText auditComment = ViewBindings.findChildViewById(rootView, id);
      if (auditComment == null) {
        break missingId;
      }

      id = R.id.auditLocationEdit;
      EditText auditLocationEdit = ViewBindings.findChildViewById(rootView, id);
      if (auditLocationEdit == null) {
        break missingId;
      }

      id = R.id.auditcarViewText;
      TextView auditcarViewText = ViewBindings.findChildViewById(rootView, id);
      if (auditcarViewText == null) {
        break missingId;
      }

      id = R.id.cardCountViewText;
      TextView cardCountViewText = ViewBindings.findChildViewById(rootView, id);
      if (cardCountViewText == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.locationViewText;
      TextView locationViewText = ViewBindings.findChildViewById(rootView, id);
      if (locationViewText == null) {
        break missingId;
      }

      // Found under my_toolbar, the same id the other two bindings use for their toolbars.
      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.newAltAsset;
      EditText newAltAsset = ViewBindings.findChildViewById(rootView, id);
      if (newAltAsset == null) {
        break missingId;
      }

      id = R.id.newDesc;
      EditText newDesc = ViewBindings.findChildViewById(rootView, id);
      if (newDesc == null) {
        break missingId;
      }

      id = R.id.newProdSerial;
      EditText newProdSerial = ViewBindings.findChildViewById(rootView, id);
      if (newProdSerial == null) {
        break missingId;
      }

      id = R.id.trackingNo;
      EditText trackingNo = ViewBindings.findChildViewById(rootView, id);
      if (trackingNo == null) {
        break missingId;
      }

      id = R.id.validateLocationButton;
      Button validateLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (validateLocationButton == null) {
        break missingId;
      }

      id = R.id.validateReceiveButton;
      Button validateReceiveButton = ViewBindings.findChildViewById(rootView, id);
      if (validateReceiveButton == null) {
        break missingId;
      }

      id = R.id.validateReceiveButton3;
      Button validateReceiveButton3 = ViewBindings.findChildViewById(rootView, id);
      if (validateReceiveButton3 == null) {
        break missingId;
      }

      // Runs only after all nineteen views were found; the cast requires the root to be a
      // ConstraintLayout.
      return new ActivityAuditBinding((ConstraintLayout) rootView, assetConditionSpinner,
          assetConditionView, assetQuantity, assetQuantityView, auditCardSpinner, auditComment,
          auditLocationEdit, auditcarViewText, cardCountViewText, linearLayout, locationViewText,
          myToolbar, newAltAsset, newDesc, newProdSerial, trackingNo, validateLocationButton,
          validateReceiveButton, validateReceiveButton3);
    }
    // Turns the numeric id into its full resource name, so the message reads package:id/name
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if auditComment is absent but the five ids checked before it exist, the message
    // ends with id/auditComment and no later id is examined.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
