/*
 * Callbacks for load start, load end with any error, and data changes.
 */
package com.pelteza.lolchat.util.dynamic;

public interface ILoadingStatusListener {
    public void onDataChanged();
    public void onLoadingStarted();
    public void onLoadingFinished(Exception e);
}
