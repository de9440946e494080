/*
 * Empty support-library Fragment subclass that adds no fields or behavior.
 */
package com.daltavio.flashzone.ui.locations;

import android.support.v4.app.Fragment;

public class BaseLocationsFragment extends Fragment {
}
