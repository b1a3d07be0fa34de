/*
 * Computes a Base64 SHA-1 hash of the app's signing certificate and XORs strings character by
 * character with a repeating key.
 */
package com.lambda.downloader.dialogs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.reporting.errors.ErrorLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {
    public static String xorWithKey(String str, String key) {
        StringBuffer init = new StringBuffer(str);
        int inLen = str.length();
        int keyLen = key.length();

        // Key characters repeat by index modulo key length: a 5-character input with a 2-character
        // key uses key positions 0,1,0,1,0. Applying the same key twice restores the input. An
        // empty key throws ArithmeticException unless the input is also empty.
        for (int i = 0; i < inLen; i++){
            init.setCharAt(i, (char)(str.charAt(i) ^ key.charAt(i % keyLen)));
        }

        return init.toString();
    }

    public static String applyXorKey(String hash, String key){
        return SignatureHelper.xorWithKey(hash, key);
    }

    public static String getSignatureHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            String sig = "";
            // Each pass overwrites sig, so only the last signature's hash is returned.
            // Base64.DEFAULT appends a newline. A failed package lookup or digest lookup returns
            // an empty string.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                sig = android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
            return sig;
        } catch ( PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        } catch ( NoSuchAlgorithmException nsae){
            ErrorLogger.log(nsae);
        }

        return "";
    }
}
