/*
 * Gives typed access to the progress overlay of layout progress_bar: its background frame, card,
 * progress bar and title. bind finds the three children by id, reuses the root for the background
 * frame, and throws for the first missing child.
 */
package com.lorrovia.valuemobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valuemobile.R;

/**
 * Typed handles to the views of layout progress_bar, found once in bind.
 */
public final class ProgressBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout cpBgView;

  @NonNull
  public final CardView cpCardview;

  @NonNull
  public final ProgressBar cpPbar;

  @NonNull
  public final TextView cpTitle;

  private ProgressBarBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout cpBgView,
      @NonNull CardView cpCardview,
      @NonNull ProgressBar cpPbar,
      @NonNull TextView cpTitle) {
    this.rootView = rootView;
    this.cpBgView = cpBgView;
    this.cpCardview = cpCardview;
    this.cpPbar = cpPbar;
    this.cpTitle = cpTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand, so bind always gets the layout's own root rather than
    // parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressBarBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the id being searched for, so a break leaves the first missing child's id for the
    // error after the block.
    missingId: {
      id = R.id.cp_cardview;
      CardView cpCardview = ViewBindings.findChildViewById(rootView, id);
      if (cpCardview == null) {
        break missingId;
      }

      id = R.id.cp_pbar;
      ProgressBar cpPbar = ViewBindings.findChildViewById(rootView, id);
      if (cpPbar == null) {
        break missingId;
      }

      id = R.id.cp_title;
      TextView cpTitle = ViewBindings.findChildViewById(rootView, id);
      if (cpTitle == null) {
        break missingId;
      }

      // cpBgView is not looked up: it is the root itself, so it can never be missing, and cpBgView
      // and getRoot return the same object.
      FrameLayout cpBgView = (FrameLayout) rootView;

      // The root element must be a FrameLayout; any other type makes the cast throw
      // ClassCastException.
      return new ProgressBarBinding((FrameLayout) rootView, cpBgView, cpCardview, cpPbar, cpTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
