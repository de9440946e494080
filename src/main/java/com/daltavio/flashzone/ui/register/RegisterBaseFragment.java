/*
 * Empty subclass of BaseLocationsFragment that the registration screens extend.
 */
package com.daltavio.flashzone.ui.register;

import com.daltavio.flashzone.ui.locations.BaseLocationsFragment;

public class RegisterBaseFragment extends BaseLocationsFragment {
}
