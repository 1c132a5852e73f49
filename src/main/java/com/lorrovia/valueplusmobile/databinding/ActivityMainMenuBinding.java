/*
 * Collects the ConstraintLayout root of the activity_main_menu layout and its five required
 * children, including an ImageView and a RecyclerView, into one object. inflate builds the tree
 * and calls bind, while bind alone can wrap an existing tree. Each child is looked up by id in a
 * fixed order. The first absent one ends the lookup with an exception, so the constructor only
 * ever receives non-null views.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

public final class ActivityMainMenuBinding implements ViewBinding {
  /**
   * getRoot returns this field: the view given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView activityimageView;

  @NonNull
  public final TextView companyNameView;

  @NonNull
  public final RecyclerView menuRecyclerView;

  /**
   * This field comes from R.id.my_toolbar, unlike the other fields, whose names match their ids.
   */
  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextView userNameView;

  private ActivityMainMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView activityimageView, @NonNull TextView companyNameView,
      @NonNull RecyclerView menuRecyclerView, @NonNull Toolbar myToolbar,
      @NonNull TextView userNameView) {
    this.rootView = rootView;
    this.activityimageView = activityimageView;
    this.companyNameView = companyNameView;
    this.menuRecyclerView = menuRecyclerView;
    this.myToolbar = myToolbar;
    this.userNameView = userNameView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is returned unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is forced off here, and addView below attaches the root only when the caller
    // asks. The parent, when given, still lets the inflater create matching layout params.
    View root = inflater.inflate(R.layout.activity_main_menu, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, since it is used without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainMenuBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id kept for the error message.
    int id;
    // If both companyNameView and userNameView are absent, the exception names companyNameView,
    // because it is looked up earlier.
    missingId: {
      id = R.id.activityimageView;
      ImageView activityimageView = ViewBindings.findChildViewById(rootView, id);
      if (activityimageView == null) {
        break missingId;
      }

      id = R.id.companyNameView;
      TextView companyNameView = ViewBindings.findChildViewById(rootView, id);
      if (companyNameView == null) {
        break missingId;
      }

      id = R.id.menuRecyclerView;
      RecyclerView menuRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (menuRecyclerView == null) {
        break missingId;
      }

      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.userNameView;
      TextView userNameView = ViewBindings.findChildViewById(rootView, id);
      if (userNameView == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout's root is some other view type.
      return new ActivityMainMenuBinding((ConstraintLayout) rootView, activityimageView,
          companyNameView, menuRecyclerView, myToolbar, userNameView);
    }
    // The exception text gets a full name such as "com.lorrovia.valueplusmobile:id/menuRecyclerView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
