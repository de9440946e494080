/*
 * Handles OK on the verify error dialog; the click does nothing beyond the dialog's own closing.
 */
package com.daltavio.flashzone.ui.register;

import android.content.DialogInterface;

class VerifyDialogListener implements DialogInterface.OnClickListener {

    final VerifyRequest request;

    VerifyDialogListener(final VerifyRequest request) {
        this.request = request;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
