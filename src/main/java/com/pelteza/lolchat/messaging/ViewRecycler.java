/*
 * Holds at most one spare view per type: recycle overwrites any earlier one, and getView removes
 * it and returns it, or returns null.
 */
package com.pelteza.lolchat.messaging;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewRecycler {

    private final Map<String, View> views = new HashMap<>();

    public View getView(String viewType) {
        return views.remove(viewType);
    }

    public void recycle(String viewType, View v) {
        views.put(viewType, v);
    }
}
