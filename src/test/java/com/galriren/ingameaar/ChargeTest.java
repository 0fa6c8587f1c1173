package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The in-game purchase against the host stand-in, whose player has no coins unless a test gives some. */
public class ChargeTest extends GameTestBase {
    /**
     * Each callback event in arrival order: success as the word, errors as their code.
     */
    final List<String> results = new ArrayList<>();
    final ingame_charge_cb callback = new ingame_charge_cb() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(String code) {
            results.add(code);
        }
    };

    private void charge(String purchaseId) {
        game.sdk.do_charge(game, purchaseId, "uid1", game.userToken, "purchase-token", callback);
    }

    /**
     * Waits until a showing dialog other than previous is the latest, so a test can step from one
     * dialog to the next; with null, any showing dialog counts.
     */
    private static AlertDialog nextDialog(Dialog previous) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String pageOf(AlertDialog dialog) {
        return loadedUrl((WebView) dialog.findViewById(R.id.ingame_charge_web));
    }

    /**
     * Idles the main looper after the click so whatever the click posted runs before the test
     * checks results.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseConfirmsBuysAndSucceedsOnDismiss() throws Exception {
        startLoggedIn();
        host.setCoins(250);
        charge("gem100");
        AlertDialog confirm = nextDialog(null);
        String page = pageOf(confirm);
        // The confirmation page carries the app id 1001 and ends with the charge step; the order
        // id checked below sits between.
        assertTrue(page, page.startsWith(hostUrl + "charge_page.php?g=1001&") && page.endsWith("&c=charge"));

        press(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = nextDialog(confirm);
        // The order id the payment request sent is already in the confirmation page, so it exists
        // before the player agrees.
        String oid = host.lastParams.get("payment_ingame").get("oid");
        assertTrue(page, page.contains("oid=" + oid));
        assertTrue(pageOf(result), pageOf(result).contains("oid=" + oid) && pageOf(result).endsWith("&c=chargesuccess"));
        // Nothing is reported while the result dialog shows; dismissing it delivers success.
        assertTrue(results.isEmpty());
        result.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success"), results);

        // A new purchase after the first opens a fresh confirmation without adding to results.
        charge("gem100");
        nextDialog(result);
        assertEquals(Arrays.asList("success"), results);
    }

    @Test
    public void purchaseErrorsReachTheCallback() throws Exception {
        startLoggedIn();
        charge("");
        host.setCoins(100);
        charge("gem100");
        charge("gem100");
        AlertDialog confirm = nextDialog(null);
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // The codes arrive in this order, the last one from the declined confirmation.
        assertEquals(Arrays.asList("19", "30007", "16"), results);

        // The coins fall short between the item and the payment.
        charge("gem100");
        confirm = nextDialog(confirm);
        host.setCoins(50);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = nextDialog(confirm);
        // The failed payment's code 13 reaches the result page, the host's log and, on dismissal,
        // the callback.
        assertTrue(pageOf(result), pageOf(result).contains("error=13"));
        waitFor(() -> !host.logs.isEmpty());
        assertTrue(host.logs.get(0), host.logs.get(0).endsWith(":13"));
        result.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("19", "30007", "16", "13"), results);
    }

    @Test
    public void itemRefusalsOfferTheCoinPageOrTheMemberPage() throws Exception {
        startLoggedIn();
        String hp = context().getString(R.string.ingame_hp);
        charge("gem100");
        // With no coins the item check is refused with a dialog whose positive button opens the
        // coin page in the browser; the refusal code 13 goes to the callback.
        AlertDialog refusal = nextDialog(null);
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        assertEquals(hp + "e/extend/ingame/incoincharge/", shadowOf(game).getNextStartedActivity().getDataString());

        // Code 29 from the item check leads to the member-info page instead.
        host.setItemError("29");
        charge("gem100");
        refusal = nextDialog(refusal);
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        assertEquals(hp + "e/member/EditInfo/", shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("13", "29"), results);
    }
}
