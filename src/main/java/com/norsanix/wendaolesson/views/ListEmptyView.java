/*
 * A LinearLayout that fills itself with the list_empty layout when it is built from XML with
 * attributes; the context-only constructor does not inflate it.
 */
package com.norsanix.wendaolesson.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.norsanix.wendaolesson.R;

public class ListEmptyView extends LinearLayout {

    private LinearLayout mLayoutEmpty;
    private PagerListView mListView;
    private final Context mContext;

    public ListEmptyView(Context context) {
        super(context);
        mContext = context;
    }

    public ListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();

    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root and no attach flag, inflate adds the layout's views as children of this
        // LinearLayout.
        inflater.inflate(R.layout.list_empty, this);// this也是传入LinearLayout的this
    }

}
