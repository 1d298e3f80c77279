package com.norsanix.wendaolesson.fragment;

import android.support.v4.app.ListFragment;

/**
 * Base of the app's list fragments. Subclasses inflate their own layout in onCreateView; its
 * {@code @android:id/list} view (a PagerListView or DragSortListView) is what getListView()
 * returns and what setListAdapter fills.
 */
public abstract class AbsListFragment extends ListFragment {
}
