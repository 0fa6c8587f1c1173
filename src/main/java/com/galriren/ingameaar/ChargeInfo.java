/*
 * Carries one purchase's ids, token and the game's charge callback, and builds the request
 * parameters from them. Every field but orderId is fixed at construction; toMap sends orderId as
 * oid only once it is set, so a map made before that has four entries.
 */
package com.galriren.ingameaar;

import java.util.HashMap;
import java.util.Map;

class ChargeInfo {
    final String purchaseId;
    final String token;
    final String uid;
    final String purchaseToken;
    final ingame_charge_cb callback;
    String orderId;

    ChargeInfo(String purchaseId, String token, String uid, String purchaseToken, ingame_charge_cb callback) {
        this.purchaseId = purchaseId;
        this.token = token;
        this.uid = uid;
        this.purchaseToken = purchaseToken;
        this.callback = callback;
    }

    // A fresh map each call: postEncrypted writes into the map it is given.
    Map<String, String> toMap() {
        Map<String, String> params = new HashMap<>();
        params.put("purchaseid", purchaseId);
        params.put("token", token);
        params.put("uid", uid);
        params.put("purchase_token", purchaseToken);
        if (orderId != null) {
            params.put("oid", orderId);
        }
        return params;
    }
}
