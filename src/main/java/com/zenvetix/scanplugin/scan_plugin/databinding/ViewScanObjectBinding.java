/*
 * Binds the view_scan_object layout, whose LinearLayout root must contain one ScanObjectView with
 * id scanObjView. inflate creates the layout and can attach it to a parent; bind checks the child
 * and returns a binding whose getRoot gives the LinearLayout back.
 */
package com.zenvetix.scanplugin.scan_plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvetix.scanplugin.scan_plugin.R;
import com.obreno.ocr.view.ScanObjectView;

public final class ViewScanObjectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScanObjectView scanObjView;

  private ViewScanObjectBinding(@NonNull LinearLayout rootView,
      @NonNull ScanObjectView scanObjView) {
    this.rootView = rootView;
    this.scanObjView = scanObjView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewScanObjectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewScanObjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_scan_object, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewScanObjectBinding bind(@NonNull View rootView) {
    int id;
    // With one required child the labeled block has a single exit: a missing scanObjView skips the
    // constructor and falls to the exception below.
    missingId: {
      id = R.id.scanObjView;
      ScanObjectView scanObjView = ViewBindings.findChildViewById(rootView, id);
      if (scanObjView == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout throws ClassCastException here even when the
      // child was found.
      return new ViewScanObjectBinding((LinearLayout) rootView, scanObjView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
