/*
 * Gives typed access to the login screen's two spinners, two text fields, button, two status texts
 * and toolbar in layout activity_login. bind resolves all eight children by id in one pass and
 * throws naming the first one absent. After that, callers use the fields directly instead of
 * repeated findViewById calls.
 */
package com.lorrovia.valuemobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valuemobile.R;

/**
 * Typed handles to the views of layout activity_login, found once in bind.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * rootView is the layout's top-level ConstraintLayout and is what getRoot hands to
   * setContentView or a parent.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Spinner branchNameSpinner;

  @NonNull
  public final Spinner companyNameSpinner;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView loginStatusView;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final EditText passwordText;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final EditText userNameText;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull Spinner branchNameSpinner,
      @NonNull Spinner companyNameSpinner,
      @NonNull Button loginButton,
      @NonNull TextView loginStatusView,
      @NonNull Toolbar myToolbar,
      @NonNull EditText passwordText,
      @NonNull TextView statusView,
      @NonNull EditText userNameText) {
    this.rootView = rootView;
    this.branchNameSpinner = branchNameSpinner;
    this.companyNameSpinner = companyNameSpinner;
    this.loginButton = loginButton;
    this.loginStatusView = loginStatusView;
    this.myToolbar = myToolbar;
    this.passwordText = passwordText;
    this.statusView = statusView;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is inflated without a container, so layout params from a parent
    // are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from it while
    // still returning the layout's own root. Adding it by hand afterwards keeps bind working on
    // that root, not on parent. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block carries
    // the first missing id to the error after it. If both spinners are absent, only
    // branchNameSpinner is reported.
    missingId: {
      id = R.id.branchNameSpinner;
      Spinner branchNameSpinner = ViewBindings.findChildViewById(rootView, id);
      if (branchNameSpinner == null) {
        break missingId;
      }

      id = R.id.companyNameSpinner;
      Spinner companyNameSpinner = ViewBindings.findChildViewById(rootView, id);
      if (companyNameSpinner == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginStatusView;
      TextView loginStatusView = ViewBindings.findChildViewById(rootView, id);
      if (loginStatusView == null) {
        break missingId;
      }

      // The resource id my_toolbar is bound to the field myToolbar, so a missing toolbar is
      // reported as my_toolbar, not by the field name.
      id = R.id.my_toolbar;
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, id);
      if (myToolbar == null) {
        break missingId;
      }

      id = R.id.passwordText;
      EditText passwordText = ViewBindings.findChildViewById(rootView, id);
      if (passwordText == null) {
        break missingId;
      }

      id = R.id.statusView;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.userNameText;
      EditText userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast requires the layout's root element
      // to be a ConstraintLayout, or it throws ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, branchNameSpinner, companyNameSpinner, loginButton, loginStatusView, myToolbar, passwordText, statusView, userNameText);
    }
    // The full resource name, such as package:id/userNameText, makes the failing layout entry easy
    // to find.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
