/*
 * Wraps a row view of the recyclerview_assetcompanytransfer_row layout, exposing its
 * ConstraintLayout root and its single required TextView. inflate creates the row and passes it to
 * bind. bind finds the TextView by id and throws when it is absent.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

public final class RecyclerviewAssetcompanytransferRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView itemDescription;

  /**
   * This constructor is only reached from bind, once itemDescription has been found.
   */
  private RecyclerviewAssetcompanytransferRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView itemDescription) {
    this.rootView = rootView;
    this.itemDescription = itemDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerviewAssetcompanytransferRowBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is returned detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewAssetcompanytransferRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only informs the root's layout params here. addView below attaches it
    // only on request, and parent must then be non-null.
    View root = inflater.inflate(R.layout.recyclerview_assetcompanytransfer_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewAssetcompanytransferRowBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, so when the block is left, id is always R.id.itemDescription.
    missingId: {
      id = R.id.itemDescription;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      // This cast requires the row's root to be a ConstraintLayout.
      return new RecyclerviewAssetcompanytransferRowBinding((ConstraintLayout) rootView,
          itemDescription);
    }
    // This converts the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
