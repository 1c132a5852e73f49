/*
 * Inflates or wraps the activity_company_transfer_status layout and exposes its four required
 * child views, a RecyclerView, a toolbar and two text views, as final fields alongside the
 * ConstraintLayout root. Both inflate overloads end in bind. bind resolves each id beneath the
 * root and either builds the binding or throws for the first one it cannot find.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

public final class ActivityCompanyTransferStatusBinding implements ViewBinding {
    /**
     * Layout's top-level ConstraintLayout, returned by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView companySendItemsRecyclerView;

    /**
     * Resolved from the id my_toolbar, not from a name spelled like the field.
     */
    @NonNull
    public final Toolbar myToolbar;

    @NonNull
    public final TextView viewStatus;

    @NonNull
    public final TextView viewTypeStatus;

    private ActivityCompanyTransferStatusBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView companySendItemsRecyclerView, @NonNull Toolbar myToolbar,
            @NonNull TextView viewStatus, @NonNull TextView viewTypeStatus) {
        this.rootView = rootView;
        this.companySendItemsRecyclerView = companySendItemsRecyclerView;
        this.myToolbar = myToolbar;
        this.viewStatus = viewStatus;
        this.viewTypeStatus = viewTypeStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCompanyTransferStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with parent only for layout params, then attaches through addView when asked, which
     * requires parent to be non-null.
     */
    @NonNull
    public static ActivityCompanyTransferStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_company_transfer_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCompanyTransferStatusBinding bind(@NonNull View rootView) {
        // Look up each required view in turn; the first missing one is reported by its id.
        int id;
        // If companySendItemsRecyclerView and myToolbar resolve but viewStatus is missing, the
        // break leaves id as R.id.viewStatus and viewTypeStatus is not checked.
        missingId: {
            id = R.id.companySendItemsRecyclerView;
            RecyclerView companySendItemsRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (companySendItemsRecyclerView == null) {
                break missingId;
            }

            id = R.id.my_toolbar;
            Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
            if (myToolbar == null) {
                break missingId;
            }

            id = R.id.viewStatus;
            TextView viewStatus = ViewBindings.findChildViewById(rootView, id);
            if (viewStatus == null) {
                break missingId;
            }

            id = R.id.viewTypeStatus;
            TextView viewTypeStatus = ViewBindings.findChildViewById(rootView, id);
            if (viewTypeStatus == null) {
                break missingId;
            }

            // All four views are present by this point; the cast fails with ClassCastException
            // unless the root is a ConstraintLayout.
            return new ActivityCompanyTransferStatusBinding((ConstraintLayout) rootView,
                    companySendItemsRecyclerView, myToolbar, viewStatus, viewTypeStatus);
        }
        // The failing id becomes its package:type/entry resource name in the message, identifying
        // which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
