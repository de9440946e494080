/*
 * Butter Knife binding for InboxViewHolder. bind fills the card, title, body and time fields from
 * the row view by id and routes clicks on the card to the holder's onClick. unbind clears the four
 * fields but leaves the click listener on the card.
 */
package com.daltavio.flashzone.ui.inbox;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.daltavio.flashzone.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class InboxViewHolder$$ViewBinder<T extends InboxViewHolder> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_view, "field 'mCardView' and method 'onClick'");
    target.mCardView = finder.castView(view, R.id.card_view, "field 'mCardView'");
    // The debouncing wrapper collapses rapid repeated taps on the card into a single onClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.item_inbox_title, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.item_inbox_title, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.item_inbox_body, "field 'bodyText'");
    target.bodyText = finder.castView(view, R.id.item_inbox_body, "field 'bodyText'");
    view = finder.findRequiredView(source, R.id.item_inbox_time, "field 'timeText'");
    target.timeText = finder.castView(view, R.id.item_inbox_time, "field 'timeText'");
  }

  @Override public void unbind(T target) {
    target.mCardView = null;
    target.titleText = null;
    target.bodyText = null;
    target.timeText = null;
  }
}
