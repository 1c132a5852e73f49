/*
 * Binds a row of the recyclerview_assethistory_row layout, keeping its ConstraintLayout root and
 * the one TextView it requires. An inflate call inflates the row and hands it to bind. bind either
 * returns a binding holding that TextView or throws NullPointerException naming the missing id.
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

public final class RecyclerviewAssethistoryRowBinding implements ViewBinding {
  /**
   * getRoot returns this view, the same one passed into bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView itemDescription;

  private RecyclerviewAssethistoryRowBinding(@NonNull ConstraintLayout rootView,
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
  public static RecyclerviewAssethistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and leaves the row unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewAssethistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attach false here lets addView below decide attachment. A true attachToParent with a
    // null parent fails there.
    View root = inflater.inflate(R.layout.recyclerview_assethistory_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewAssethistoryRowBinding bind(@NonNull View rootView) {
    // With a single lookup, id can only be R.id.itemDescription when the block is left.
    int id;
    // If itemDescription is absent, the block is left and the id is reported by name, e.g.
    // "com.lorrovia.valueplusmobile:id/itemDescription".
    missingId: {
      id = R.id.itemDescription;
      TextView itemDescription = ViewBindings.findChildViewById(rootView, id);
      if (itemDescription == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root is not a ConstraintLayout.
      return new RecyclerviewAssethistoryRowBinding((ConstraintLayout) rootView, itemDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
