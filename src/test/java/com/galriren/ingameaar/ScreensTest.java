/*
 * Checks the SDK's web screens, its preferences helper and the share link with no host running, so
 * every network call fails. Each screen is opened from the Intent the game starts, its page URL is
 * read from the WebView, and the page's answers are sent by calling the JavaScript bridge
 * directly.
 */
package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The screens and pages that need no answer from the host. */
public class ScreensTest extends GameTestBase {
    @Before
    public void startWithoutHost() throws Exception {
        // With no host the start ends at once: the login request fails.
        startGame(new Intent());
        waitFor(() -> game.startResult != null);
        assertEquals("login_request_error", game.startResult);
    }

    @Test
    public void setUpHandsTheSdkToItsScreensLockedToTheOrientation() throws Exception {
        // getInstance(0) gives back the object the game made with its id and key, and the agree
        // screen holds that same object.
        assertSame(game.sdk, ingameClass.getInstance(0));
        game.sdk.SetOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // An empty callback: only the screen's setup is checked.
        game.sdk.ig_agree(game, result -> { });
        ingame_agree agree = openScreen(ingame_agree.class).get();
        assertSame(game.sdk, agree.sdk);
        // SetOrientation, called before the screen opened, locks the SDK's screen to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, agree.getRequestedOrientation());
    }

    @Test
    public void agreementAnswersAgreeOrDisagreeWhenClosedWithoutChoice() throws Exception {
        List<String> results = new ArrayList<>();
        game.sdk.ig_agree(game, results::add);
        ActivityController<ingame_agree> agree = openScreen(ingame_agree.class);
        // The page URL carries the app id and the SDK type i.
        assertEquals(hostUrl + "webagree.php?g=1001&s=i", loadedUrl(agree.get().webView));
        // Sent to the background and back, the page has not answered yet.
        agree.pause().stop().restart().start().resume();
        assertEquals(List.of(), results);
        ((ingame_agree.AgreeJsBridge) bridge(agree.get().webView)).android_js_handle("agree");
        // The page's agree is reported as agree when the screen closes.
        close(agree);

        game.sdk.ig_agree(game, results::add);
        agree = openScreen(ingame_agree.class);
        ((ingame_agree.AgreeJsBridge) bridge(agree.get().webView)).android_js_handle("close");
        // Closing without a choice is reported as disagree.
        close(agree);
        assertEquals(List.of("agree", "disagree"), results);
    }

    @Test
    public void contactPageCarriesTheTokenAndOpensLinksInTheBrowser() throws Exception {
        game.sdk.ig_contact(game, "tok123");
        ActivityController<ingame_contact> contact = openScreen(ingame_contact.class);
        assertEquals(hostUrl + "contact/home.php?t=tok123", loadedUrl(contact.get().webView));

        ((ingame_contact.ContactJsBridge) bridge(contact.get().webView)).android_js_handle("openurl,https://example.org/faq");
        // openurl with a URL after the comma starts a browser view of it from the contact screen.
        Intent browser = shadowOf(contact.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/faq", browser.getDataString());
        ((ingame_contact.ContactJsBridge) bridge(contact.get().webView)).android_js_handle("close");
        close(contact);
    }

    @Test
    public void preferencesStoreNoEmptyValueAndClearAfterReading() {
        // An empty value made at run time, as one read from the host's answer.
        game.sdk.setSharedPreferences(game, "k", new String());
        // The empty value is not written at all, so the key stays absent.
        assertFalse(prefs().contains("k"));
        game.sdk.setSharedPreferences(game, "k", "v");
        // Reading with true returns the value and removes the key.
        assertEquals("v", game.sdk.getSharedPreferences(game, "k", "", true));
        assertFalse(prefs().contains("k"));
        // With the key gone, the given default comes back.
        assertEquals("none", game.sdk.getSharedPreferences(game, "k", "none", false));
    }

    @Test
    public void shareOpensTheBrowserWithTheParamsInBase64() {
        String params = "{\"score\":10,\"msg\":\"~~~\",\"name\":\"a player with a long name\"}";
        game.sdk.ig_share(game, "tw", "s1", "sh9", params);
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The share URL carries the type, server id and share id as given, and the params JSON in
        // ext.
        assertTrue(browser.getDataString().startsWith(hostUrl + "api_share.php?t=tw&serverid=s1&shareid=sh9&ext="));
        String ext = browser.getData().getQueryParameter("ext");
        // Decoding ext gives back the exact JSON, so the encoding survives the URL.
        assertEquals(params, new String(Base64.decode(ext, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
