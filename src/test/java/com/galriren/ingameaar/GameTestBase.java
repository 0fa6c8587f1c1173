package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.example.game.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreProvider;
import standin.GameHost;

/** Starts the README's example game against the stand-ins of stubs/, as a game runs the SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    final String hostUrl = context().getString(R.string.ingame_host);
    GameActivity game;
    GameHost host;

    @Before
    public void resetSdk() throws Exception {
        // The SDK keeps itself in static fields, which outlive a test in Robolectric's class loader.
        for (Class<?> type : new Class<?>[] {ingameClass.class, SecureApiClient.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    void startHost() throws Exception {
        host = new GameHost(hostUrl, Integer.toString(GameActivity.APP_ID), GameActivity.APP_KEY);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("ingame", Context.MODE_PRIVATE);
    }

    GameActivity startGame(Intent intent) {
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        return game;
    }

    /** A player whose account the host knows: the start answers "ok" and FirstLogin gives a token. */
    void startLoggedIn() throws Exception {
        startHost();
        prefs().edit().putString("password", host.newAccount()).commit();
        startGame(new Intent());
        waitFor(() -> game.userToken != null);
    }

    /** Runs the main looper, where Volley delivers, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Waits for the game to start a screen of the SDK, and runs it. */
    <T extends Activity> ActivityController<T> openScreen(Class<T> screen) throws InterruptedException {
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A screen that finished itself stops, which hands its result on. */
    static void close(ActivityController<?> screen) {
        assertTrue(screen.get().isFinishing());
        screen.pause().stop();
    }

    static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static Object bridge(WebView webView) {
        return shadowOf(webView).getJavascriptInterface("AndroidNative");
    }
}
