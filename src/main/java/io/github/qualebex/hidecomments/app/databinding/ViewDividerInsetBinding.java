/*
 * Wraps the inset divider layout, which has no child views to look up, so the binding holds only
 * its root. inflate builds the layout and hands it to bind, which checks the root for null and
 * stores it.
 */
package io.github.qualebex.hidecomments.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.github.qualebex.hidecomments.app.R;

public final class ViewDividerInsetBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ViewDividerInsetBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDividerInsetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDividerInsetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately so that the returned view is the divider itself rather than
    // parent.
    View root = inflater.inflate(R.layout.view_divider_inset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDividerInsetBinding bind(@NonNull View rootView) {
    // With no children to check, this is the only validation: a null root fails here with the
    // message rootView, so getRoot never returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewDividerInsetBinding(rootView);
  }
}
