package com.norsanix.wendaolesson.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Helpers for placing fragments in an activity.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Adds the fragment into the container frameId and commits at once.
     */
    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment,
            int frameId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, fragment);
        transaction.commit();
    }
}
