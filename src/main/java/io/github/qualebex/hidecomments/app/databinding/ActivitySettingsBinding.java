/*
 * Binds the settings screen's view tree to typed fields, so callers reach the toolbar, the
 * strength radio group, the feature switches and the path text without repeated lookups. Callers
 * either inflate the settings layout through inflate, which always ends in bind, or pass an
 * already inflated root straight to bind. bind resolves fourteen child views in a fixed order and
 * builds the instance only after every lookup succeeds, so each public field is non-null once an
 * object exists. A failed lookup throws instead, and the root must be a LinearLayout because bind
 * casts it.
 */
package io.github.qualebex.hidecomments.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.github.qualebex.hidecomments.app.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Reachable only through getRoot; it is the same view bind received, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView frameworkText;

  @NonNull
  public final TextView pathsText;

  @NonNull
  public final MaterialButton pathsToggle;

  @NonNull
  public final MaterialRadioButton strengthAggressive;

  @NonNull
  public final MaterialRadioButton strengthBalanced;

  @NonNull
  public final TextView strengthDesc;

  @NonNull
  public final MaterialRadioButton strengthGentle;

  @NonNull
  public final RadioGroup strengthGroup;

  @NonNull
  public final SwitchMaterial switchDump;

  @NonNull
  public final SwitchMaterial switchEntry;

  @NonNull
  public final SwitchMaterial switchNavigation;

  @NonNull
  public final SwitchMaterial switchPanel;

  @NonNull
  public final SwitchMaterial switchVerbose;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which passes each view only after checking that it
   * is non-null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView frameworkText, @NonNull TextView pathsText,
      @NonNull MaterialButton pathsToggle, @NonNull MaterialRadioButton strengthAggressive,
      @NonNull MaterialRadioButton strengthBalanced, @NonNull TextView strengthDesc,
      @NonNull MaterialRadioButton strengthGentle, @NonNull RadioGroup strengthGroup,
      @NonNull SwitchMaterial switchDump, @NonNull SwitchMaterial switchEntry,
      @NonNull SwitchMaterial switchNavigation, @NonNull SwitchMaterial switchPanel,
      @NonNull SwitchMaterial switchVerbose, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.frameworkText = frameworkText;
    this.pathsText = pathsText;
    this.pathsToggle = pathsToggle;
    this.strengthAggressive = strengthAggressive;
    this.strengthBalanced = strengthBalanced;
    this.strengthDesc = strengthDesc;
    this.strengthGentle = strengthGentle;
    this.strengthGroup = strengthGroup;
    this.switchDump = switchDump;
    this.switchEntry = switchEntry;
    this.switchNavigation = switchNavigation;
    this.switchPanel = switchPanel;
    this.switchVerbose = switchVerbose;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true LayoutInflater returns the parent rather
    // than the layout root. The parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any missing view leaves this block early, with id still holding that view's id; reaching the
    // return means all fourteen views were found.
    missingId: {
      id = R.id.framework_text;
      TextView frameworkText = ViewBindings.findChildViewById(rootView, id);
      if (frameworkText == null) {
        break missingId;
      }

      id = R.id.paths_text;
      TextView pathsText = ViewBindings.findChildViewById(rootView, id);
      if (pathsText == null) {
        break missingId;
      }

      id = R.id.paths_toggle;
      MaterialButton pathsToggle = ViewBindings.findChildViewById(rootView, id);
      if (pathsToggle == null) {
        break missingId;
      }

      id = R.id.strength_aggressive;
      MaterialRadioButton strengthAggressive = ViewBindings.findChildViewById(rootView, id);
      if (strengthAggressive == null) {
        break missingId;
      }

      id = R.id.strength_balanced;
      MaterialRadioButton strengthBalanced = ViewBindings.findChildViewById(rootView, id);
      if (strengthBalanced == null) {
        break missingId;
      }

      // Example: if strength_desc were absent, the five earlier lookups succeed and id is set
      // here. The break then skips the constructor, and the message ends with strength_desc's full
      // resource name, in the form package:id/strength_desc.
      id = R.id.strength_desc;
      TextView strengthDesc = ViewBindings.findChildViewById(rootView, id);
      if (strengthDesc == null) {
        break missingId;
      }

      id = R.id.strength_gentle;
      MaterialRadioButton strengthGentle = ViewBindings.findChildViewById(rootView, id);
      if (strengthGentle == null) {
        break missingId;
      }

      id = R.id.strength_group;
      RadioGroup strengthGroup = ViewBindings.findChildViewById(rootView, id);
      if (strengthGroup == null) {
        break missingId;
      }

      id = R.id.switch_dump;
      SwitchMaterial switchDump = ViewBindings.findChildViewById(rootView, id);
      if (switchDump == null) {
        break missingId;
      }

      id = R.id.switch_entry;
      SwitchMaterial switchEntry = ViewBindings.findChildViewById(rootView, id);
      if (switchEntry == null) {
        break missingId;
      }

      id = R.id.switch_navigation;
      SwitchMaterial switchNavigation = ViewBindings.findChildViewById(rootView, id);
      if (switchNavigation == null) {
        break missingId;
      }

      id = R.id.switch_panel;
      SwitchMaterial switchPanel = ViewBindings.findChildViewById(rootView, id);
      if (switchPanel == null) {
        break missingId;
      }

      id = R.id.switch_verbose;
      SwitchMaterial switchVerbose = ViewBindings.findChildViewById(rootView, id);
      if (switchVerbose == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when every
      // child was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, frameworkText, pathsText,
          pathsToggle, strengthAggressive, strengthBalanced, strengthDesc, strengthGentle,
          strengthGroup, switchDump, switchEntry, switchNavigation, switchPanel, switchVerbose,
          toolbar);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
