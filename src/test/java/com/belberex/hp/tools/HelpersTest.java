/*
 * Checks the helpers the app builds on, under Robolectric: request signing and the client RSA
 * encryption, date and JSON checks, O2obUtil formatting, image compression, and DialogManager
 * callbacks. Signatures are checked by recomputing them independently with javax.crypto and
 * comparing. The signing key and secret are static fields on Configuration shared by every test,
 * so the @After method resets them after each test.
 */
package com.belberex.hp.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.belberex.hp.core.Configuration;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.util.AppUtils;
import com.belberex.hp.util.CheckUtil;
import com.belberex.hp.util.DialogManager;
import com.belberex.hp.util.ImageHelper;
import com.belberex.hp.util.O2obUtil;
import com.belberex.hp.util.date.DateUtils;
import com.belberex.hp.util.security.AlgorithmMD5;
import com.belberex.hp.util.security.ClientSecurity;
import com.belberex.hp.util.security.SecurityUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the security, date, check, image, dialog and O2obUtil helpers the other jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Resets the shared static signing fields so a later test does not sign with the values set
     * here.
     */
    @After
    public void forgetSigningKey() {
        Configuration.AUTH_KEY = "";
        Configuration.AUTH_SECRET = "";
    }

    /** The server checks auth_signature = MD5 hex of HmacSHA1(secret, {"auth_timestamp","auth_key","auth_nonce"}). */
    private static String expectedSignature(String key, String nonce, String timestamp, String secret) throws Exception {
        // The base string is a JSON object with the keys in the order timestamp, key, nonce and no
        // spaces; any other order or spacing changes the HMAC bytes and so the signature.
        String base = "{\"auth_timestamp\":\"" + timestamp + "\",\"auth_key\":\"" + key + "\",\"auth_nonce\":\"" + nonce + "\"}";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The MD5 hex is taken over the raw HMAC bytes, not over a text form of them.
        return AlgorithmMD5.encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void requestsAreSignedWithTheSessionKeyOverTheValuesSent() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AlgorithmMD5.encode("abc"));
        assertEquals(expectedSignature("k1", "n1", "t1", "s1"), SecurityUtils.getSignature("k1", "n1", "t1", "s1"));

        Configuration.AUTH_KEY = "key-7";
        Configuration.AUTH_SECRET = "secret-7";
        Map<String, String> sent = new LinkedHashMap<String, String>();
        // The leading character is dropped before splitting, and each pair is split at its first
        // "=" only, so a value that itself contains "=" stays whole.
        for (String pair : O2obUtil.getAuthParam().substring(1).split("&")) {
            String[] kv = pair.split("=", 2);
            sent.put(kv[0], kv[1]);
        }
        assertEquals("key-7", sent.get("auth_key"));
        // The nonce and timestamp are read back from what was sent, since each call generates them
        // afresh.
        assertEquals(expectedSignature("key-7", sent.get("auth_nonce"), sent.get("auth_timestamp"), "secret-7"),
                sent.get("auth_signature"));
    }

    @Test
    public void xmppPasswordsAreRsaEncryptedWithTheClientKey() throws Exception {
        String first = ClientSecurity.encrypt("1#06#secret");
        String second = ClientSecurity.encrypt("1#06#secret");
        // RSA-1024 with PKCS#1 padding: 128 bytes, random padding, one unchunked Base64 line
        assertEquals(128, Base64.getDecoder().decode(first).length);
        assertNotEquals(first, second);
        String encoded = ClientSecurity.encryptAndEncode("1#06#secret");
        // encryptAndEncode URL-encodes the Base64 text, so "+", "/" and "=" appear only as percent
        // escapes; URL-decoding and then Base64-decoding gives back the 128 bytes.
        assertFalse(encoded.contains("+") || encoded.contains("/") || encoded.contains("="));
        assertEquals(128, Base64.getDecoder().decode(URLDecoder.decode(encoded, "UTF-8")).length);
    }

    @Test
    public void dateCheckAndFormatHelpers() {
        assertEquals(LocalDate.now().getMonthValue(), DateUtils.getMonth());
        // Adding a day to the last day of the year rolls over both the month and the year.
        assertEquals("2017-01-01", DateUtils.getTheDayAfter("2016-12-31"));
        assertEquals("2016-09-21", DateUtils.compactDateToDash("20160921"));
        // an "HH:mm" time is today's
        LocalDate today = LocalDate.now();
        assertEquals(today + " 14:05", DateUtils.formatDate("14:05", DateUtils.FORMAT_SIMPLE_TIME, DateUtils.FORMAT_DATE_TIME));
        assertEquals(today.atTime(14, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                DateUtils.formatDateToMill("14:05", DateUtils.FORMAT_SIMPLE_TIME, DateUtils.FORMAT_DATE_TIME));

        assertTrue(CheckUtil.isJson("[{\"id\":1}]"));
        // A leading space is enough for the text to fail the JSON check.
        assertFalse(CheckUtil.isJson(" {}"));

        // feed times arrive as epoch milliseconds; anything else is no time
        long time = LocalDate.of(2016, 9, 21).atTime(14, 5).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The result starts with a space before HH:mm; an empty string or one that is not a number
        // gives null.
        assertEquals(" 14:05", O2obUtil.timestampConvertToDateStr(String.valueOf(time)));
        assertNull(O2obUtil.timestampConvertToDateStr(""));
        assertNull(O2obUtil.timestampConvertToDateStr("14:05"));
        // The address int is read lowest byte first: C0 is 192, A8 is 168, then 01 and 01.
        assertEquals("192.168.1.1", O2obUtil.formatIpAddress(0x0101A8C0));
        // A plan id is five letters or digits followed by fourteen digits.
        assertTrue(O2obUtil.getPlanId().matches("[0-9A-Za-z]{5}\\d{14}"));

        RuntimeEnvironment.setQualifiers("en-rGB");
        assertTrue(AppUtils.isUkLocale());
    }

    /**
     * Writes a blank JPEG of the given size to a new temporary file and returns that file's path.
     */
    private static String image(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** Each image compressed at half size gets a file of its own; a later one leaves it as it was. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachCompressedImageKeepsItsOwnFile() throws Exception {
        String first = ImageHelper.compress(image(40, 20));
        String second = ImageHelper.compress(image(60, 30));
        // 40 px halves to 20 and 60 px halves to 30, and the first file still decodes at 20 after
        // the second compression.
        assertEquals(20, BitmapFactory.decodeFile(first).getWidth());
        assertEquals(30, BitmapFactory.decodeFile(second).getWidth());
    }

    /** A dialog's timeout calls back on the main thread; a dialog the back key cancelled calls back when dismissed. */
    @Test
    public void dialogCallbacksRunOnTheMainThreadAndAfterABackKeyCancel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Thread[] timedOut = new Thread[1];
        DialogManager.showDialogWithCallback(activity, "wait", new ConfirmCallback() {
            @Override
            public void onConfirm() {
                timedOut[0] = Thread.currentThread();
            }
        }, 10);
        // Polls for up to about 2 s, idling the main looper so the timeout's callback can run
        // there.
        for (int i = 0; i < 100 && timedOut[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), timedOut[0]);
        assertFalse(DialogManager.isShowing());

        DialogManager.showLoading(activity);
        // Cancelling the dialog stands for a back-key press, before any dismiss callback has been
        // registered.
        ShadowDialog.getLatestDialog().cancel();
        final boolean[] dismissed = {false};
        DialogManager.dismissWithCallback(new ConfirmCallback() {
            @Override
            public void onConfirm() {
                dismissed[0] = true;
            }
        });
        // Idling for 300 ms lets the delayed dismissal work run, which must still reach the
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dismissed[0]);
        DialogManager.dismissDialog(); // the loading dialog's timer
    }
}
