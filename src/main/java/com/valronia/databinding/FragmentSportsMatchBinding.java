/*
 * Holds the LinearLayout root of R.layout.fragment_sports_match together with six child views
 * found by id, so callers reach them through fields instead of repeated searches. Both inflate
 * overloads end in bind, which finds every required child or throws. Only then does bind call the
 * private constructor, so a returned instance never holds a null field.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class FragmentSportsMatchBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the LinearLayout type rather than
   * a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView status;

  /**
   * The RecyclerView is only captured here; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView streams;

  @NonNull
  public final TextView title;

  private FragmentSportsMatchBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull ImageView poster, @NonNull ProgressBar progress, @NonNull TextView status,
      @NonNull RecyclerView streams, @NonNull TextView title) {
    this.rootView = rootView;
    this.empty = empty;
    this.poster = poster;
    this.progress = progress;
    this.status = status;
    this.streams = streams;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSportsMatchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSportsMatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters;
    // attaching happens through addView below, which needs parent to be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_sports_match, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSportsMatchBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first child that was
    // not found and skips the rest. For example, if poster is absent, empty is found first, id is
    // R.id.poster at the break, and the exception names the poster id.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.streams;
      RecyclerView streams = ViewBindings.findChildViewById(rootView, id);
      if (streams == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new FragmentSportsMatchBinding((LinearLayout) rootView, empty, poster, progress,
          status, streams, title);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message, and
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
