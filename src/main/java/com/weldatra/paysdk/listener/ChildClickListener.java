package com.weldatra.paysdk.listener;

import android.view.View;

/**
 * Told of a tap on a view inside a list row, with the row's position.
 */
public interface ChildClickListener {
    void itemChildClick(View view, int position);
}
