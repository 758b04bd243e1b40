/*
 * Binds the MaterialCardView root of R.layout.item_poster_card to a poster image and three text
 * views for rating, title and year. bind resolves poster, rating, title and year in that order and
 * throws on the first one it cannot find. Both inflate overloads go through bind, so no partially
 * filled binding can be returned.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.valronia.R;

public final class ItemPosterCardBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView, so getRoot gives callers the card-specific methods without a cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView rating;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView year;

  private ItemPosterCardBinding(@NonNull MaterialCardView rootView, @NonNull ImageView poster,
      @NonNull TextView rating, @NonNull TextView title, @NonNull TextView year) {
    this.rootView = rootView;
    this.poster = poster;
    this.rating = rating;
    this.title = title;
    this.year = year;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached during inflation so that bind receives the card itself; attaching is done
    // separately only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_poster_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterCardBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // If only year is missing, poster, rating and title are all found, id ends as R.id.year, and
    // the exception names year.
    missingId: {
      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.rating;
      TextView rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.year;
      TextView year = ViewBindings.findChildViewById(rootView, id);
      if (year == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView throws ClassCastException here.
      return new ItemPosterCardBinding((MaterialCardView) rootView, poster, rating, title, year);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
