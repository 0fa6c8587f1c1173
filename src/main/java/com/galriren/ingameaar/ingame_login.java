/*
 * Login chooser screen opened by ingameClass.requestLogin. It shows login_select.php, and the page
 * picks a login type through the bridge: "guest" closes the screen, and any other type asks for
 * consent, then opens login_page.php for the stored request id in the browser. In bind mode the
 * screen then finishes; otherwise all of the app's activities close and the process exits, and
 * checkLogin later asks for that request's result when the app is launched through its URI scheme.
 * When the screen finishes and stops, onStop reports "ok" to mingame_cb.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ingame_login extends AppCompatActivity {

    WebView webView;
    ingameClass sdk;
    String loginType;
    boolean agreed;
    String requestId;
    boolean toBind;

    public class LoginJsBridge {
        public LoginJsBridge(Context c) {
        }

        @JavascriptInterface
        public void selectLogin(String type) {
            loginType = type;
            // Guest needs no confirmation; finishing lets onStop report "ok".
            if (type.equals("guest")) {
                finish();
            } else {
                // The page calls this on the WebView's bridge thread; the dialog needs the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog();
                    }
                });
            }
        }
    }

    @Override
    protected void onStop () {
        super.onStop();
        ingame_cb callback = sdk.mingame_cb;
        // Any finishing stop reports "ok", whatever was chosen, since loginType is not checked
        // here; stops from backgrounding are ignored.
        if (callback != null && isFinishing()) {
            callback.onComplete("ok");
            sdk.mingame_cb = null;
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
        String noPasswordFlag = "";
        requestId = intent.getStringExtra("rid");
        toBind = intent.getBooleanExtra("tobind", false);
        loginType = "";

        boolean locked = intent.getBooleanExtra("lock_login_Orientation", false);
        if (locked) {
            int orientation = intent.getIntExtra("lock_login_Orientation_value", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setRequestedOrientation(orientation);
        }

        // "a" tells the page that no password is stored yet
        SharedPreferences settings = getSharedPreferences("ingame", Context.MODE_PRIVATE);
        String password = settings.getString("password", "");
        if (password == null || password.equals("")) {
            noPasswordFlag = "a";
        }

        webView = findViewById(R.id.ingame_web);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new LoginJsBridge(this), "AndroidNative");
        // appid and sdktype come from requestLogin's extras.
        webView.loadUrl(getString(R.string.ingame_host) + "login_select.php?g=" + appid + "&a=" + noPasswordFlag + "&s=" + sdktype);
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Bind mode changes only the title; the message and buttons are the same.
        builder.setTitle(getString(this.toBind ? R.string.ig_alert_bind_tit : R.string.ig_alert_login_tit));
        builder.setMessage(getString(R.string.ig_alert_login_msg));

        builder.setPositiveButton(getString(R.string.ig_btn_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    agreed = true;
                    String url = getString(R.string.ingame_host);
                    // requestId and loginType are inserted as given into login_page.php's query.
                    url += ("login_page.php?i=" + requestId + "&target=" + loginType);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Bind mode returns to the game by finishing, so onStop reports "ok". A fresh
                    // login instead closes every activity of this task affinity and ends the
                    // process with System.exit(0).
                    if (toBind) {
                        finish();
                    } else {

                        finishAffinity();
                        System.exit(0);
                    }
            }
        });

        // Cancel only closes the dialog, and the chooser page stays open for another pick.
        builder.setNegativeButton(getString(R.string.ig_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

}
