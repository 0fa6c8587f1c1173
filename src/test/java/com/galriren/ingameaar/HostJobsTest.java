package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The jobs that run through the game service's host, here its stand-in. */
public class HostJobsTest extends GameTestBase {

    @Test
    public void encryptedCallAddsTheSdkParamsAndGives999WhenTheHostIsDown() throws Exception {
        startLoggedIn();
        long volleyThreads = volleyThreads();
        List<Map<String, String>> results = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("logtag", "tag");
        game.sdk.call_api_encrypt(game, "api_log", results::add, params);
        waitFor(() -> results.size() == 1);
        // lastParams holds, per API name, the parameters the host got last; the SDK added all of
        // these but logtag.
        Map<String, String> seen = host.lastParams.get("api_log");
        assertEquals("tag", seen.get("logtag"));
        assertEquals("1001", seen.get("appid"));
        assertEquals("example-app-key", seen.get("ingameAppKey"));
        // The device id sent must match the one SecureApiClient gives for this device.
        assertEquals("32", seen.get("cclinkid"));
        assertEquals("i", seen.get("sdktype"));
        assertEquals(SecureApiClient.getInstance(0, null).getDeviceId(game), seen.get("deviceid"));
        assertNull(results.get(0).get("error"));

        host.stop();
        // Nulled so stopHost in @After does not stop it a second time.
        host = null;
        game.sdk.call_api_encrypt(game, "api_log", results::add, new HashMap<>());
        waitFor(() -> results.size() == 2);
        // With no host the callback still runs, with error 999 in its map.
        assertEquals("999", results.get(1).get("error"));
        // The calls share the queue of the earlier ones: no new worker threads.
        assertEquals(volleyThreads, volleyThreads());
    }

    /**
     * Counts Volley's NetworkDispatcher threads; every started RequestQueue adds its own, so a
     * second queue would raise the count.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void deviceIdStaysTheSameUntilItsKeyPairIsRenewed() throws Exception {
        SecureApiClient api = SecureApiClient.getInstance(1001, "example-app-key");
        String id = api.getDeviceId(context());
        assertFalse(id.isEmpty());
        assertNotEquals(id, prefs().getString("uuid", ""));
        assertEquals(id, api.getDeviceId(context()));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the pair under KEYSTORE_ALIAS makes getDeviceId create a new one, giving a new
        // id that then stays.
        keyStore.deleteEntry(context().getString(R.string.KEYSTORE_ALIAS));
        String renewed = api.getDeviceId(context());
        assertFalse(renewed.isEmpty());
        assertNotEquals(id, renewed);
        assertEquals(renewed, api.getDeviceId(context()));
    }

    @Test
    public void startAnswersOkWithAStoredPasswordAndHandsOtherCodesOn() throws Exception {
        startLoggedIn();
        assertEquals("ok", game.startResult);

        // A start status other than ok reaches the game's callback unchanged, and no screen is
        // started.
        host.setOpenStatus("maintenance", null);
        List<String> results = new ArrayList<>();
        game.sdk.IngameStart(game, results::add);
        waitFor(() -> !results.isEmpty());
        assertEquals(Collections.singletonList("maintenance"), results);
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void startWithoutPasswordOpensTheLoginScreenAndGuestAnswersOk() throws Exception {
        startHost();
        startGame(new Intent());
        ActivityController<ingame_login> login = openScreen(ingame_login.class);
        // Type 1 is the login request made at start; binding sends type 2.
        assertEquals("1", host.lastParams.get("login_request").get("type"));
        assertEquals(prefs().getString("login_request_id", null), login.get().requestId);
        assertEquals(hostUrl + "login_select.php?g=1001&a=a&s=i", loadedUrl(login.get().webView));
        // Leaving and returning reports nothing, because the result is only handed on when the
        // screen finishes.
        login.pause().stop().restart().start().resume();
        assertNull(game.startResult);

        ((ingame_login.LoginJsBridge) bridge(login.get().webView)).selectLogin("guest");
        // The guest choice finished the screen, and stopping it hands ok to the game.
        close(login);
        assertEquals("ok", game.startResult);
    }

    @Test
    public void newsScreenHandsOnToTheCodeAfterItOrToTheLoginCheck() throws Exception {
        startHost();
        prefs().edit().putString("password", host.newAccount()).commit();
        // opennews with a second value shows the news first, then answers the game with that
        // value.
        host.setOpenStatus("opennews", "event_closed");
        startGame(new Intent());
        ActivityController<ingame_news> news = openScreen(ingame_news.class);
        assertEquals(hostUrl + "news.php?g=1001&s=i", loadedUrl(news.get().webView));
        // Backgrounding the news screen reports nothing, as onStop only reports while finishing.
        news.pause().stop().restart().start().resume();
        assertNull(game.startResult);
        ((ingame_news.NewsJsBridge) bridge(news.get().webView)).android_js_handle("close");
        close(news);
        assertEquals("event_closed", game.startResult);

        // "ok" after the news goes on to the login check, which finds the stored password.
        host.setOpenStatus("opennews", "ok");
        startGame(new Intent());
        news = openScreen(ingame_news.class);
        ((ingame_news.NewsJsBridge) bridge(news.get().webView)).android_js_handle("close");
        close(news);
        assertEquals("ok", game.startResult);
    }

    @Test
    public void deepLinkReturnStoresThePasswordOfTheLoginRequest() throws Exception {
        startHost();
        startGame(new Intent());
        // The login screen stored this request id, and the deep link below must send it back.
        String rid = openScreen(ingame_login.class).get().requestId;

        // The browser login ends by starting the game again through the SDK's URI scheme.
        String scheme = context().getString(R.string.ingameUriScheme);
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://login")));
        waitFor(() -> game.startResult != null);
        assertEquals("ok", game.startResult);
        assertEquals(rid, host.lastParams.get("login_result").get("login_request_id"));
        assertFalse(prefs().getString("password", "").isEmpty());
        assertFalse(prefs().contains("login_request_id"));
    }

    @Test
    public void bindRequestsWithTheStoredPasswordAndItsAgreeOpensTheBrowserLogin() throws Exception {
        startLoggedIn();
        // BindIngame sends the stored password with a type 2 login request before opening the
        // login screen.
        game.sdk.BindIngame(game);
        ActivityController<ingame_login> login = openScreen(ingame_login.class);
        Map<String, String> request = host.lastParams.get("login_request");
        assertEquals("2", request.get("type"));
        assertEquals(prefs().getString("password", null), request.get("password"));

        // The page calls the bridge on the WebView's own thread.
        Thread page = new Thread(() -> ((ingame_login.LoginJsBridge) bridge(login.get().webView)).selectLogin("twitter"));
        page.start();
        page.join();
        // Runs the work the bridge posted from the other thread, which shows the bind
        // confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(context().getString(R.string.ig_alert_bind_tit), title.getText().toString());
        // Agreeing opens the browser at the host's login page for this request and the chosen
        // target.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(hostUrl + "login_page.php?i=" + login.get().requestId + "&target=twitter", browser.getDataString());
        close(login);
    }

    @Test
    public void loginOpensTheLoginScreenAgainWithNoCallback() throws Exception {
        startLoggedIn();
        game.sdk.login(game);
        ActivityController<ingame_login> login = openScreen(ingame_login.class);
        // login opens the plain login screen, not the bind one, and sets no start callback.
        assertFalse(login.get().toBind);
        assertEquals("1", host.lastParams.get("login_request").get("type"));
        assertNull(game.sdk.mingame_cb);
    }

    @Test
    public void firstLoginGivesTheTokenOnceAtATimeAndNullOnAnError() throws Exception {
        startLoggedIn();
        List<String> tokens = new ArrayList<>();
        game.sdk.FirstLogin(game, tokens::add);
        // Asked twice at once, the SDK sends one more login_anno (two counting the start's), and
        // the first token back is the player's.
        game.sdk.FirstLogin(game, tokens::add);
        waitFor(() -> !tokens.isEmpty());
        assertEquals(Collections.singletonList(game.userToken), tokens);
        assertEquals(2, Collections.frequency(host.calls, "login_anno"));

        // A password the host does not know ends the login with a null token.
        prefs().edit().putString("password", "not-an-account").commit();
        game.sdk.FirstLogin(game, tokens::add);
        waitFor(() -> tokens.size() == 2);
        assertNull(tokens.get(1));
    }

    @Test
    public void twitterOpensTheUrlThatTheHostGives() throws Exception {
        startLoggedIn();
        // The browser is started only after the host answers, so the Intent has to be waited for.
        game.sdk.ig_twitter(game);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(hostUrl + "twitter.php?g=1001", shadowOf(game).getNextStartedActivity().getDataString());
    }
}
