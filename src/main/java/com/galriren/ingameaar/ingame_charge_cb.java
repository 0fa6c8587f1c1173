/*
 * Receives a purchase's outcome: success, or an error code.
 */
package com.galriren.ingameaar;

public interface ingame_charge_cb {
    void onSuccess();

    void onError(String code);
}
