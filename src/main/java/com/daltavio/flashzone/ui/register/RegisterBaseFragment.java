package com.daltavio.flashzone.ui.register;

/**
 * Common base for the registration screens. It adds nothing to BaseLocationsFragment.
 */
public class RegisterBaseFragment extends com.daltavio.flashzone.ui.locations.BaseLocationsFragment {
}
