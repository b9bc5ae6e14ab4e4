/*
 * View binding for the main screen's layout. inflate inflates activity_main, and bind looks up six
 * required child views by id, returning a binding that holds the root and those views as non-null
 * fields. The lookups run in a fixed order inside a labelled block. The first id with no view
 * breaks out, and its resource name goes into a NullPointerException. A layout missing any of
 * these views therefore fails when it is inflated, not when the view is first used.
 */
package io.github.qualebex.hidecomments.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.github.qualebex.hidecomments.app.R;

/**
 * Holds the main screen's views: the status bar, the master switch, the app list container and the
 * more-settings row, all required to exist in the layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so the layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout appList;

  @NonNull
  public final LinearLayout moreSettings;

  @NonNull
  public final LinearLayout statusBar;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final SwitchMaterial switchMaster;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout appList,
      @NonNull LinearLayout moreSettings, @NonNull LinearLayout statusBar,
      @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull SwitchMaterial switchMaster) {
    this.rootView = rootView;
    this.appList = appList;
    this.moreSettings = moreSettings;
    this.statusBar = statusBar;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.switchMaster = switchMaster;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached and then added by hand. When attachToParent is true, the parent
    // must be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Each lookup that returns null breaks out of this labelled block to the error path below,
    // skipping the return.
    missingId: {
      id = R.id.app_list;
      LinearLayout appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.more_settings;
      LinearLayout moreSettings = ViewBindings.findChildViewById(rootView, id);
      if (moreSettings == null) {
        break missingId;
      }

      id = R.id.status_bar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.status_dot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.switch_master;
      SwitchMaterial switchMaster = ViewBindings.findChildViewById(rootView, id);
      if (switchMaster == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, appList, moreSettings, statusBar,
          statusDot, statusText, switchMaster);
    }
    // getResourceName gives the missing id in full package:id/name form, and that form is what
    // appears in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
