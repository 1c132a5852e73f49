/*
 * Inflates or wraps the activity_audit_status layout and exposes its nine required child views as
 * final fields, alongside the ConstraintLayout root. Both inflate overloads end in bind. bind
 * looks up every view by id beneath the given root and then either builds the binding or throws,
 * naming the first id it could not find. The root must be a ConstraintLayout, because bind casts
 * it. A binding only holds references to views and does no work after construction, so it is
 * meaningful only while that view tree is in use.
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

public final class ActivityAuditStatusBinding implements ViewBinding {
    /**
     * Top-level view of the layout, kept private and handed out through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatSpinner auditCardSpinner;

    @NonNull
    public final EditText auditLocationEdit;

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

    /**
     * Bound to the view whose id is my_toolbar; the field name and the id are spelled differently.
     */
    @NonNull
    public final Toolbar myToolbar;

    @NonNull
    public final Button validateLocationButton;

    /**
     * Private, so every instance comes through bind, which has already checked that each argument
     * is non-null.
     */
    private ActivityAuditStatusBinding(@NonNull ConstraintLayout rootView,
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

    /**
     * Inflates with no parent, so the root's layout attributes get no container to build params
     * from; use the three-argument form when the root will live in a ViewGroup.
     */
    @NonNull
    public static ActivityAuditStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuditStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while declining to attach lets the inflater build layout params from the
        // root's layout attributes; attaching is then done by hand. When attachToParent is true,
        // parent must be non-null, because addView is called on it directly.
        View root = inflater.inflate(R.layout.activity_audit_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuditStatusBinding bind(@NonNull View rootView) {
        // Look up each required view in turn; the first missing one is reported by its id.
        int id;
        // A break from this labeled block skips the return and lands on the error path, with id
        // still holding the lookup that failed. For example, if the five lookups from
        // auditCardSpinner through linearLayout succeed and locationLayout is absent, id is
        // R.id.locationLayout and the exception names that resource.
        missingId: {
            id = R.id.auditCardSpinner;
            // The search covers only views below rootView, so an id that other layouts also use
            // cannot match outside this tree. The result is cast to the declared type, so a view
            // with this id but another class fails with ClassCastException instead of returning
            // null.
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

            // All nine lookups have returned views by this point; the cast throws
            // ClassCastException if the layout's root is not a ConstraintLayout.
            return new ActivityAuditStatusBinding((ConstraintLayout) rootView, auditCardSpinner,
                    auditLocationEdit, auditStatusRecyclerView, auditcarViewText, linearLayout,
                    locationLayout, locationViewText, myToolbar, validateLocationButton);
        }
        // getResourceName gives the full package:type/entry name of the failing id, so the message
        // points to the exact view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
