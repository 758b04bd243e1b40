/*
 * Holds typed references to the five required child views of fragment_live_sports. inflate builds
 * the layout without attaching it, adds it to the parent when asked, then hands it to bind. bind
 * looks each view up by id and, if one is absent, throws with the first id not found, so no
 * binding is ever built with a null view.
 */
package com.valronia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.valronia.R;

/** Binding for fragment_live_sports with a LinearLayout root. */
public final class FragmentLiveSportsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chips;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final EditText search;

  private FragmentLiveSportsBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout chips,
      @NonNull TextView empty, @NonNull RecyclerView list, @NonNull ProgressBar progress,
      @NonNull EditText search) {
    this.rootView = rootView;
    this.chips = chips;
    this.empty = empty;
    this.list = list;
    this.progress = progress;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLiveSportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the inflated root itself comes back rather than the
    // parent; attaching is then done by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_live_sports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLiveSportsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so breaking out of this block leaves id naming the view that was
    // not found.
    missingId: {
      id = R.id.chips;
      LinearLayout chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }
      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }
      // The root cast assumes the layout's top element is a LinearLayout.
      return new FragmentLiveSportsBinding((LinearLayout) rootView, chips, empty, list, progress, search);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
