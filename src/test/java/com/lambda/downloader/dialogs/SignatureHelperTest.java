/*
 * Checks that SignatureHelper builds its key from the app's signing certificate, and that applying
 * the XOR key twice gives back the original text.
 */
package com.lambda.downloader.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SignatureHelperTest {

    @Test
    public void hashOfSigningCertificateKeysReversibleXor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // These are arbitrary certificate bytes. The package info is edited through Robolectric so
        // that getSignatureHash reads exactly these bytes as the only signature.
        byte[] cert = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x7f, 0x55, (byte) 0xee};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[]{new Signature(cert)};

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert);
        String key = SignatureHelper.getSignatureHash(context);
        // The key is the Base64 of the 20-byte SHA-1 digest followed by a newline. That makes 28
        // Base64 characters, one of them '=' padding, plus the newline, so 29 characters.
        assertEquals(Base64.getEncoder().encodeToString(sha1) + "\n", key);

        // The text is longer than the 29-character key, so the round trip also covers characters
        // past the key's length.
        String text = "https://m.facebook.com/some/longer/path?than=the&key=itself";
        String hidden = SignatureHelper.applyXorKey(text, key);
        assertNotEquals(text, hidden);
        // XOR with the same key undoes itself, so a second application must restore the text.
        assertEquals(text, SignatureHelper.applyXorKey(hidden, key));
    }
}
