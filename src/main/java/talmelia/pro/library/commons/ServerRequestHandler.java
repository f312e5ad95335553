/*
 * Serves account requests that arrive as local broadcasts. The receiver maps each action and
 * requestType to a worker that runs on AsyncTask's executor, posts to the coins or account server,
 * and broadcasts the outcome back locally. Coin workers encrypt user id, key and caller parameters
 * with AES in CBC mode, post the result as field "e", and answer on "CoinsServerResponse". Credit
 * workers post id and key as plain form fields and answer on "CpCreditsServerResponse". The email
 * check broadcasts nothing and only updates and saves the session. Requests are handled only
 * between registerReceiver and unregisterReceiver.
 */
package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerRequestHandler {

    /**
     * Only the first 16 characters of the decoded value form the AES key; that gives 128 bits when
     * those characters are single-byte in UTF-8.
     */
    private String cipherKeySource = "ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=";
    /**
     * The decoded UTF-8 bytes of this value must be exactly 16 long, or Cipher.init throws and the
     * worker ends with its failure result.
     */
    private String cipherIvSource = "c31kdCIpIygpIH5jcH92dA==";

    // ----------------------------------------------------------------
    // local broadcast receiver for server hosting activities
    // ----------------------------------------------------------------
    private BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        // Local broadcasts are delivered on the main thread, so each branch only reads the extras
        // and hands the blocking work to an Async method. A requestType that matches no branch is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if(action.equals("CoinsServerRequest")) {

                // The parameters extra is passed to the worker unchanged and becomes the last
                // field of the payload.
                final String requestType = intent.getStringExtra("requestType");
                final String parameters = intent.getStringExtra("parameters");

                // handle request
                if(requestType.equals("getCoinsBalance")) {
                    fetchCoinsBalanceAsync(context, parameters);
                }
                else if(requestType.equals("coinsPurchasePreActivation")) {
                    recordPurchaseAsync(context, parameters);
                }
                else if(requestType.equals("coinsPurchaseActivation")) {
                    activatePurchaseAsync(context, parameters);
                }
                else if(requestType.equals("coinsSpent")) {
                    recordCoinsSpentAsync(context, parameters);
                }

            }
            else if(action.equals("CpaServerRequest")) {

                final String requestType = intent.getStringExtra("requestType");
                final String parameters = intent.getStringExtra("parameters");

                // handle request
                if(requestType.equals("checkEmailValidation")) {
                    checkEmailValidationAsync(context);
                }
            }
            else if(action.equals("CpCreditsServerRequest")) {

                final String requestType = intent.getStringExtra("requestType");
                final String parameters = intent.getStringExtra("parameters");

                // handle request
                if(requestType.equals("getCreditBalance")) {
                    fetchCreditBalanceAsync(context);
                }
                else if(requestType.equals("increaseCpBalance")) {
                    increaseCreditBalanceAsync(context, parameters);
                }
            }
        }
    };

    // ----------------------------------------------------------------
    // sync methods
    // ----------------------------------------------------------------
    private void activatePurchase(Context context, String parameters) {

        // Posts the activation payload to p2.php. A reply starting with "p2:" is forwarded as
        // purchaseActivation with every "p2:" removed, so "p2:abc" becomes "abc". Any other reply,
        // including the empty string left when an exception is caught, becomes
        // failed/failedActivatingPurchase.
        if(AppUtils.account.userId.length() == 0 || AppUtils.account.userId.length() == 0)
        {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }

        // The payload has the form "u=<id><sep>k=<key><sep><parameters>", where sep is
        // AppUtils.payloadSeparator.
        String p1 = "u=" + AppUtils.account.userId + AppUtils.payloadSeparator + "k=" + AppUtils.account.key +AppUtils.payloadSeparator + parameters;

        String key = AppUtils.decodeString(cipherKeySource, false).substring(0,16);

        String encrypted = "";
        String resp2 = "";

        try {

            // aes 128 encryption
            Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV comes from the same source on every call, so each worker here builds an
            // identical cipher setup.
            final IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString(cipherIvSource, false).getBytes("UTF8"));
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF8"), "AES");
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encryptedBytes = encryptor.doFinal(p1.getBytes("UTF8"));
            // Base64.DEFAULT inserts line breaks into longer output, and those breaks are part of
            // what encodeField receives.
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            encrypted = AppUtils.encodeField(encrypted);

            // post
            HashMap<String, String> params = new HashMap<String,String>();
            String url = "https://" + AppUtils.coinsServerHost + "/c/p2.php";
            params.put("e" , encrypted);
            resp2 = HttpHelper.sendRequest("POST", url, params, false);
            resp2 = resp2.trim();

        } catch (Exception e1) { }

        if(resp2.startsWith("p2:") ) {
            resp2 = resp2.replace("p2:", "");
            sendResponse("purchaseActivation", resp2, context);
        }
        else {
            sendResponse("failed", "failedActivatingPurchase", context);
        }

    }

    private void activatePurchaseAsync(final Context context, final String parameters) {

        // AsyncTask.execute with a Runnable uses the default serial executor, so queued requests
        // run one at a time, in order.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                activatePurchase(context, parameters);
            }
        });

    }

    private void fetchCoinsBalance(Context context, String parameters) {

        String key = AppUtils.decodeString(cipherKeySource, false).substring(0,16);
        String encrypted = "";
        String resp = "";
        // Parameters equal to "x" set the bonus field to "1" and change the response type to
        // "x-balance"; any other value sends "0" and "balance".
        String freebonus = ("x".equals(parameters)) ? "1" : "0";

        // Unlike the other coin payloads, this one has no "u=" and "k=" prefixes and no check for
        // an empty user id.
        String p1 = AppUtils.account.userId + AppUtils.payloadSeparator + AppUtils.account.key+AppUtils.payloadSeparator + freebonus;

        try {

            // aes 128 encryption
            Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString(cipherIvSource, false).getBytes("UTF8"));
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF8"), "AES");
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encryptedBytes = encryptor.doFinal(p1.getBytes("UTF8"));
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            encrypted = AppUtils.encodeField(encrypted);

            // post
            HashMap<String, String> params = new HashMap<String,String>();

            String baseURL = "https://" + AppUtils.coinsServerHost + "/c/r.php";
            params.put("e" , encrypted);
            String response = HttpHelper.sendRequest("POST", baseURL, params, false);
            resp = response.trim();

        } catch (Exception e1) {}

        // The trimmed reply is forwarded without any prefix check, and is empty after a caught
        // exception, so the receiver must interpret it.
        sendResponse( ("x".equals(parameters)) ? "x-balance" : "balance", resp, context);

    }

    private void fetchCoinsBalanceAsync(final Context context, final String parameters) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                fetchCoinsBalance(context, parameters);
            }
        });

    }

    private void recordPurchase(Context context, String parameters) {

        if(AppUtils.account.userId.length() == 0 || AppUtils.account.userId.length() == 0)
        {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }

        // Uses the same payload layout as activation; the caller's purchase parameters go in the
        // last field.
        String p1 = "u=" + AppUtils.account.userId + AppUtils.payloadSeparator + "k=" + AppUtils.account.key +AppUtils.payloadSeparator + parameters;

        String key = AppUtils.decodeString(cipherKeySource, false).substring(0,16);

        String encrypted = "";
        String resp1 = "";

        try {

            // aes 128 encryption
            Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString(cipherIvSource, false).getBytes("UTF8"));
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF8"), "AES");
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encryptedBytes = encryptor.doFinal(p1.getBytes("UTF8"));
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            encrypted = AppUtils.encodeField(encrypted);

            // post
            HashMap<String, String> params = new HashMap<String,String>();
            String url = "https://" + AppUtils.coinsServerHost + "/c/p1n.php";
            params.put("e" , encrypted);
            // The package name travels as a plain field beside the encrypted one.
            params.put("p", context.getPackageName());
            resp1 = HttpHelper.sendRequest("POST", url, params, false);
            resp1 = resp1.trim();

        } catch (Exception e1) { }

        // Only a reply starting with "p1:ok:" counts as success; for example, "p1:ok:77" is
        // forwarded as "77".
        if(resp1.startsWith("p1:ok:")) {
            resp1 = resp1.replace("p1:ok:", "");
            sendResponse("purchasePreActivation", resp1, context);
        }
        else {
            sendResponse("failed", "failedRecordingPurchase", context);
        }

    }

    private void recordPurchaseAsync(final Context context, final String parameters) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                recordPurchase(context, parameters);
            }
        });

    }

    private void recordCoinsSpent(Context context, String parameters) {

        if(AppUtils.account.userId.length() == 0 || AppUtils.account.userId.length() == 0)
        {
            sendResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }

        String p1 = "u=" + AppUtils.account.userId + AppUtils.payloadSeparator + "k=" + AppUtils.account.key +AppUtils.payloadSeparator + parameters;

        String key = AppUtils.decodeString(cipherKeySource, false).substring(0,16);

        String encrypted = "";
        String resp = "";

        try {

            // aes 128 encryption
            Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString(cipherIvSource, false).getBytes("UTF8"));
            final SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF8"), "AES");
            encryptor.init(Cipher.ENCRYPT_MODE, secretKey, iv);

            byte[] encryptedBytes = encryptor.doFinal(p1.getBytes("UTF8"));
            encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            encrypted = AppUtils.encodeField(encrypted);

            // post
            HashMap<String, String> params = new HashMap<String,String>();
            String url = "https://" + AppUtils.coinsServerHost + "/c/s.php";
            params.put("e" , encrypted);
            resp = HttpHelper.sendRequest("POST", url, params, false);
            resp = resp.trim();

        } catch (Exception e1) { }

        // On success the whole reply is forwarded, "s:" prefix included, as topPostingFinished.
        if(resp.startsWith("s:")) {
            sendResponse("topPostingFinished", resp, context);
        }
        else {
            sendResponse("failed", "failedRecordingSpentCoins", context);
        }

    }

    private void recordCoinsSpentAsync(final Context context, final String parameters) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                recordCoinsSpent(context, parameters);
            }
        });

    }

    private void sendResponse(String responseType, String responseMessage, Context context) {
        // Every coin result shares this one action, and listeners tell the results apart by
        // responseType.
        Intent intent = new Intent("CoinsServerResponse");
        intent.putExtra("responseType", responseType);
        intent.putExtra("responseMessage", responseMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ----------------------------------------------------------------
    // cP credits, for CpCreditsPurchaseView
    // ----------------------------------------------------------------
    private void fetchCreditBalance(Context context) {

        // Credit requests send the id and key as plain form fields, without the payload encryption
        // used by the coin requests.
        if(AppUtils.account.userId.length() == 0)
        {
            sendCreditsResponse("failed", "failedObtainingAccountId", context);
            return;
        }

        HashMap<String, String> params = new HashMap<String,String>();
        params.put("u", AppUtils.account.userId);
        params.put("k", AppUtils.account.key);
        String resp = HttpHelper.sendRequest("POST", "https://" + AppUtils.coinsServerHost + "/cp/r.php", params, false).trim();

        // A reply such as "cp:42" is forwarded as balance "42".
        if(resp.startsWith("cp:")) {
            sendCreditsResponse("balance", resp.replace("cp:", ""), context);
        }
        else {
            sendCreditsResponse("failed", "failedObtainingAccountId", context);
        }
    }

    private void fetchCreditBalanceAsync(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                fetchCreditBalance(context);
            }
        });
    }

    private void increaseCreditBalance(Context context, String parameters) {

        if(AppUtils.account.userId.length() == 0)
        {
            sendCreditsResponse("failed", "failedObtainingAccountIdForPurchasing", context);
            return;
        }

        HashMap<String, String> params = new HashMap<String,String>();
        params.put("u", AppUtils.account.userId);
        params.put("k", AppUtils.account.key);
        params.put("p", parameters);
        String resp = HttpHelper.sendRequest("POST", "https://" + AppUtils.coinsServerHost + "/cp/p.php", params, false).trim();

        // "cp:<new balance>:::<order id>"
        if(resp.startsWith("cp:")) {
            // Removing the prefix leaves "<new balance>:::<order id>" for the listener to split.
            sendCreditsResponse("updated_balance", resp.replace("cp:", ""), context);
        }
        else {
            sendCreditsResponse("failed", "failedRecordingPurchase", context);
        }
    }

    private void increaseCreditBalanceAsync(final Context context, final String parameters) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                increaseCreditBalance(context, parameters);
            }
        });
    }

    private void sendCreditsResponse(String responseType, String responseMessage, Context context) {
        // Credit results use a separate action from coin results, so each listener receives only
        // its own kind.
        Intent intent = new Intent("CpCreditsServerResponse");
        intent.putExtra("responseType", responseType);
        intent.putExtra("responseMessage", responseMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ----------------------------------------------------------------
    // check if email is *really* valid
    // ----------------------------------------------------------------
    private void checkEmailValidation(Context context) {

        // Returns silently when any account field is empty or the context is null; this check
        // never broadcasts a result.
        if(AppUtils.account.email.length() == 0 || AppUtils.account.password.length() == 0 || AppUtils.account.userId.length() == 0 || AppUtils.account.key.length() == 0) return;
        if(context == null) return;

        // The current time in seconds is added as "t" to the query.
        long timestamp = System.currentTimeMillis() / 1000;
        String response = HttpFetcher.downloadFlat(
                "https://" + AppUtils.accountServerHost + "/a/evi.x?u=" + AppUtils.account.userId + "&k=" + AppUtils.account.key + "&t=" + timestamp);

        // Only a reply starting with "v:1" changes state. Other replies leave emailValidated as it
        // was, and saving the session makes the validated state persist.
        if(response.startsWith("v:1")) {
            AppUtils.account.emailValidated = 1;
            SettingsManager.saveSession(context);
        }

    }

    private void checkEmailValidationAsync(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkEmailValidation(context);
            }
        });
    }

    // ----------------------------------------------------------------
    // local braodcasts
    // ----------------------------------------------------------------
    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(requestReceiver);
    }
    public void registerReceiver(Context context) {

        // One filter covers all three request actions, so a single registration enables every
        // request type.
        IntentFilter iff = new IntentFilter();

        // transactions
        iff.addAction("CoinsServerRequest");
        iff.addAction("CpaServerRequest");
        iff.addAction("CpCreditsServerRequest");

        LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, iff);
    }

}
