/*
 * Binds the preview fragment's five view fields by id. The constructor finds each view in the
 * inflated layout and fails if one is missing or has the wrong type. unbind nulls the fields again
 * and may run only once for each binding.
 */
package com.prividor.android.files;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BaseFilePreviewFragment_ViewBinding implements Unbinder {
  private BaseFilePreviewFragment target;

  public BaseFilePreviewFragment_ViewBinding(BaseFilePreviewFragment target, View source) {
    this.target = target;

    target._progressBar = Utils.findRequiredViewAsType(source, R.id.filePreview_progressBar, "field '_progressBar'", ProgressBar.class);
    target._fileView = Utils.findRequiredViewAsType(source, R.id.filePreview_web_view, "field '_fileView'", WebView.class);
    target._errorView = Utils.findRequiredView(source, R.id.filePreview_errorView, "field '_errorView'");
    target._errorTextView = Utils.findRequiredViewAsType(source, R.id.filePreview_errorView_text, "field '_errorTextView'", TextView.class);
    target._tryAgainView = Utils.findRequiredViewAsType(source, R.id.filePreview_errorView_tryAgain, "field '_tryAgainView'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseFilePreviewFragment target = this.target;
    // A second unbind throws, so each binding must be unbound exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._progressBar = null;
    target._fileView = null;
    target._errorView = null;
    target._errorTextView = null;
    target._tryAgainView = null;
  }
}
