/*
 * Butter Knife binding for InboxListFragment. bind looks up the swipe-refresh layout and the
 * recycler view by id in the given source and casts them into the fragment's fields. unbind sets
 * both fields back to null.
 */
package com.daltavio.flashzone.ui.inbox;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.daltavio.flashzone.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class InboxListFragment$$ViewBinder<T extends InboxListFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the layout, and names the field in its
    // message.
    view = finder.findRequiredView(source, R.id.inbox_swiperefresh, "field 'mPullToRefreshLayout'");
    target.mPullToRefreshLayout = finder.castView(view, R.id.inbox_swiperefresh, "field 'mPullToRefreshLayout'");
    view = finder.findRequiredView(source, R.id.inbox_list_recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.inbox_list_recyclerview, "field 'mRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mPullToRefreshLayout = null;
    target.mRecyclerView = null;
  }
}
