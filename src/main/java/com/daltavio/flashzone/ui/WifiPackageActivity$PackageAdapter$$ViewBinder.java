/*
 * Binds the package row's title, description and buy button into a PackageAdapter from the given
 * source view, and clears them in unbind. PackageAdapter calls ButterKnife.bind for every row it
 * renders, so these fields always point at the row that was bound last.
 */
package com.daltavio.flashzone.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.daltavio.flashzone.R;

public class WifiPackageActivity$PackageAdapter$$ViewBinder<T extends WifiPackageActivity.PackageAdapter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_package_title, "field 'title'");
    target.title = finder.castView(view, R.id.row_package_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_package_description, "field 'description'");
    target.description = finder.castView(view, R.id.row_package_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.row_package_buy, "field 'buyButton'");
    target.buyButton = finder.castView(view, R.id.row_package_buy, "field 'buyButton'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.description = null;
    target.buyButton = null;
  }
}
