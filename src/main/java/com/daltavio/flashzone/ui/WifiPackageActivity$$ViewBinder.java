/*
 * Fills WifiPackageActivity's three view fields by finding each required view ID in source and
 * casting it to the field's type. unbind clears the fields so the views are no longer referenced.
 * findRequiredView is given a field description to use when an ID is absent.
 */
package com.daltavio.flashzone.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.daltavio.flashzone.R;

public class WifiPackageActivity$$ViewBinder<T extends WifiPackageActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptr_layout, "field 'mPullToRefreshLayout'");
    target.mPullToRefreshLayout = finder.castView(view, R.id.ptr_layout, "field 'mPullToRefreshLayout'");
    view = finder.findRequiredView(source, R.id.buy_package_list, "field 'listView'");
    target.listView = finder.castView(view, R.id.buy_package_list, "field 'listView'");
    view = finder.findRequiredView(source, R.id.wifi_package_header, "field 'headerTextView'");
    target.headerTextView = finder.castView(view, R.id.wifi_package_header, "field 'headerTextView'");
  }

  @Override public void unbind(T target) {
    target.mPullToRefreshLayout = null;
    target.listView = null;
    target.headerTextView = null;
  }
}
