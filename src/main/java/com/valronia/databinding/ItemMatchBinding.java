/*
 * Binds the LinearLayout root of R.layout.item_match to two badge ImageViews and three TextViews:
 * meta, reminderBell and title. Unlike the other bindings here, its ids are camel-case names such
 * as R.id.awayBadge, and the fields repeat them exactly. Construction goes through bind, which
 * stops at the first id it cannot resolve.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class ItemMatchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView awayBadge;

  @NonNull
  public final ImageView homeBadge;

  @NonNull
  public final TextView meta;

  /**
   * reminderBell is a TextView, not an ImageView, so the layout element with that id must be a
   * TextView or subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final TextView reminderBell;

  @NonNull
  public final TextView title;

  private ItemMatchBinding(@NonNull LinearLayout rootView, @NonNull ImageView awayBadge,
      @NonNull ImageView homeBadge, @NonNull TextView meta, @NonNull TextView reminderBell,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.awayBadge = awayBadge;
    this.homeBadge = homeBadge;
    this.meta = meta;
    this.reminderBell = reminderBell;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMatchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout parameters and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; the optional addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.item_match, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMatchBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // If homeBadge is missing, awayBadge is found, id is R.id.homeBadge at the break, and meta,
    // reminderBell and title are never searched.
    missingId: {
      id = R.id.awayBadge;
      ImageView awayBadge = ViewBindings.findChildViewById(rootView, id);
      if (awayBadge == null) {
        break missingId;
      }

      id = R.id.homeBadge;
      ImageView homeBadge = ViewBindings.findChildViewById(rootView, id);
      if (homeBadge == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.reminderBell;
      TextView reminderBell = ViewBindings.findChildViewById(rootView, id);
      if (reminderBell == null) {
        break missingId;
      }

      // R.id.title is the same constant used by other layouts in this package, but the search
      // covers only views under this rootView, so those layouts do not interfere.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other type throws ClassCastException.
      return new ItemMatchBinding((LinearLayout) rootView, awayBadge, homeBadge, meta, reminderBell,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
