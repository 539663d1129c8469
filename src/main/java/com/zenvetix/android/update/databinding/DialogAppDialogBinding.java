/*
 * Binds the main update dialog layout. It holds a version text and content text, a skip row with
 * its icon and background, a silent-download hint, a button row with cancel, divider and update,
 * and a loading row with a progress text. inflate creates the tree and forwards it to bind. bind
 * resolves all twelve children by id in a fixed order and throws on the first one missing, so each
 * public field is non-null once a binding exists. getRoot returns the LinearLayout that must be
 * the layout's top view.
 */
package com.zenvetix.android.update.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.android.update.R;

/**
 * Typed handles for R.layout.dialog_app_dialog (written by hand: no data-binding compiler here).
 */
public final class DialogAppDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final LinearLayout llSkip;

  /**
   * Typed as FrameLayout, as the lookup in bind casts it, whatever its name suggests.
   */
  @NonNull
  public final FrameLayout llSkipIvBg;

  @NonNull
  public final ImageView ivSkip;

  @NonNull
  public final TextView tvSilentHint;

  @NonNull
  public final LinearLayout llUpdateBtn;

  @NonNull
  public final TextView btnCancel;

  /**
   * Kept as a plain View; only its id is checked, not its class.
   */
  @NonNull
  public final View viewLine;

  @NonNull
  public final TextView btnUpdate;

  @NonNull
  public final LinearLayout llLoading;

  @NonNull
  public final TextView tvProgress;

  private DialogAppDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvVersion, @NonNull TextView tvContent, @NonNull LinearLayout llSkip, @NonNull FrameLayout llSkipIvBg, @NonNull ImageView ivSkip, @NonNull TextView tvSilentHint, @NonNull LinearLayout llUpdateBtn, @NonNull TextView btnCancel, @NonNull View viewLine, @NonNull TextView btnUpdate, @NonNull LinearLayout llLoading, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.tvVersion = tvVersion;
    this.tvContent = tvContent;
    this.llSkip = llSkip;
    this.llSkipIvBg = llSkipIvBg;
    this.ivSkip = ivSkip;
    this.tvSilentHint = tvSilentHint;
    this.llUpdateBtn = llUpdateBtn;
    this.btnCancel = btnCancel;
    this.viewLine = viewLine;
    this.btnUpdate = btnUpdate;
    this.llLoading = llLoading;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's root and not parent. Attaching,
    // when asked, happens by addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_app_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppDialogBinding bind(@NonNull View rootView) {
    int id;
    // Before each search, id is updated, so a break leaves it pointing at the first view that was
    // not found. Its resource name ends up in the NullPointerException message.
    missingId: {
      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      // Order matters only for the error message. Example: with both ll_skip and iv_skip missing,
      // the message names ll_skip, because it is searched before iv_skip.
      id = R.id.ll_skip;
      LinearLayout llSkip = ViewBindings.findChildViewById(rootView, id);
      if (llSkip == null) {
        break missingId;
      }

      id = R.id.ll_skip_iv_bg;
      FrameLayout llSkipIvBg = ViewBindings.findChildViewById(rootView, id);
      if (llSkipIvBg == null) {
        break missingId;
      }

      id = R.id.iv_skip;
      ImageView ivSkip = ViewBindings.findChildViewById(rootView, id);
      if (ivSkip == null) {
        break missingId;
      }

      id = R.id.tv_silent_hint;
      TextView tvSilentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSilentHint == null) {
        break missingId;
      }

      id = R.id.ll_update_btn;
      LinearLayout llUpdateBtn = ViewBindings.findChildViewById(rootView, id);
      if (llUpdateBtn == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.view_line;
      View viewLine = ViewBindings.findChildViewById(rootView, id);
      if (viewLine == null) {
        break missingId;
      }

      id = R.id.btn_update;
      TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.ll_loading;
      LinearLayout llLoading = ViewBindings.findChildViewById(rootView, id);
      if (llLoading == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned views. A top view that is not a LinearLayout
      // throws ClassCastException at this cast.
      return new DialogAppDialogBinding((LinearLayout) rootView, tvVersion, tvContent, llSkip, llSkipIvBg, ivSkip, tvSilentHint, llUpdateBtn, btnCancel, viewLine, btnUpdate, llLoading, tvProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
