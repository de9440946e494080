/*
 * Butter Knife binding for RegisterPhoneFragment. bind fetches the submit button and the phone
 * number field by id into the fragment's fields, and sends debounced clicks on the button to
 * onRegisterSubmit. unbind sets both fields back to null.
 */
package com.daltavio.flashzone.ui.register;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.daltavio.flashzone.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class RegisterPhoneFragment$$ViewBinder<T extends RegisterPhoneFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.register_phone_submit, "field 'submit' and method 'onRegisterSubmit'");
    target.submit = finder.castView(view, R.id.register_phone_submit, "field 'submit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Calling the protected method works because this class is in the fragment's package.
        target.onRegisterSubmit();
      }
    });
    view = finder.findRequiredView(source, R.id.register_phone_number, "field 'number'");
    target.number = finder.castView(view, R.id.register_phone_number, "field 'number'");
  }

  @Override public void unbind(T target) {
    target.submit = null;
    target.number = null;
  }
}
