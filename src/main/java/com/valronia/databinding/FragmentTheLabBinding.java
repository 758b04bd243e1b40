/*
 * Binds the ScrollView root of R.layout.fragment_the_lab to twelve required descendants: two
 * progress bars, a LinearLayout, eight TextViews and a Button. Inflation and binding follow one
 * path, in which bind checks each id in a fixed order and throws on the first one it cannot find.
 * A constructed binding therefore holds only non-null views. Only the first missing id is
 * reported, even when several are absent.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class FragmentTheLabBinding implements ViewBinding {
  /**
   * bind casts the root to ScrollView, so the layout's top element must be a ScrollView or binding
   * fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ProgressBar ipProgress;

  @NonNull
  public final LinearLayout ipSection;

  @NonNull
  public final TextView ipText;

  @NonNull
  public final TextView ispText;

  @NonNull
  public final TextView kenyaText;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final TextView notesText;

  @NonNull
  public final TextView notesTitle;

  @NonNull
  public final TextView torText;

  @NonNull
  public final Button updateButton;

  @NonNull
  public final ProgressBar versionProgress;

  @NonNull
  public final TextView versionText;

  private FragmentTheLabBinding(@NonNull ScrollView rootView, @NonNull ProgressBar ipProgress,
      @NonNull LinearLayout ipSection, @NonNull TextView ipText, @NonNull TextView ispText,
      @NonNull TextView kenyaText, @NonNull TextView locationText, @NonNull TextView notesText,
      @NonNull TextView notesTitle, @NonNull TextView torText, @NonNull Button updateButton,
      @NonNull ProgressBar versionProgress, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.ipProgress = ipProgress;
    this.ipSection = ipSection;
    this.ipText = ipText;
    this.ispText = ispText;
    this.kenyaText = kenyaText;
    this.locationText = locationText;
    this.notesText = notesText;
    this.notesTitle = notesTitle;
    this.torText = torText;
    this.updateButton = updateButton;
    this.versionProgress = versionProgress;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTheLabBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no container: the root's layout parameters are not resolved against
    // any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTheLabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false in the inflater call. Passing true would make inflate return the
    // parent instead of the ScrollView, and bind could not cast that.
    View root = inflater.inflate(R.layout.fragment_the_lab, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTheLabBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Lookups run in field order from ip_progress to version_text. If ip_text and tor_text are
    // both missing, id is R.id.ip_text when the block is left, so only ip_text is named.
    missingId: {
      id = R.id.ip_progress;
      ProgressBar ipProgress = ViewBindings.findChildViewById(rootView, id);
      if (ipProgress == null) {
        break missingId;
      }

      id = R.id.ip_section;
      LinearLayout ipSection = ViewBindings.findChildViewById(rootView, id);
      if (ipSection == null) {
        break missingId;
      }

      id = R.id.ip_text;
      TextView ipText = ViewBindings.findChildViewById(rootView, id);
      if (ipText == null) {
        break missingId;
      }

      id = R.id.isp_text;
      TextView ispText = ViewBindings.findChildViewById(rootView, id);
      if (ispText == null) {
        break missingId;
      }

      id = R.id.kenya_text;
      TextView kenyaText = ViewBindings.findChildViewById(rootView, id);
      if (kenyaText == null) {
        break missingId;
      }

      id = R.id.location_text;
      TextView locationText = ViewBindings.findChildViewById(rootView, id);
      if (locationText == null) {
        break missingId;
      }

      id = R.id.notes_text;
      TextView notesText = ViewBindings.findChildViewById(rootView, id);
      if (notesText == null) {
        break missingId;
      }

      id = R.id.notes_title;
      TextView notesTitle = ViewBindings.findChildViewById(rootView, id);
      if (notesTitle == null) {
        break missingId;
      }

      id = R.id.tor_text;
      TextView torText = ViewBindings.findChildViewById(rootView, id);
      if (torText == null) {
        break missingId;
      }

      id = R.id.update_button;
      // findChildViewById is generic, so if the view with id update_button is not a Button, this
      // assignment fails with ClassCastException instead of returning null.
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.version_progress;
      ProgressBar versionProgress = ViewBindings.findChildViewById(rootView, id);
      if (versionProgress == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned non-null, which is what allows every public
      // field to be marked NonNull.
      return new FragmentTheLabBinding((ScrollView) rootView, ipProgress, ipSection, ipText,
          ispText, kenyaText, locationText, notesText, notesTitle, torText, updateButton,
          versionProgress, versionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the absent view as a NullPointerException that carries the resource name rather than
    // the raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
