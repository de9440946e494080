/*
 * Handles OK on the resend error dialog; the click does nothing beyond the dialog's own closing.
 */
package com.daltavio.flashzone.ui.register;

import android.content.DialogInterface;

class ResendDialogListener implements DialogInterface.OnClickListener {

    final ResendRequest request;

    ResendDialogListener(final ResendRequest request) {
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
