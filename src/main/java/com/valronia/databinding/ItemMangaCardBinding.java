/*
 * Binds the CardView root of R.layout.item_manga_card to its two text views, mangaDesc and
 * mangaTitle. inflate delegates to bind, which returns a binding only when both views are found.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class ItemMangaCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView mangaDesc;

  @NonNull
  public final TextView mangaTitle;

  private ItemMangaCardBinding(@NonNull CardView rootView, @NonNull TextView mangaDesc,
      @NonNull TextView mangaTitle) {
    this.rootView = rootView;
    this.mangaDesc = mangaDesc;
    this.mangaTitle = mangaTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMangaCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMangaCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only contributes layout parameters; when
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_manga_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMangaCardBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // mangaDesc is checked before mangaTitle, so when both are absent the exception names
    // manga_desc.
    missingId: {
      id = R.id.manga_desc;
      TextView mangaDesc = ViewBindings.findChildViewById(rootView, id);
      if (mangaDesc == null) {
        break missingId;
      }

      id = R.id.manga_title;
      TextView mangaTitle = ViewBindings.findChildViewById(rootView, id);
      if (mangaTitle == null) {
        break missingId;
      }

      // The cast to CardView fails with ClassCastException if the root is some other view type.
      return new ItemMangaCardBinding((CardView) rootView, mangaDesc, mangaTitle);
    }
    // The message carries the resolved resource name of whichever id was last assigned before the
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
