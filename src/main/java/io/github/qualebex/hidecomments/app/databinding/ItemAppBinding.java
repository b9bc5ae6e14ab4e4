/*
 * Gives typed access to the three views of one app row: the allow button, the name label and the
 * per-app switch. Rows come from inflate, which ends in bind, or from calling bind on an existing
 * root. bind finds all three children before it constructs the object, so the fields are never
 * null on a built instance; if a child is missing, it throws and names the first missing id.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.github.qualebex.hidecomments.app.R;

public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton appAllow;

  @NonNull
  public final TextView appName;

  @NonNull
  public final SwitchMaterial appSwitch;

  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton appAllow,
      @NonNull TextView appName, @NonNull SwitchMaterial appSwitch) {
    this.rootView = rootView;
    this.appAllow = appAllow;
    this.appName = appName;
    this.appSwitch = appSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached so that the row root, not parent, is returned. parent still supplies the
    // layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in the order allow button, name, switch. If both the name and the switch were
    // missing, only app_name is reported, because the block exits at the first failure.
    missingId: {
      id = R.id.app_allow;
      MaterialButton appAllow = ViewBindings.findChildViewById(rootView, id);
      if (appAllow == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.app_switch;
      SwitchMaterial appSwitch = ViewBindings.findChildViewById(rootView, id);
      if (appSwitch == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemAppBinding((LinearLayout) rootView, appAllow, appName, appSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
