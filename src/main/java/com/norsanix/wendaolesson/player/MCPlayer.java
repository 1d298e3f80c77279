/*
 * Shared base holding the single listener that both players report to; removeListener detaches it.
 */
package com.norsanix.wendaolesson.player;

abstract class MCPlayer implements IMCPlayer, IMCPlayerControl {

    IMCPlayerListener mListener;

    @Override
    public void setListener(IMCPlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void removeListener() {
        mListener = null;
    }
}
