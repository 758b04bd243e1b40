/*
 * Binds the CardView root of R.layout.item_chapter_row to its chapterNumber, chapterPages and
 * chapterTitle text views. bind resolves all three or throws. The inflate overloads only create
 * the root view and hand it to bind.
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

public final class ItemChapterRowBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView chapterNumber;

  @NonNull
  public final TextView chapterPages;

  @NonNull
  public final TextView chapterTitle;

  /**
   * Private so that instances come only from bind, which has already checked each argument for
   * null.
   */
  private ItemChapterRowBinding(@NonNull CardView rootView, @NonNull TextView chapterNumber,
      @NonNull TextView chapterPages, @NonNull TextView chapterTitle) {
    this.rootView = rootView;
    this.chapterNumber = chapterNumber;
    this.chapterPages = chapterPages;
    this.chapterTitle = chapterTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChapterRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChapterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always created unattached, so the value returned here is the CardView itself and
    // not the parent; a parent passed with attachToParent false still supplies layout parameters.
    View root = inflater.inflate(R.layout.item_chapter_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChapterRowBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Three lookups run in the order chapter_number, chapter_pages, chapter_title. If
    // chapter_pages is missing, chapterNumber is found, the break leaves id equal to
    // R.id.chapter_pages, and chapter_title is never searched.
    missingId: {
      id = R.id.chapter_number;
      TextView chapterNumber = ViewBindings.findChildViewById(rootView, id);
      if (chapterNumber == null) {
        break missingId;
      }

      id = R.id.chapter_pages;
      TextView chapterPages = ViewBindings.findChildViewById(rootView, id);
      if (chapterPages == null) {
        break missingId;
      }

      id = R.id.chapter_title;
      TextView chapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CardView; any other type throws
      // ClassCastException.
      return new ItemChapterRowBinding((CardView) rootView, chapterNumber, chapterPages,
          chapterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
