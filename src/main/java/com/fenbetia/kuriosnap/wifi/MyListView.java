package com.fenbetia.kuriosnap.wifi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of camera networks found by the scan (freelook_listview in the layout).
 */
public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    /**
     * The layout inflater uses this (Context, AttributeSet) constructor.
     */
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
