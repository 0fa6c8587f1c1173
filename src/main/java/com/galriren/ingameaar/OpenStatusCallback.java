/*
 * Handles the server's "api_openstatus" reply for IngameStart. A missing or "ok" status goes
 * straight to checkLogin, "opennews" shows the news screen first through NewsReturnCallback, and
 * any other status goes to the caller as the error. The caller's callback is parked on
 * owner.mingame_cb for whichever step runs next.
 */
package com.galriren.ingameaar;

import android.content.Context;

import java.util.Map;

class OpenStatusCallback implements ingame_api_cb {
    final ingameClass owner;
    final ingame_cb callback;
    final Context context;

    OpenStatusCallback(ingameClass owner, ingame_cb callback, Context context) {
        this.owner = owner;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onApiResult(Map<String, String> result) {
        if (result == null || result.get("openstatus") == null || result.get("openstatus").equals("ok")) {
            this.owner.mingame_cb = this.callback;
            this.owner.checkLogin(this.context);
        } else {
            String errorcode = result.get("openstatus");
            String afteropennews = result.get("afteropennews");
            if (errorcode.equals("opennews")) {
                // NewsReturnCallback keeps this object so it can later restore callback and reuse
                // context.
                this.owner.mingame_cb = new NewsReturnCallback(this, afteropennews);
                this.owner.openNews(this.context);
            } else {
                this.callback.onComplete(errorcode);
            }
        }
    }
}
