/*
 * Receives an API call's answer as a map of strings.
 */
package com.galriren.ingameaar;

import java.util.Map;

public interface ingame_api_cb {
    void onApiResult(Map<String, String> result);
}
