/*
 * Gives typed access to the settings screen's host name field, two port fields and launcher
 * checkbox in layout activity_settings. bind finds each view once by id and either returns a
 * binding holding all four or throws for the first one missing.
 */
package com.lorrovia.valuemobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorrovia.valuemobile.R;

/**
 * Typed handles to the views of layout activity_settings, found once in bind.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText hostNameEdit;

  @NonNull
  public final EditText launcherPortEdit;

  @NonNull
  public final EditText portNumberEdit;

  @NonNull
  public final CheckBox useLauncherButton;

  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText hostNameEdit,
      @NonNull EditText launcherPortEdit,
      @NonNull EditText portNumberEdit,
      @NonNull CheckBox useLauncherButton) {
    this.rootView = rootView;
    this.hostNameEdit = hostNameEdit;
    this.launcherPortEdit = launcherPortEdit;
    this.portNumberEdit = portNumberEdit;
    this.useLauncherButton = useLauncherButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and then added to parent by hand, so the value passed to bind
    // is always the layout root. Inflating attached would return parent instead. attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the view being searched for, so a break leaves the first missing id for the error
    // below. Lookups stop at the first null.
    missingId: {
      id = R.id.hostNameEdit;
      EditText hostNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (hostNameEdit == null) {
        break missingId;
      }

      id = R.id.launcherPortEdit;
      EditText launcherPortEdit = ViewBindings.findChildViewById(rootView, id);
      if (launcherPortEdit == null) {
        break missingId;
      }

      id = R.id.portNumberEdit;
      EditText portNumberEdit = ViewBindings.findChildViewById(rootView, id);
      if (portNumberEdit == null) {
        break missingId;
      }

      id = R.id.useLauncherButton;
      CheckBox useLauncherButton = ViewBindings.findChildViewById(rootView, id);
      if (useLauncherButton == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so the layout's top element must be one or a
      // ClassCastException is thrown.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, hostNameEdit, launcherPortEdit, portNumberEdit, useLauncherButton);
    }
    // getResourceName yields the full package:id/name, so a missing portNumberEdit is named
    // exactly in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
