/*
 * Shows the service's news page for the game in a WebView and hands control back to the SDK when
 * the page closes it. onCreate takes the app id, SDK type and an optional orientation lock from
 * the starting Intent and builds the news.php URL from them. The page's script calls
 * android_js_handle through the AndroidNative bridge, and a close request finishes the Activity.
 * onStop then reports "ok" through the SDK's pending callback only while finishing, so a trip to
 * the background reports nothing.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ingame_news extends AppCompatActivity {

    WebView webView;
    ingameClass sdk;

    public class NewsJsBridge {

        public NewsJsBridge(Context c) {
        }

        @JavascriptInterface
        public void android_js_handle(String json) {
            String[] sparam = json.split(",", 0);
            if (sparam[0].equals("close")) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingame_login);

        sdk = ingameClass.getInstance(0);

        Intent intent = getIntent();
        String appid = intent.getStringExtra("appid");
        String sdktype = intent.getStringExtra("sdktype");
        boolean locked = intent.getBooleanExtra("lock_login_Orientation", false);
        // Without the lock flag the screen keeps the orientation the system picks; with the flag
        // but no value, UNSPECIFIED is requested.
        if (locked) {
            int orientation = intent.getIntExtra("lock_login_Orientation_value", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setRequestedOrientation(orientation);
        }

        webView = findViewById(R.id.ingame_web);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new NewsJsBridge(this), "AndroidNative");
        webView.loadUrl(getString(R.string.ingame_host) + "news.php?g=" + appid + "&s=" + sdktype);
    }

    @Override
    protected void onStop () {
        super.onStop();
        // mingame_cb is a NewsReturnCallback here: it puts the game's callback back and goes on, so it is not
        // cleared after this call.
        if (sdk.mingame_cb != null && isFinishing()) {
            sdk.mingame_cb.onComplete("ok");
        }
    }
}
