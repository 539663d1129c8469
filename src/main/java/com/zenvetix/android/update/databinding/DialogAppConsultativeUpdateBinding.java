/*
 * Binds the consultative update layout: a title, a content text and cancel and submit texts under
 * a LinearLayout root. The two-argument inflate delegates with no parent. The full inflate builds
 * the view tree and calls bind, which resolves the four children in a fixed order. bind fails
 * fast, so callers can use every public field without null checks.
 */
package com.zenvetix.android.update.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.android.update.R;

/**
 * Typed handles for R.layout.dialog_app_consultative_update (written by hand: no data-binding compiler here).
 */
public final class DialogAppConsultativeUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvSubmit;

  private DialogAppConsultativeUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView tvTitle, @NonNull TextView tvContent, @NonNull TextView tvCancel, @NonNull TextView tvSubmit) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
    this.tvContent = tvContent;
    this.tvCancel = tvCancel;
    this.tvSubmit = tvSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppConsultativeUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppConsultativeUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself. Attaching is done afterwards by addView, so root is
    // always the layout's top view, which bind expects. A null parent with attachToParent true
    // throws from addView.
    View root = inflater.inflate(R.layout.dialog_app_consultative_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppConsultativeUpdateBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block acts as a single exit for any missing child. id is set before each
    // lookup, so after a break it names the view that was not found. Example: if tv_cancel and
    // tv_submit are both absent, the exception names tv_cancel, since it is looked up first.
    missingId: {
      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView tvSubmit = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The root is cast to LinearLayout, so a
      // layout with another root type throws ClassCastException here.
      return new DialogAppConsultativeUpdateBinding((LinearLayout) rootView, tvTitle, tvContent, tvCancel, tvSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
