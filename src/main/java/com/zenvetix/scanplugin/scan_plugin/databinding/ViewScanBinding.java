/*
 * Holds typed references to the FrameLayout root of view_scan and its two required children, an
 * OcrFaceOverlay and a PreviewView. Both inflate overloads funnel into bind, so a layout lacking
 * either child fails when the binding is created rather than leaving a null field.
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

public final class ViewScanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final OcrFaceOverlay cameraOverlay;

  @NonNull
  public final PreviewView cameraPreview;

  private ViewScanBinding(@NonNull FrameLayout rootView, @NonNull OcrFaceOverlay cameraOverlay,
      @NonNull PreviewView cameraPreview) {
    this.rootView = rootView;
    this.cameraOverlay = cameraOverlay;
    this.cameraPreview = cameraPreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so the inflater never attaches the root; attaching happens on
    // the next line instead, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewScanBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The overlay is checked before the preview, so when both are missing the error names
      // camera_overlay.
      id = R.id.camera_overlay;
      OcrFaceOverlay cameraOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cameraOverlay == null) {
        break missingId;
      }

      id = R.id.camera_preview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      return new ViewScanBinding((FrameLayout) rootView, cameraOverlay, cameraPreview);
    }
    // getResourceName turns the failing id back into its full package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
