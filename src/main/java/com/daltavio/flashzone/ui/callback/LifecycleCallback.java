/*
 * Callbacks for reloading, restoring state from a Bundle, and showing errors.
 */
package com.daltavio.flashzone.ui.callback;

import android.os.Bundle;

public interface LifecycleCallback {
    void reload();
    void restoreState(Bundle state);
    void showError();
}
