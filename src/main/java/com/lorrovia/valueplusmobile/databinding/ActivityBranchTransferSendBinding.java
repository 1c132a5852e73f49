/*
 * Inflates or wraps the activity_branch_transfer_send layout and exposes its eleven required child
 * views as final fields, alongside the ConstraintLayout root. Unlike the company send binding, it
 * also carries a destination branch spinner, label and container. Both inflate overloads hand the
 * new root to bind. bind checks each id in a fixed order and either builds the binding or throws
 * for the first one it cannot find. After construction nothing changes; the fields are plain view
 * references.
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

public final class ActivityBranchTransferSendBinding implements ViewBinding {
    /**
     * Top-level ConstraintLayout of the layout, returned by getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final LinearLayout dstBranchLayout;

    @NonNull
    public final AppCompatSpinner dstBranchSpinner;

    @NonNull
    public final TextView dstBranchView;

    /**
     * Resolved from the id my_toolbar, whose spelling differs from the field name.
     */
    @NonNull
    public final Toolbar myToolbar;

    @NonNull
    public final Button sendButton;

    @NonNull
    public final TextView sendStatusView;

    @NonNull
    public final EditText srcComment;

    @NonNull
    public final EditText trackingNo;

    @NonNull
    public final EditText upliftmentNo;

    @NonNull
    public final Button validateReceiveButton;

    @NonNull
    public final TextView viewStatus;

    /**
     * Private, so a binding exists only after bind has found every one of the eleven views.
     */
    private ActivityBranchTransferSendBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayout dstBranchLayout, @NonNull AppCompatSpinner dstBranchSpinner,
            @NonNull TextView dstBranchView, @NonNull Toolbar myToolbar,
            @NonNull Button sendButton, @NonNull TextView sendStatusView,
            @NonNull EditText srcComment, @NonNull EditText trackingNo,
            @NonNull EditText upliftmentNo, @NonNull Button validateReceiveButton,
            @NonNull TextView viewStatus) {
        this.rootView = rootView;
        this.dstBranchLayout = dstBranchLayout;
        this.dstBranchSpinner = dstBranchSpinner;
        this.dstBranchView = dstBranchView;
        this.myToolbar = myToolbar;
        this.sendButton = sendButton;
        this.sendStatusView = sendStatusView;
        this.srcComment = srcComment;
        this.trackingNo = trackingNo;
        this.upliftmentNo = upliftmentNo;
        this.validateReceiveButton = validateReceiveButton;
        this.viewStatus = viewStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Uses a null parent and no attachment; the root's own layout attributes then have no
     * container to be resolved against.
     */
    @NonNull
    public static ActivityBranchTransferSendBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBranchTransferSendBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies the basis for layout params without being attached to during
        // inflation; addView then attaches when asked. A true attachToParent with a null parent
        // throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_branch_transfer_send, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBranchTransferSendBinding bind(@NonNull View rootView) {
        // Look up each required view in turn; the first missing one is reported by its id.
        int id;
        // The lookup order below decides which id is reported when several are missing. For
        // example, if upliftmentNo and viewStatus are both absent, the eight lookups before
        // upliftmentNo succeed, the break happens at upliftmentNo, and viewStatus is never
        // checked.
        missingId: {
            id = R.id.dstBranchLayout;
            // findChildViewById searches only below rootView, so ids shared with other layouts,
            // such as sendStatusView or trackingNo, cannot resolve to a view outside this tree.
            LinearLayout dstBranchLayout = ViewBindings.findChildViewById(rootView, id);
            if (dstBranchLayout == null) {
                break missingId;
            }

            id = R.id.dstBranchSpinner;
            AppCompatSpinner dstBranchSpinner = ViewBindings.findChildViewById(rootView, id);
            if (dstBranchSpinner == null) {
                break missingId;
            }

            id = R.id.dstBranchView;
            TextView dstBranchView = ViewBindings.findChildViewById(rootView, id);
            if (dstBranchView == null) {
                break missingId;
            }

            id = R.id.my_toolbar;
            Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
            if (myToolbar == null) {
                break missingId;
            }

            id = R.id.sendButton;
            Button sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }

            id = R.id.sendStatusView;
            TextView sendStatusView = ViewBindings.findChildViewById(rootView, id);
            if (sendStatusView == null) {
                break missingId;
            }

            id = R.id.srcComment;
            EditText srcComment = ViewBindings.findChildViewById(rootView, id);
            if (srcComment == null) {
                break missingId;
            }

            id = R.id.trackingNo;
            EditText trackingNo = ViewBindings.findChildViewById(rootView, id);
            if (trackingNo == null) {
                break missingId;
            }

            id = R.id.upliftmentNo;
            EditText upliftmentNo = ViewBindings.findChildViewById(rootView, id);
            if (upliftmentNo == null) {
                break missingId;
            }

            id = R.id.validateReceiveButton;
            Button validateReceiveButton = ViewBindings.findChildViewById(rootView, id);
            if (validateReceiveButton == null) {
                break missingId;
            }

            id = R.id.viewStatus;
            TextView viewStatus = ViewBindings.findChildViewById(rootView, id);
            if (viewStatus == null) {
                break missingId;
            }

            // Every lookup has succeeded here; the root view must be a ConstraintLayout or the
            // cast throws ClassCastException.
            return new ActivityBranchTransferSendBinding((ConstraintLayout) rootView,
                    dstBranchLayout, dstBranchSpinner, dstBranchView, myToolbar, sendButton,
                    sendStatusView, srcComment, trackingNo, upliftmentNo, validateReceiveButton,
                    viewStatus);
        }
        // The failing id is rendered as its full package:type/entry resource name so the message
        // shows which view the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
