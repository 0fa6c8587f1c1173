/*
 * Singleton SDK entry point that drives login, start-up status, payments and the web screens
 * (news, agreement, contact, login) through a SecureApiClient that posts encrypted requests and
 * answers through callbacks. Shared state ties the steps together: mingame_cb holds the callback
 * for the current start or login flow and is consumed by ingame_login on close, and magree_cb is
 * consumed by ingame_agree. chargeInfo holds the one pending charge from do_ingame_charge until a
 * dialog dismiss clears it. Activities fetch the instance with getInstance(0), so
 * getInstance(appId, appKey) with a positive appId must run first. Login state persists in the
 * "ingame" preferences under "password" and "login_request_id".
 */
package com.galriren.ingameaar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

public class ingameClass {

    /**
     * Single shared instance, created by getInstance(appId, appKey) and read by the activities
     * through getInstance(0).
     */
    private static ingameClass instance = null;

    /**
     * Set only while FirstLogin's request is in flight; while it is non-null, further FirstLogin
     * calls return at once.
     */
    private Context context;
    private SecureApiClient api;
    /**
     * True while dismissing the item-confirmation dialog should count as a cancel; the buy button
     * clears it, so a dismissal after buying does not report "16".
     */
    private boolean chargeCancelable = true;
    /**
     * The one pending charge. While it is non-null, new charges are refused with "30007"; each
     * dismiss listener that reports an outcome resets it to null.
     */
    private ChargeInfo chargeInfo;
    /**
     * Callback for the current start or login flow; ingame_login's onStop reports "ok" on it and
     * clears it, and requestLogin clears it after reporting a failure.
     */
    public ingame_cb mingame_cb;
    /**
     * Callback for the agreement screen, set by ig_agree and consumed in ingame_agree.onStop.
     */
    public ingame_cb magree_cb;
    /**
     * Orientation lock passed as extras to every launched screen; orientation is applied only when
     * this flag is true.
     */
    private boolean orientationLocked = false;
    private int orientation = 0;

    private ingameClass(int appId, String appKey) {
        api = SecureApiClient.getInstance(appId, appKey);
    }

    /**
     * Decides how start-up ends. If the launching intent carries the app's own URI scheme, it asks
     * "login_result" about the stored login request. Otherwise a stored password means the user is
     * logged in, and no password starts a new login request. The reporting branches call
     * mingame_cb.onComplete without a null check, so mingame_cb must be set first.
     */
    final void checkLogin(Context context) {
        // clear=false, so the password stays stored.
        String password = this.getSharedPreferences(context, "password", "", false);

        Uri data = ((Activity) context).getIntent().getData();
        String scheme = null;
        if (data != null)
            scheme = data.getScheme();
        if (scheme != null && scheme.equals(context.getString(R.string.ingameUriScheme))) {
            Map<String, String> params = new HashMap<>();
            // clear=true reads and removes the request id, so each login request is asked about
            // only once.
            params.put("login_request_id", this.getSharedPreferences(context, "login_request_id", "", true));
            this.call_api_encrypt(context, "login_result", new ingame_api_cb() {
                @Override
                public void onApiResult(Map<String, String> result) {
                    // A missing reply or missing password still completes with "ok"; only a
                    // received password is stored.
                    if (result != null) {
                        if (result.get("password") != null) {
                            Log.d("IngameSDK", "login => password received");
                            setSharedPreferences(context, "password", result.get("password"));
                        }
                    }
                    mingame_cb.onComplete("ok");
                }
            }, params);
        } else if (scheme != null && scheme.equals("ingameniji84")) {
            data.getQueryParameter("q");
        } else if (password != null && !password.equals("")) {
            mingame_cb.onComplete("ok");
        } else {
            requestLogin(context, false);
        }
    }

    /**
     * Fire-and-forget report of a tag, message and token to "api_log"; the reply is ignored.
     */
    private void sendLog(Context context, String logtag, String logmsg, String logtoken) {
        Map<String, String> params = new HashMap<>();
        params.put("logtag", logtag);
        params.put("logmsg", logmsg);
        params.put("logtoken", logtoken);
        this.call_api_encrypt(context, "api_log", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> result) {

            }
        }, params);
    }

    /**
     * Registers a login request with the server and, on success, opens ingame_login with the
     * returned id. tobind=true sends type "2" plus the stored password, and false sends type "1".
     */
    private void requestLogin(Context context, boolean tobind) {
        Map<String, String> params = new HashMap<>();
        if (tobind) {
            String password = this.getSharedPreferences(context, "password", "", false);
            params.put("type", "2");
            params.put("password", password);
        } else {
            params.put("type", "1");
        }

        // Posts through api directly; call_api_encrypt would reach the same postEncrypted.
        this.api.postEncrypted(context, "login_request", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> result) {
                // Success needs an id and no error field; anything else falls through to the
                // failure report.
                if (result != null && result.get("id") != null && result.get("error") == null) {
                    String rid = result.get("id");
                    Log.d("IngameSDK", "login_request_id => " + rid);
                    // Saved for checkLogin, which sends it to "login_result" when the app is
                    // launched through its URI scheme.
                    setSharedPreferences(context, "login_request_id", rid);
                    Intent intent = new Intent(context, ingame_login.class);
                    intent.putExtra("appid", api.getAppId());
                    intent.putExtra("sdktype", api.getSdkType());
                    intent.putExtra("rid", rid);
                    intent.putExtra("tobind", tobind);
                    intent.putExtra("lock_login_Orientation", orientationLocked);
                    intent.putExtra("lock_login_Orientation_value", orientation);

                    ((Activity) context).startActivityForResult(intent, 102);
                    // Returning here keeps the failure report below from running once the screen
                    // has opened.
                    return;
                }

                // A failure reports "login_request_error" once and drops the callback, so the flow
                // is not reported twice.
                if (mingame_cb != null) {
                    mingame_cb.onComplete("login_request_error");
                    mingame_cb = null;
                }
            }
        }, params);
    }

    /**
     * Second payment step, run from the buy button. It sends chargeInfo to "payment_ingame" and
     * shows the outcome in a WebView dialog; dismissing that dialog reports success or the error
     * to the charge callback and clears chargeInfo.
     */
    private void openChargePage(Context context) {
        this.call_api_encrypt(context,  "payment_ingame", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> result) {
                // A null reply becomes error "999"; otherwise the reply's "error" field is used,
                // and null there means success.
                String errorcode = null;
                if (result == null) {
                    errorcode = "999";
                } else {
                    errorcode = result.get("error");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String html_param = "";
                if (result != null) {
                    // Every reply field is appended as &key=value for the charge page; for example
                    // {error=5} gives "&error=5".
                    for (Map.Entry<String, String> entry : result.entrySet()) {
                        String param = entry.getKey() + "=" + entry.getValue();
                        html_param += ("&" + param);
                    }
                } else {
                    html_param += "&error=999";
                }


                if (errorcode != null) {
                    // The failure is also logged to the server with the order id and error before
                    // the dialog shows.
                    sendLog(context, "charge_buy_bottun Exception", chargeInfo.orderId + ":" + errorcode, chargeInfo.token);
                    // この場合はエラー
                    final String eMessage = errorcode;
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            chargeInfo.callback.onError(eMessage);
                            chargeInfo = null;
                        }
                    });
                } else {
                    // この場合はサーバ側で決済処理しちゃっためこれ以上処理なし
                    html_param += "&c=chargesuccess";
                    // On success the page also gets c=chargesuccess, and dismissing the dialog
                    // reports onSuccess.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            chargeInfo.callback.onSuccess();
                            chargeInfo = null;
                        }
                    });
                }

                // The dialog body is the ig_alert_dialog layout, whose WebView renders
                // charge_page.php with the app id and the collected parameters; the builder's
                // dismiss listener still applies.
                AlertDialog alertDialog = builder.create();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View view = inflater.inflate(R.layout.ig_alert_dialog, null);
                alertDialog.setView(view);
                WebView webView = view.findViewById(R.id.ingame_charge_web);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(context.getString(R.string.ingame_host) + "charge_page.php?g=" + api.getAppId() + html_param);
                alertDialog.show();
            }
        }, chargeInfo.toMap());
    }

    /**
     * Opens the news screen for a result with request code 104. Any exception, such as a
     * ClassCastException from a non-Activity context, is swallowed.
     */
    final void openNews(Context context) {
        try {
            Intent intent = new Intent(context, ingame_news.class);
            intent.putExtra("appid", api.getAppId());
            intent.putExtra("sdktype", api.getSdkType());
            intent.putExtra("lock_login_Orientation", orientationLocked);
            intent.putExtra("lock_login_Orientation_value", orientation);
            ((Activity) context).startActivityForResult(intent, 104);
        } catch (Exception e) {
        }
    }

    /**
     * Lookup used by the SDK's own activities: only appId 0 returns the existing instance, which
     * may be null, and any other value returns null.
     */
    public static ingameClass getInstance(int appId) {
        if (appId == 0)
            return instance;

        return null;
    }

    /**
     * Creates the singleton on the first call with a positive appId. Later calls return it
     * unchanged whatever their arguments, and a non-positive appId before creation returns null.
     */
    public static ingameClass getInstance(int appId, String appKey) {
        if (instance == null)
            if (appId > 0)
                instance = new ingameClass(appId, appKey);

        return instance;
    }

    /**
     * Starts the login screen in bind mode: type "2" with the stored password.
     */
    public void BindIngame(Context context) {
        this.requestLogin(context, true);
    }

    /**
     * Anonymous login: posts the stored password (empty if none) to "login_anno" and hands the
     * returned token to loginCallback, or null on an error reply. this.context acts as an
     * in-flight guard, set here and cleared in the reply, so overlapping calls return without
     * invoking loginCallback.
     */
    public void FirstLogin(final Context context, ingame_login_cb loginCallback) {
        if (this.context != null) {
            return;
        }

        this.context = context;

        try {
            SharedPreferences settings = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            String password = settings.getString("password", "");

            Map<String, String> params = new HashMap<>();
            params.put("password", password);

            this.call_api_encrypt(context, "login_anno", new ingame_api_cb() {
                @Override
                public void onApiResult(Map<String, String> result) {
                    if (result != null && result.get("error") == null) {
                        // setSharedPreferences skips null or empty values, so a reply without a
                        // password keeps the old one.
                        setSharedPreferences(context, "password", result.get("password"));
                        loginCallback.onGetUserID(result.get("token"));
                    } else {
                        loginCallback.onGetUserID(null);
                    }
                    // Cleared after both outcomes so that a later FirstLogin can run.
                    ingameClass.this.context = null;
                }
            }, params);
        } catch (Exception e) {
            // Only logged; loginCallback is not called here.
            Log.e("IngameSDK", "FirstLoginEx => " + e.getMessage());
        }
    }

    /**
     * Start-up entry: asks "api_openstatus" with no parameters, and OpenStatusCallback then moves
     * on to the news screen, the login check or an error report on callback.
     */
    public void IngameStart(final Context context, final ingame_cb callback) {
        Map<String, String> params = new HashMap<>();
        this.call_api_encrypt(context, "api_openstatus", new OpenStatusCallback(this, callback, context), params);
    }

    /**
     * Locks every SDK screen launched afterwards to this ActivityInfo orientation value; it always
     * returns true, and nothing in the class unlocks it.
     */
    public boolean SetOrientation(int orientation) {
        this.orientationLocked = true;
        this.orientation = orientation;
        return true;
    }

    /**
     * First payment step, called with the "getitem_ingame" reply; chargeInfo must already be set,
     * as do_ingame_charge does. It shows the item in a WebView dialog with buy and cancel buttons,
     * or an error page with optional help links. Dismissing reports cancel "16" or the error and
     * clears chargeInfo, unless buy was pressed, in which case openChargePage takes over.
     */
    public void _new_payment(Context context, Map<String, String> result) {
        String errorcode = null;
        if (result == null) {
            errorcode = "999";
        } else {
            errorcode = result.get("error");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String html_param = "";
        if (result != null) {
            for (Map.Entry<String, String> entry : result.entrySet()) {
                String param = entry.getKey() + "=" + entry.getValue();
                html_param += ("&" + param);
            }
        } else {
            html_param += "&error=999";
        }

        if (errorcode == null) {
            this.chargeCancelable = true;
            // no error

            html_param += "&c=charge";

            // The server's order id is kept on chargeInfo; openChargePage logs it on failure.
            this.chargeInfo.orderId = result.get("oid");

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dismissal without pressing buy counts as a cancel; the cancel button also
                    // dismisses, since AlertDialog buttons close the dialog.
                    if (chargeCancelable) {
                        chargeInfo.callback.onError("16");
                        chargeInfo = null;
                    }
                }
            });

            builder.setPositiveButton(context.getString(R.string.ig_btn_buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before openChargePage so that this dialog's dismissal does not also
                    // report a cancel.
                    chargeCancelable = false;
                    openChargePage(context);
                }
            });
            builder.setNegativeButton(context.getString(R.string.ig_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            // add dismiss handler
            final String eMessage = errorcode;
            // Error replies are reported on dismiss, whichever button closed the dialog.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    chargeInfo.callback.onError(eMessage);
                    chargeInfo = null;
                }
            });

            // add error handling
            if (errorcode.equals("13")) {
                // Code "13" gets yes/no buttons; yes opens a path under ingame_hp in the browser,
                // and dismissing still reports "13".
                builder.setPositiveButton(context.getString(R.string.ig_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ingame_hp) + "e/extend/ingame/incoincharge/"));
                        context.startActivity(intent);

                    }
                });

                builder.setNegativeButton(context.getString(R.string.ig_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } else if (errorcode.equals("29")) {
                // Code "29" does the same with the member EditInfo path; other error codes get no
                // buttons.
                builder.setPositiveButton(context.getString(R.string.ig_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ingame_hp) + "e/member/EditInfo/"));
                        context.startActivity(intent);
                    }
                });

                builder.setNegativeButton(context.getString(R.string.ig_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }

        // Both paths share the same WebView body; on the item path the page receives c=charge.
        AlertDialog alertDialog = builder.create();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.ig_alert_dialog, null);
        alertDialog.setView(view);
        WebView webView = view.findViewById(R.id.ingame_charge_web);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(context.getString(R.string.ingame_host) + "charge_page.php?g=" + this.api.getAppId() + html_param);
        alertDialog.show();
    }

    /**
     * Thin pass-through to SecureApiClient.postEncrypted, used by every flow except requestLogin.
     */
    public void call_api_encrypt(Context context, String url, ingame_api_cb callback, Map<String, String> params) {
        this.api.postEncrypted(context, url, callback, params);
    }

    /**
     * Alias of do_ingame_charge.
     */
    public void do_charge(Context context, String purchaseId, String uid, String token, String purchase_token, ingame_charge_cb callback) {

        this.do_ingame_charge(context, purchaseId, uid, token, purchase_token, callback);
    }

    /**
     * Starts a purchase. It rejects an empty id with "19" and a second charge while one is pending
     * with "30007". It then records chargeInfo and asks "getitem_ingame" for the item, whose reply
     * opens the confirmation dialog in _new_payment.
     */
    public void do_ingame_charge(Context context, String purchaseId, String uid, String token, String purchase_token, ingame_charge_cb callback) {
        // are there any item ?
        if (purchaseId == null || purchaseId.equals("")) {
            callback.onError("19");
            return;
        }

        // is charging in progress?
        if (this.chargeInfo != null) {
            callback.onError("30007");
            return;
        }

        // Set before the request, so the pending check also blocks repeats while the reply is
        // outstanding.
        this.chargeInfo = new ChargeInfo(purchaseId, token, uid, purchase_token, callback);

        this.call_api_encrypt(context, "getitem_ingame", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> result) {
                _new_payment(context, result);
            }
        }, this.chargeInfo.toMap());
    }

    /**
     * Reads key from the "ingame" preferences with value as the default, optionally removing it
     * afterwards with a synchronous commit. A null key returns value untouched.
     */
    public String getSharedPreferences(Context context, String key, String value, boolean clear) {
        if (key != null) {
            SharedPreferences settings = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            value = settings.getString(key, value);
            if (clear) {
                settings.edit().remove(key).commit();
            }
        }
        return value;
    }

    /**
     * Shows the agreement page; ingame_agree reports "agree" or "disagree" to callback when it
     * finishes. A launch exception is swallowed, and callback stays stored.
     */
    public void ig_agree(Context context, ingame_cb callback) {
        try {
            this.magree_cb = callback;
            Intent intent = new Intent(context, ingame_agree.class);
            intent.putExtra("appid", api.getAppId());
            intent.putExtra("sdktype", api.getSdkType());
            intent.putExtra("lock_login_Orientation", orientationLocked);
            intent.putExtra("lock_login_Orientation_value", orientation);

            ((Activity) context).startActivityForResult(intent, 105);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the contact page for token with request code 103; launch failures are swallowed.
     */
    public void ig_contact(Context context, String token) {
        try {
            Intent intent = new Intent(context, ingame_contact.class);
            intent.putExtra("token", token);
            intent.putExtra("lock_login_Orientation", orientationLocked);
            intent.putExtra("lock_login_Orientation_value", orientation);
            ((Activity) context).startActivityForResult(intent, 103);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the share URL in the browser. params travel in ext as URL-encoded Base64 of its UTF-8
     * bytes; for example "x" becomes "eA==" and then "eA%3D%3D". The other arguments are inserted
     * as given.
     */
    public void ig_share(Context context, String type, String serverid, String shareid, String params) {
        try {
            String b64 = Uri.encode(Base64.encodeToString(params.getBytes("UTF-8"), Base64.NO_WRAP));

            String url = context.getString(R.string.ingame_host) + "api_share.php?t=" + type + "&serverid=" + serverid + "&shareid=" + shareid + "&ext=" + b64;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Asks "api_gettwitter" for a URL and opens it in the browser; if the reply has no URL,
     * nothing happens.
     */
    public void ig_twitter(Context context) {
        try {
            Map<String, String> params = new HashMap<>();
            this.call_api_encrypt(context, "api_gettwitter", new ingame_api_cb() {
                @Override
                public void onApiResult(Map<String, String> result) {
                    if (result != null && result.get("twitterurl") != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.get("twitterurl")));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }, params);
        } catch (Exception e) {
        }

    }

    /**
     * Explicit login: clears mingame_cb, so no flow callback receives the outcome, then opens the
     * login screen in non-bind mode.
     */
    public void login(final Context context) {
        this.mingame_cb = null;

        this.requestLogin(context, false);

    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Stores value under key only if it is non-empty; null or "" leaves any previous value in
     * place, so this cannot clear a key.
     */
    public void setSharedPreferences(Context context, String key, String value) {
        if (value != null && !value.isEmpty()) {
            SharedPreferences settings = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
}
