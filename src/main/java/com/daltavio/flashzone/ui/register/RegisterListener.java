/*
 * Host callbacks for messages and for registration and verification completion steps.
 */
package com.daltavio.flashzone.ui.register;

public interface RegisterListener {
    void showMessage(String message);
    void onRegistered();
    void onVerified();
}
