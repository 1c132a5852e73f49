/*
 * Exposes the twelve required views of R.layout.activity_asset_images as final fields on one
 * object: an ImageView, two TextViews, an EditText, four buttons, two TextInputEditText fields, a
 * ScrollView and a toolbar. Both inflate methods funnel into bind, which resolves each view by ID
 * in field order. bind either returns the complete binding or throws NullPointerException for the
 * first missing view. The references are fixed at construction and never reassigned.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityAssetImagesBinding implements ViewBinding {
  /**
   * The tree root; getRoot returns it, and bind requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addbutton;

  @NonNull
  public final TextInputEditText assetNo;

  @NonNull
  public final Button deletebutton;

  @NonNull
  public final TextView imageCounttextView;

  @NonNull
  public final TextView imageDatetextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final EditText imagenameEditText;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final Button nextbutton;

  @NonNull
  public final Button prevbutton;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextInputEditText trackingNo;

  /**
   * Takes all twelve child views plus the root; bind is its only caller.
   */
  private ActivityAssetImagesBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addbutton, @NonNull TextInputEditText assetNo, @NonNull Button deletebutton,
      @NonNull TextView imageCounttextView, @NonNull TextView imageDatetextView,
      @NonNull ImageView imageView, @NonNull EditText imagenameEditText,
      @NonNull Toolbar myToolbar, @NonNull Button nextbutton, @NonNull Button prevbutton,
      @NonNull ScrollView scrollView, @NonNull TextInputEditText trackingNo) {
    this.rootView = rootView;
    this.addbutton = addbutton;
    this.assetNo = assetNo;
    this.deletebutton = deletebutton;
    this.imageCounttextView = imageCounttextView;
    this.imageDatetextView = imageDatetextView;
    this.imageView = imageView;
    this.imagenameEditText = imagenameEditText;
    this.myToolbar = myToolbar;
    this.nextbutton = nextbutton;
    this.prevbutton = prevbutton;
    this.scrollView = scrollView;
    this.trackingNo = trackingNo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the new tree is detached and gets no layout
   * parameters from a parent.
   */
  @NonNull
  public static ActivityAssetImagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAssetImagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree; the addView call below does that, and it needs parent
    // to be non-null when attachToParent is true. Keeping attachToRoot false makes inflate return
    // the layout root, which bind needs.
    View root = inflater.inflate(R.layout.activity_asset_images, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView should be the root of this layout; the search covers its children, not rootView
   * itself.
   */
  @NonNull
  public static ActivityAssetImagesBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.addbutton;
      Button addbutton = ViewBindings.findChildViewById(rootView, id);
      if (addbutton == null) {
        break missingId;
      }

      // The IDs here use underscores, asset_no and tracking_no, while the fields are assetNo and
      // trackingNo. The enquiry binding looks these views up under the camel-case IDs assetNo and
      // trackingNo, so the two layouts do not share these ID names.
      id = R.id.asset_no;
      TextInputEditText assetNo = ViewBindings.findChildViewById(rootView, id);
      if (assetNo == null) {
        break missingId;
      }

      id = R.id.deletebutton;
      Button deletebutton = ViewBindings.findChildViewById(rootView, id);
      if (deletebutton == null) {
        break missingId;
      }

      id = R.id.imageCounttextView;
      TextView imageCounttextView = ViewBindings.findChildViewById(rootView, id);
      if (imageCounttextView == null) {
        break missingId;
      }

      id = R.id.imageDatetextView;
      TextView imageDatetextView = ViewBindings.findChildViewById(rootView, id);
      if (imageDatetextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imagenameEditText;
      EditText imagenameEditText = ViewBindings.findChildViewById(rootView, id);
      if (imagenameEditText == null) {
        break missingId;
      }

      // my_toolbar maps to the field myToolbar, as in the other layouts.
      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.nextbutton;
      Button nextbutton = ViewBindings.findChildViewById(rootView, id);
      if (nextbutton == null) {
        break missingId;
      }

      id = R.id.prevbutton;
      Button prevbutton = ViewBindings.findChildViewById(rootView, id);
      if (prevbutton == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all twelve views were found.
      id = R.id.tracking_no;
      TextInputEditText trackingNo = ViewBindings.findChildViewById(rootView, id);
      if (trackingNo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even with every
      // child present.
      return new ActivityAssetImagesBinding((ConstraintLayout) rootView, addbutton, assetNo,
          deletebutton, imageCounttextView, imageDatetextView, imageView, imagenameEditText,
          myToolbar, nextbutton, prevbutton, scrollView, trackingNo);
    }
    // Example: with addbutton present but asset_no absent, id is R.id.asset_no, so the message
    // ends with a name of the form package:id/asset_no.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
