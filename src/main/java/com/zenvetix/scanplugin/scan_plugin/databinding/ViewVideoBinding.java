/*
 * Binds the view_video layout: a RelativeLayout root with a RecordButton, a TextView and a CameraX
 * PreviewView, each exposed as a non-null final field. inflate and bind share one path, with bind
 * checking the three children in a fixed order before constructing the object.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.scanplugin.scan_plugin.R;
import com.obreno.ocr.view.RecordButton;

public final class ViewVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecordButton recordBtn;

  @NonNull
  public final TextView tvBtnText;

  @NonNull
  public final PreviewView videoPreview;

  private ViewVideoBinding(@NonNull RelativeLayout rootView, @NonNull RecordButton recordBtn,
      @NonNull TextView tvBtnText, @NonNull PreviewView videoPreview) {
    this.rootView = rootView;
    this.recordBtn = recordBtn;
    this.tvBtnText = tvBtnText;
    this.videoPreview = videoPreview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching keeps its layout params; the one-argument
    // inflate passes a null parent and false, so its root is left detached.
    View root = inflater.inflate(R.layout.view_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run record_btn, then tvBtnText, then video_preview; id always holds the one being
    // checked, so the thrown message names the first missing view in that order.
    missingId: {
      id = R.id.record_btn;
      RecordButton recordBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordBtn == null) {
        break missingId;
      }

      id = R.id.tvBtnText;
      TextView tvBtnText = ViewBindings.findChildViewById(rootView, id);
      if (tvBtnText == null) {
        break missingId;
      }

      id = R.id.video_preview;
      PreviewView videoPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoPreview == null) {
        break missingId;
      }

      // A layout with all three views but a root that is not a RelativeLayout fails here with
      // ClassCastException, not with the NullPointerException below.
      return new ViewVideoBinding((RelativeLayout) rootView, recordBtn, tvBtnText, videoPreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
