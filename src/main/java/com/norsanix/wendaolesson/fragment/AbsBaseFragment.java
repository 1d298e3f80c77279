package com.norsanix.wendaolesson.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's plain (non-list) fragments.
 */
public abstract class AbsBaseFragment extends Fragment {
}
