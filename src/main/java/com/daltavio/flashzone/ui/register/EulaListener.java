/*
 * Callback for the hosting activity, invoked when the EULA button is tapped.
 */
package com.daltavio.flashzone.ui.register;

public interface EulaListener {
    void accept();
}
