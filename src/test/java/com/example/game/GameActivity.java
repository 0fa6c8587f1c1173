package com.example.game;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galriren.ingameaar.ingameClass;

/** The README's example: a game's Activity that starts the SDK and logs the player in. */
public class GameActivity extends AppCompatActivity {
    public static final int APP_ID = 1001;
    public static final String APP_KEY = "example-app-key";

    public ingameClass sdk;
    public String startResult;
    public String userToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK's dialogs need an AppCompat theme.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);

        sdk = ingameClass.getInstance(APP_ID, APP_KEY);
        sdk.IngameStart(this, result -> {
            startResult = result;
            if ("ok".equals(result)) {
                sdk.FirstLogin(this, token -> userToken = token);
            }
        });
    }
}
