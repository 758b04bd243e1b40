/*
 * Binds the LinearLayout root of R.layout.item_stream to three text views named hd, name and sub.
 * inflate creates the root and passes it to bind, which returns a binding only after all three
 * views are found.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valronia.R;

public final class ItemStreamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hd;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView sub;

  private ItemStreamBinding(@NonNull LinearLayout rootView, @NonNull TextView hd,
      @NonNull TextView name, @NonNull TextView sub) {
    this.rootView = rootView;
    this.hd = hd;
    this.name = name;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets this layout's LinearLayout; parent, if given, only
    // sets layout parameters unless addView runs below.
    View root = inflater.inflate(R.layout.item_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStreamBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Lookups run hd, name, sub. With name missing, hd is found, id is R.id.name at the break, and
    // sub is not searched.
    missingId: {
      id = R.id.hd;
      TextView hd = ViewBindings.findChildViewById(rootView, id);
      if (hd == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      // Every argument is non-null at this point; the cast requires a LinearLayout root.
      return new ItemStreamBinding((LinearLayout) rootView, hd, name, sub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception names the missing id by its resource name, which makes a mismatch between the
    // layout and this class easy to find.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
