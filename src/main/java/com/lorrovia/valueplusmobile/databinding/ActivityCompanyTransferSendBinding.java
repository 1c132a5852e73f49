/*
 * Inflates or wraps the activity_company_transfer_send layout and exposes its seven required child
 * views as final fields, alongside the ConstraintLayout root. Unlike the branch send binding, it
 * has no destination branch spinner or label. Each inflate overload ends in bind. bind checks the
 * ids in a fixed order and either builds the binding or throws for the first absent one.
 */
package com.lorrovia.valueplusmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valueplusmobile.R;

public final class ActivityCompanyTransferSendBinding implements ViewBinding {
    /**
     * Top-level ConstraintLayout, reached through getRoot.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Bound to the id my_toolbar; the field and id are spelled differently.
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

    /**
     * Private, so every instance has passed the checks in bind.
     */
    private ActivityCompanyTransferSendBinding(@NonNull ConstraintLayout rootView,
            @NonNull Toolbar myToolbar, @NonNull Button sendButton,
            @NonNull TextView sendStatusView, @NonNull EditText srcComment,
            @NonNull EditText trackingNo, @NonNull EditText upliftmentNo,
            @NonNull Button validateReceiveButton) {
        this.rootView = rootView;
        this.myToolbar = myToolbar;
        this.sendButton = sendButton;
        this.sendStatusView = sendStatusView;
        this.srcComment = srcComment;
        this.trackingNo = trackingNo;
        this.upliftmentNo = upliftmentNo;
        this.validateReceiveButton = validateReceiveButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout attributes have no container to resolve
     * against.
     */
    @NonNull
    public static ActivityCompanyTransferSendBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCompanyTransferSendBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is used only to compute layout params during inflation; attachment follows via
        // addView, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_company_transfer_send, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCompanyTransferSendBinding bind(@NonNull View rootView) {
        // Look up each required view in turn; the first missing one is reported by its id.
        int id;
        // A break exits with id holding the failed lookup. If myToolbar through srcComment are
        // present but trackingNo is missing, id is R.id.trackingNo, and upliftmentNo and
        // validateReceiveButton are never examined.
        missingId: {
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

            // Only reached after all seven lookups succeed; a root that is not a ConstraintLayout
            // makes the cast throw ClassCastException.
            return new ActivityCompanyTransferSendBinding((ConstraintLayout) rootView, myToolbar,
                    sendButton, sendStatusView, srcComment, trackingNo, upliftmentNo,
                    validateReceiveButton);
        }
        // The package:type/entry name of the failing id goes into the message so the absent view
        // can be located in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
