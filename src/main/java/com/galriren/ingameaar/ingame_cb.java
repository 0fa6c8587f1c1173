/*
 * Result callback used by the SDK flows, receiving "ok" or an error string.
 */
package com.galriren.ingameaar;

public interface ingame_cb {
    void onComplete(String msg);
}
