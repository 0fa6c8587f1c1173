/*
 * Sends encrypted POST requests to a server and keeps a per-install device identifier.
 * postEncrypted adds fixed app fields and the device id to the caller's parameters, turns them
 * into JSON with toJson, and encrypts that JSON under a fresh AES key with encryptAes. It then
 * encrypts the key and IV with an RSA public key read from a raw resource and hands all three
 * values to postRequest. getDeviceId stores the identifier in shared preferences, encrypted with a
 * key pair held in the Android keystore, and creates both on first use.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;

/**
 * Created only through getInstance, so appId, appKey and the request queue belong to one object
 * shared by every caller.
 */
public class SecureApiClient {
    private int appId;
    private String appKey;
    /**
     * sdkType and ccLinkId are sent as "sdktype" and "cclinkid" in every postEncrypted call, and
     * nothing in this class changes them.
     */
    private String sdkType = "i";
    private String ccLinkId = "32";
    /**
     * Created by the first postRequest call and reused by later ones.
     */
    private RequestQueue requestQueue;


    private SecureApiClient(int appId, String appKey)
    {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Stays null until getInstance is called with a positive appId.
     */
    private static SecureApiClient instance;

    static  SecureApiClient getInstance(int appId, String appKey)
    {
        // Once an instance exists the arguments are ignored: getInstance(5, k) followed by
        // getInstance(7, k2) returns the object holding 5 both times. Before that, an appId of
        // zero or less returns null and creates nothing.
        if (instance == null && appId > 0)
            instance = new SecureApiClient(appId, appKey);

        return instance;
    }

    /**
     * Used before API level M. The provider stores the RSA pair under alias with a self-signed
     * certificate whose subject is CN=alias, serial 10, valid from now for 100 years. getDeviceId
     * reads the pair back from the keystore, so the returned pair is dropped.
     */
    private void generateKeyPairLegacy(Context context, String provider, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException
    {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(spec);

        generator.generateKeyPair();
    }

    private void generateKeyPair(String provider, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException  {
        // Used from API level M on. The pair may encrypt and decrypt with PKCS#1 padding, which is
        // what the RSA/ECB/PKCS1Padding cipher in getDeviceId needs.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, provider);
        generator.initialize(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());

        generator.generateKeyPair();
    }

    public String getAppId() {

        return Integer.toString(appId);
    }

    /*
    기기의 고유 아이디를 획득 만약 최초접근 기기라면 생성
    */
    public String getDeviceId(Context context)
    {
        // Stays empty if any step below throws, because the catch at the end discards the
        // exception.
        String deviceId = "";
        String provider = context.getString(R.string.KEYSTORE_PROVIDER);
        String alias = context.getString(R.string.KEYSTORE_ALIAS);

        try {
            boolean newGen = false;
            KeyStore ks = KeyStore.getInstance(provider);
            // The keystore must be loaded before containsAlias; a null parameter loads it with no
            // stream or password.
            ks.load(null);
            if (!ks.containsAlias(alias))
            {
                // A new key pair cannot decrypt a value stored under an older one, so newGen
                // forces a new identifier below.
                newGen = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    generateKeyPair(provider, alias);
                }
                else
                {
                    generateKeyPairLegacy(context, provider, alias);
                }
            }

            final SharedPreferences prefs = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            String encryptedIdB64 = prefs.getString("uuid", "");
            if (encryptedIdB64 == "" || newGen)
            {
                // A random UUID string has 36 ASCII characters, so idBytes is 36 bytes and is
                // encrypted in one doFinal call.
                deviceId = UUID.randomUUID().toString();
                byte[] idBytes = deviceId.getBytes("UTF-8");

                // Encryption needs only the public key from the alias's certificate. The else
                // branch decrypts with the private key from getKey.
                Certificate certificate = ks.getCertificate(alias);
                PublicKey publicKey = certificate.getPublicKey();

                Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                byte[] encryptedId = inCipher.doFinal(idBytes);

                // Base64.DEFAULT adds line breaks; the else branch decodes with the same flag.
                String storeBase64 = Base64.encodeToString(encryptedId, Base64.DEFAULT);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", storeBase64);
                // commit writes synchronously, so the value is saved before the id is returned.
                editor.commit();
            }
            else
            {
                byte[] encryptedId = Base64.decode(encryptedIdB64, Base64.DEFAULT);

                byte[] decryptedId;

                // The private key is fetched with a null password.
                Key key = ks.getKey(alias, null);
                Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outCipher.init(Cipher.DECRYPT_MODE, key);
                decryptedId = outCipher.doFinal(encryptedId);

                // Decoded with the platform default charset. This matches the UTF-8 bytes
                // encrypted above because a UUID string is plain ASCII.
                deviceId = new String(decryptedId);
            }


        }
        catch (Exception e)
        {
        }

        return deviceId;
    }

    /**
     * Returns Base64 RSA ciphertext, or null if reading the resource, parsing the key or
     * encrypting fails. postEncrypted passes only short inputs: the Base64 of a 16-byte key or IV
     * is 25 characters including the trailing newline.
     */
    public String encryptWithPublicKey(Context context, String plain)
    {
        String returnVal = null;

        try {
            byte[] plainBytes = plain.getBytes("UTF-8");
            byte[] publicData;
            // The resource holds an X.509-encoded public key; try-with-resources closes the stream
            // even if reading fails.
            try (InputStream in = context.getResources().openRawResource(R.raw.public_key)) {
                publicData = IOUtils.toByteArray(in);
            }
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicData);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

            Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] encryptedBytes = inCipher.doFinal(plainBytes);

            returnVal = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        }
        catch (Exception e)
        {

        }

        return returnVal;
    }

    /**
     * Serializes the map as a flat JSON object of strings, or returns null if Gson throws.
     */
    public String toJson(Map<String, String> map) {
        String result = null;
        try {
            result = new Gson().toJson(map);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the Base64 key, ciphertext and IV under "_key", "_ciphertext" and "_iv", or null if
     * any step throws.
     */
    public Map<String, String> encryptAes(String plain)
    {
        Map<String, String> map = null;

        try
        {
            byte[] inData = plain.getBytes("UTF-8");


            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            // Each call makes a new random 128-bit key, so no two messages share a key.
            keygen.init(128);
            SecretKey key = keygen.generateKey();


            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is given, so the cipher picks a random one; getIV reads it back after doFinal.
            c.init(Cipher.ENCRYPT_MODE, key);


            byte[] encodedKey = key.getEncoded();
            byte[] encodedMessage = c.doFinal(inData);
            byte[] iv = c.getIV();


            String aesKey = Base64.encodeToString(encodedKey, Base64.DEFAULT);
            String ciphertext = Base64.encodeToString(encodedMessage, Base64.DEFAULT);
            String aesIV = Base64.encodeToString(iv, Base64.DEFAULT);

            map = new HashMap<String, String>();
            map.put("_key", aesKey);
            map.put("_ciphertext", ciphertext);
            map.put("_iv", aesIV);
        }
        catch (Exception e) {
            map = null;
        }

        return map;
    }

    public void postRequest(Context context, final String uri, final ingame_api_cb callback, final Map<String, String> params) {

        String host = context.getResources().getString(R.string.ingame_host);
        // A host H and a uri "user/info" give H + "user/info.php".
        String stringURL = host + uri + ".php";

        // One queue, and its worker threads, serves every request.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, stringURL, new Response.Listener<String>()
        {

            @Override
            public void onResponse(String response)
            {
                // Records whether the callback has been reached, so the catch never calls it a
                // second time.
                boolean delivered = false;
                try {
                    // Non-JSON text yields null here instead of an exception.
                    Map<String, String> map = parseResponse(response);
                    if (map == null) {
                        Log.e("IngameSDK", "API Result Error => json decode fail");
                    }
                    else if (map.get("error") != null) {
                        Log.e("IngameSDK", "API Result Error => " + map.get("error") + " : " + map.get("error_dsc"));
                    }

                    // The callback runs even when map is null after a parse failure. If the
                    // callback throws, the catch below does not call it a second time.
                    delivered = true;
                    callback.onApiResult(map);
                } catch (Exception e) {
                    Log.e("IngameSDK", "API Exception => " + e.getClass().getCanonicalName());
                    String log_msg = e.getMessage();
                    if (log_msg != null && log_msg != "") {
                        Log.e("IngameSDK", "API Exception => " + log_msg);
                    }

                    // Built only on the exception path, as the fallback result.
                    Map<String, String> map = new HashMap<>();
                    // "999" marks both network failures and exceptions raised while handling the
                    // response before the callback runs.
                    map.put("error", "999");
                    if (!delivered) {
                        callback.onApiResult(map);
                    }
                }
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and HTTP failures reach the callback with the same "999" error map as
                // the exception path.
                Map<String, String> map = new HashMap<>();
                map.put("error", "999");
                callback.onApiResult(map);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the POST body.
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }

    public String getSdkType() {

        return sdkType;
    }

    /*
     서버로부터 반환되는 값이 json 문자열인것을 처리 한다.
     */
    public Map<String, String> parseResponse(String response) {

        // The TypeToken makes Gson build a Map of strings. A nested object or array makes fromJson
        // throw, and empty input returns null, so both cases leave decoded null.
        Map<String, String> decoded = null;
        try {
            decoded = new Gson().fromJson(response, new TypeToken<Map<String, String>>(){}.getType());
        } catch (Exception e) {
           decoded = null;
        }
        return decoded;
    }

    public void postEncrypted(Context context, String uri,  final ingame_api_cb callback, Map<String, String> params)
    {
        // The caller's map is changed in place, so it must be mutable; these five keys overwrite
        // any of the same name.
        params.put("appid", Integer.toString(appId));
        params.put("ingameAppKey", appKey);
        params.put("cclinkid", ccLinkId);
        // Empty if the keystore step failed.
        params.put("deviceid", getDeviceId(context));
        params.put("sdktype", sdkType);

        // The whole parameter map, including the fields just added, becomes the single plaintext
        // encrypted below.
        String raw = toJson(params);
        Map<String, String> encParams = new HashMap<>();
        Map<String, String> strAes = encryptAes(raw);
        // The AES key and IV are each encrypted separately with RSA, because each fits in one RSA
        // block while the JSON may not.
        String strAESKey = encryptWithPublicKey(context, strAes.get("_key"));
        String strAESIV = encryptWithPublicKey(context, strAes.get("_iv"));
        encParams.put("AESKEY", strAESKey);
        encParams.put("AESIV", strAESIV);
        encParams.put("value", strAes.get("_ciphertext"));
        // The server receives only AESKEY, AESIV and value; it needs its private key to unwrap the
        // AES key and IV before decrypting value.
        postRequest(context, uri, callback, encParams);
    }
}
