/*
 * Contact screen: loads contact/home.php for the token passed in the intent. Through the
 * "AndroidNative" bridge, the page can close the activity or open a URL in an external app. It
 * reports nothing back to ingameClass.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ingame_contact extends AppCompatActivity {

    WebView webView;

    public class ContactJsBridge {
        private Context context;

        public ContactJsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void android_js_handle(String json) {
            // Commands are comma-separated with the name first; "openurl" takes the URL from the
            // second field, and other names are ignored.
            String[] sparam = json.split(",", 0);
            if (sparam[0].equals("close")) {
                finish();
            } else if (sparam[0].equals("openurl")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sparam[1]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingame_login);

        Intent intent = getIntent();
        String token = intent.getStringExtra("token");
        // The orientation lock is applied only when ingameClass requested it through
        // SetOrientation.
        boolean locked = intent.getBooleanExtra("lock_login_Orientation", false);
        if (locked) {
            int orientation = intent.getIntExtra("lock_login_Orientation_value", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setRequestedOrientation(orientation);
        }

        webView = findViewById(R.id.ingame_web);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ContactJsBridge(this), "AndroidNative");
        // The token goes into the page's query as given.
        webView.loadUrl(getString(R.string.ingame_host) + "contact/home.php?t=" + token);
    }

}
