/*
 * Inflates or wraps the activity_company_transfer_receive layout and exposes its eight required
 * child views as final fields, alongside the ConstraintLayout root. The field set and lookup order
 * match the branch receive binding; only the inflated layout differs. Both inflate overloads end
 * in bind. bind resolves each view beneath the root and either constructs the binding or throws
 * for the first id that is absent. The binding holds only view references and does no further
 * work.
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

public final class ActivityCompanyTransferReceiveBinding implements ViewBinding {
    /**
     * Layout's top-level ConstraintLayout, exposed through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final EditText dstComment;

    @NonNull
    public final EditText dstLocationEdit;

    @NonNull
    public final LinearLayout linearLayout;

    /**
     * Matched against the id my_toolbar rather than a name spelled like the field.
     */
    @NonNull
    public final Toolbar myToolbar;

    @NonNull
    public final Button saveAuditButton;

    @NonNull
    public final TextView sendStatusView;

    @NonNull
    public final EditText trackingNo;

    @NonNull
    public final Button validateReceiveButton;

    /**
     * Called only from bind, once all eight views have been found.
     */
    private ActivityCompanyTransferReceiveBinding(@NonNull ConstraintLayout rootView,
            @NonNull EditText dstComment, @NonNull EditText dstLocationEdit,
            @NonNull LinearLayout linearLayout, @NonNull Toolbar myToolbar,
            @NonNull Button saveAuditButton, @NonNull TextView sendStatusView,
            @NonNull EditText trackingNo, @NonNull Button validateReceiveButton) {
        this.rootView = rootView;
        this.dstComment = dstComment;
        this.dstLocationEdit = dstLocationEdit;
        this.linearLayout = linearLayout;
        this.myToolbar = myToolbar;
        this.saveAuditButton = saveAuditButton;
        this.sendStatusView = sendStatusView;
        this.trackingNo = trackingNo;
        this.validateReceiveButton = validateReceiveButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and no attachment, so root layout attributes are left without a
     * container to resolve them.
     */
    @NonNull
    public static ActivityCompanyTransferReceiveBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCompanyTransferReceiveBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflation uses parent only to derive layout params; the explicit addView attaches
        // afterwards and requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_company_transfer_receive, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCompanyTransferReceiveBinding bind(@NonNull View rootView) {
        // Look up each required view in turn; the first missing one is reported by its id.
        int id;
        // Any break leaves id naming the lookup that came back null. If the first four views
        // resolve and saveAuditButton does not, id is R.id.saveAuditButton, and sendStatusView,
        // trackingNo and validateReceiveButton are not looked up.
        missingId: {
            id = R.id.dstComment;
            EditText dstComment = ViewBindings.findChildViewById(rootView, id);
            if (dstComment == null) {
                break missingId;
            }

            id = R.id.dstLocationEdit;
            EditText dstLocationEdit = ViewBindings.findChildViewById(rootView, id);
            if (dstLocationEdit == null) {
                break missingId;
            }

            id = R.id.linearLayout;
            // The search is confined to rootView's descendants, so this id, also used in other
            // layouts, resolves only to this layout's view; a view of another class with the same
            // id raises ClassCastException.
            LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.my_toolbar;
            Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
            if (myToolbar == null) {
                break missingId;
            }

            id = R.id.saveAuditButton;
            Button saveAuditButton = ViewBindings.findChildViewById(rootView, id);
            if (saveAuditButton == null) {
                break missingId;
            }

            id = R.id.sendStatusView;
            TextView sendStatusView = ViewBindings.findChildViewById(rootView, id);
            if (sendStatusView == null) {
                break missingId;
            }

            id = R.id.trackingNo;
            EditText trackingNo = ViewBindings.findChildViewById(rootView, id);
            if (trackingNo == null) {
                break missingId;
            }

            id = R.id.validateReceiveButton;
            Button validateReceiveButton = ViewBindings.findChildViewById(rootView, id);
            if (validateReceiveButton == null) {
                break missingId;
            }

            // Reached only when every lookup is non-null; the cast fails with ClassCastException
            // if the root is not a ConstraintLayout.
            return new ActivityCompanyTransferReceiveBinding((ConstraintLayout) rootView, dstComment,
                    dstLocationEdit, linearLayout, myToolbar, saveAuditButton, sendStatusView,
                    trackingNo, validateReceiveButton);
        }
        // Resolves the failing id to its package:type/entry name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
