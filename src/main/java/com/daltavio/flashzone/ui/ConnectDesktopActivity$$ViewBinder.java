/*
 * Connects ConnectDesktopActivity's five @Bind fields to their views. It looks up each id in the
 * given source, casts the view to the field's type, and stores it. The finish button also gets a
 * debouncing click listener that calls onDisconnectClicked. findRequiredView fails when an id is
 * missing, and the quoted description names the field, or field and method, in that error. unbind
 * sets every field back to null.
 */
package com.daltavio.flashzone.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daltavio.flashzone.R;

public class ConnectDesktopActivity$$ViewBinder<T extends ConnectDesktopActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.connect_info_container, "field 'infoContainerView'");
    target.infoContainerView = view;
    view = finder.findRequiredView(source, R.id.connect_info_username, "field 'infoUsernameTextView'");
    target.infoUsernameTextView = finder.castView(view, R.id.connect_info_username, "field 'infoUsernameTextView'");
    view = finder.findRequiredView(source, R.id.connect_info_password, "field 'infoPasswordTextView'");
    target.infoPasswordTextView = finder.castView(view, R.id.connect_info_password, "field 'infoPasswordTextView'");
    view = finder.findRequiredView(source, R.id.connect_action_finish, "field 'finishButton' and method 'onDisconnectClicked'");
    target.finishButton = finder.castView(view, R.id.connect_action_finish, "field 'finishButton'");
    // ButterKnife's debouncing listener ignores a further click that arrives before the current
    // one has been handled, so a quick double tap sends one disconnect request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onDisconnectClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.connect_progressbar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.connect_progressbar, "field 'progressBar'");
  }

  /**
   * Only clears the fields; it does not remove the click listener set in bind.
   */
  @Override public void unbind(T target) {
    target.infoContainerView = null;
    target.infoUsernameTextView = null;
    target.infoPasswordTextView = null;
    target.finishButton = null;
    target.progressBar = null;
  }
}
