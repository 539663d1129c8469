/*
 * Wraps the view_capture layout, a FrameLayout holding an OcrFaceOverlay and a CameraX
 * PreviewView, and exposes both children as typed fields. Both inflate overloads end in bind,
 * which resolves each child by id and builds the object only when every one is found.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.scanplugin.scan_plugin.R;
import com.obreno.ocr.view.OcrFaceOverlay;

public final class ViewCaptureBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OcrFaceOverlay cameraOverlay;

  @NonNull
  public final PreviewView capturePreview;

  private ViewCaptureBinding(@NonNull FrameLayout rootView,
      @NonNull OcrFaceOverlay cameraOverlay, @NonNull PreviewView capturePreview) {
    this.rootView = rootView;
    this.cameraOverlay = cameraOverlay;
    this.capturePreview = capturePreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets the parent supply layout params; the root is
    // added by hand only when asked, and a null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.view_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCaptureBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out of this labeled block leaves id
    // on the first missing child, e.g. capturePreview when only the overlay exists.
    missingId: {
      id = R.id.camera_overlay;
      OcrFaceOverlay cameraOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cameraOverlay == null) {
        break missingId;
      }

      id = R.id.capturePreview;
      PreviewView capturePreview = ViewBindings.findChildViewById(rootView, id);
      if (capturePreview == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException.
      return new ViewCaptureBinding((FrameLayout) rootView, cameraOverlay, capturePreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
