/*
 * Receives the login token, which is null when the login failed.
 */
package com.galriren.ingameaar;

public interface ingame_login_cb {
    void onGetUserID(String token);
}
