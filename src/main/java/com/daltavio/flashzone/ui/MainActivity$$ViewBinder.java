/*
 * Binds MainActivity's annotated view fields to the inflated layout. bind finds each required view
 * by id in the source, casts it to the field's type where the field needs one, and stores it on
 * the target. It also hooks a click listener on the purchase button that calls purchaseQuota.
 * unbind clears the same eight fields so the target no longer holds the views. bind must run after
 * the content view is set, because findRequiredView fails when an id is missing.
 */
package com.daltavio.flashzone.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.daltavio.flashzone.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_grid1, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.main_grid1, "field 'gridView'");
    view = finder.findRequiredView(source, R.id.main_banner_container, "field 'statusBannerContainer'");
    // The banner container and both status containers are plain View fields, so they are stored
    // without castView.
    target.statusBannerContainer = view;
    view = finder.findRequiredView(source, R.id.main_banner_text, "field 'statusBannerText'");
    target.statusBannerText = finder.castView(view, R.id.main_banner_text, "field 'statusBannerText'");
    view = finder.findRequiredView(source, R.id.main_status_active, "field 'statusActiveContainer'");
    target.statusActiveContainer = view;
    view = finder.findRequiredView(source, R.id.main_status_inactive, "field 'statusInactiveContainer'");
    target.statusInactiveContainer = view;
    view = finder.findRequiredView(source, R.id.main_status_purchase_button, "field 'statusPurchaseButton' and method 'purchaseQuota'");
    target.statusPurchaseButton = finder.castView(view, R.id.main_status_purchase_button, "field 'statusPurchaseButton'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has been
    // handled, so a quick double tap opens one purchase dialog, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.purchaseQuota();
      }
    });
    view = finder.findRequiredView(source, R.id.ptr_layout, "field 'mPullToRefreshLayout'");
    target.mPullToRefreshLayout = finder.castView(view, R.id.ptr_layout, "field 'mPullToRefreshLayout'");
    view = finder.findRequiredView(source, R.id.scrollview, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scrollview, "field 'scrollView'");
  }

  @Override public void unbind(T target) {
    target.gridView = null;
    target.statusBannerContainer = null;
    target.statusBannerText = null;
    target.statusActiveContainer = null;
    target.statusInactiveContainer = null;
    target.statusPurchaseButton = null;
    target.mPullToRefreshLayout = null;
    target.scrollView = null;
  }
}
