/*
 * Two callbacks: one for a network connecting and one for it disconnecting.
 */
package com.fenbetia.kuriosnap.wifi;

public interface OnNetworkChangeListener {
    public void onNetWorkConnect();

    public void onNetWorkDisConnect();
}
