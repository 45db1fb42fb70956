/*
 * Tests the Crypto module's bridge methods under Robolectric by calling them as JavaScript would
 * and checking what comes back. setUp installs an AndroidKeyStore provider and a fixed ANDROID_ID,
 * then builds a module through CryptoPackage; newModule builds another on the same context to show
 * what persists. Answer captures callback args or promise outcomes, and the exchange helpers chain
 * each step's map into the next, with conversation 1 as Bob and 2 as Alice. Failures are expected
 * as the single value 1.
 */
package com.beldadex.chatz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.security.KeyFactory;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import device.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {

    /**
     * getUUID is expected to begin with "Android--" followed by this value.
     */
    private static final String ANDROID_ID = "0123456789abcdef";

    /** What came back through a Callback or a Promise. */
    private static class Answer implements Callback, Promise {
        /**
         * Replaced whole by each answer: a resolved value sits at index 0, a rejection as code
         * then message.
         */
        Object[] args;

        @Override
        public void invoke(Object... args) {
            this.args = args;
        }

        @Override
        public void resolve(Object value) {
            args = new Object[] {value};
        }

        @Override
        public void reject(String code, String message) {
            args = new Object[] {code, message};
        }

        Object get(int index) {
            return args[index];
        }

        /**
         * Assumes the callback shape of error slot then map, as the exchange and encrypt steps
         * give.
         */
        ReadableMap map() {
            return (ReadableMap) args[1];
        }
    }

    private ReactApplicationContext context;
    private CryptoModule crypto;

    @Before
    public void setUp() {
        // addProvider leaves an already installed provider name in place, so repeating it per test
        // does no harm.
        Security.addProvider(new AndroidKeyStoreProvider());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        crypto = newModule();
    }

    /**
     * A second instance on the same context, used to check that keys and the UUID are read back
     * rather than held per object.
     */
    private CryptoModule newModule() {
        return (CryptoModule) new CryptoPackage().createNativeModules(context).get(0);
    }

    /**
     * Where the tests expect setupKeyPair to write the PEM files V2PUBPEM and V2PRIVPEM.
     */
    private static File chatzFile(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/" + name);
    }

    /**
     * Wraps a map so only key returns the replacement value and every other name passes through,
     * for tampering with one field.
     */
    private static ReadableMap altered(final ReadableMap map, final String key, final String value) {
        return new ReadableMap() {
            @Override
            public String getString(String name) {
                return name.equals(key) ? value : map.getString(name);
            }
        };
    }

    /**
     * Always changes the first character: "Abc" becomes "Bbc", "xyz" becomes "Ayz"; an empty
     * string throws.
     */
    private static String flipFirst(String text) {
        return (text.charAt(0) == 'A' ? "B" : "A") + text.substring(1);
    }

    /** Runs bob1 to alice2 between conversation 1 (Bob) and 2 (Alice); returns alice2's answer. */
    private Answer exchangeUntilAlice2() {
        // Each step reads the map from the previous step's answer, so the order cannot change.
        Answer bob1 = new Answer();
        crypto.bob1(1, bob1);
        Answer alice1 = new Answer();
        crypto.alice1(2, bob1.map(), alice1);
        Answer bob2 = new Answer();
        crypto.bob2(1, alice1.map(), bob2);
        Answer alice2 = new Answer();
        crypto.alice2(2, bob2.map(), alice2);
        return alice2;
    }

    private Answer exchange() {
        Answer alice2 = exchangeUntilAlice2();
        Answer bob3 = new Answer();
        crypto.bob3(1, alice2.map(), bob3);
        return bob3;
    }

    @Test
    public void packageRegistersOneModuleNamedCryptoAndNoViewManagers() {
        List<NativeModule> modules = new CryptoPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("Crypto", modules.get(0).getName());
        assertTrue(new CryptoPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void uuidIsTheDevicesIdAndSeedAndChangesOnReset() {
        Answer uuid = new Answer();
        crypto.getUUID(uuid);
        String first = (String) uuid.get(0);
        // The id comes first and more characters follow it.
        assertTrue(first.startsWith("Android--" + ANDROID_ID));
        assertTrue(first.length() > ("Android--" + ANDROID_ID).length());

        // A fresh module reports the same UUID, so it is read back, not regenerated per instance.
        newModule().getUUID(uuid);
        assertEquals(first, uuid.get(0));

        crypto.reset(new Answer());
        crypto.getUUID(uuid);
        // reset makes a different UUID.
        assertNotEquals(first, uuid.get(0));
    }

    @Test
    public void setupKeyPairGeneratesOnceThenLoadsTheSameKey() {
        Answer answer = new Answer();
        crypto.getPublicKey(answer);
        // Before any key exists getPublicKey fails.
        assertArrayEquals(new Object[] {1}, answer.args);

        File unwritable = chatzFile("V2PUBPEM");
        // A directory at the public PEM path makes writing that file fail, so setupKeyPair is
        // expected to answer 1.
        assertTrue(unwritable.mkdir());
        crypto.setupKeyPair(answer);
        assertArrayEquals(new Object[] {1}, answer.args);
        // Removing it lets the next setup succeed.
        assertTrue(unwritable.delete());

        crypto.setupKeyPair(answer);
        // A first successful generation answers null then true.
        assertArrayEquals(new Object[] {null, true}, answer.args);
        assertTrue(chatzFile("V2PUBPEM").exists() && chatzFile("V2PRIVPEM").exists());
        crypto.getPublicKey(answer);
        String pem = (String) answer.get(1);

        CryptoModule second = newModule();
        second.setupKeyPair(answer);
        // The second module finds the stored keys and answers 0 instead of generating.
        assertArrayEquals(new Object[] {0}, answer.args);
        second.getPublicKey(answer);
        assertArrayEquals(new Object[] {0, pem}, answer.args);
        second.getV2PublicKey(answer);
        // The promise form resolves with the same PEM.
        assertEquals(pem, answer.get(0));
    }

    @Test
    public void isRegisteredOnlyWhileKeysExist() {
        Answer answer = new Answer();
        crypto.isRegistered(answer);
        assertEquals(false, answer.get(0));
        crypto.setupKeyPair(new Answer());
        crypto.isRegistered(answer);
        assertEquals(true, answer.get(0));
        crypto.reset(new Answer());
        crypto.isRegistered(answer);
        assertEquals(false, answer.get(0));
    }

    @Test
    public void signatureVerifiesAgainstThePublicKey() throws Exception {
        crypto.setupKeyPair(new Answer());
        Answer signed = new Answer();
        crypto.signMessageWithBase64("hello", signed);
        Answer pem = new Answer();
        crypto.getPublicKey(pem);

        // Drops the PEM header and footer; the MIME decoder skips the line breaks left behind.
        String base64Key = ((String) pem.get(1)).replaceAll("-----[A-Z ]+-----", "");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64Key))));
        verifier.update("hello".getBytes());
        assertEquals(0, signed.get(0));
        // The basic decoder rejects line breaks, so the signature must come back as plain unbroken
        // Base64.
        assertTrue(verifier.verify(Base64.getDecoder().decode((String) signed.get(1))));
    }

    @Test
    public void activeKeysVersionIsReadBackAndResetToTwo() {
        Answer version = new Answer();
        crypto.getActiveKeysVersion(version);
        // Version 2 before anything is set.
        assertEquals(2, version.get(0));

        crypto.setActiveKeysVersion(1, new Answer());
        crypto.getActiveKeysVersion(version);
        assertEquals(1, version.get(0));

        Answer answer = new Answer();
        crypto.setupKeyPair(answer);
        crypto.getPublicKey(answer);
        // Keys and signing still answer 0 after switching to version 1.
        assertEquals(0, answer.get(0));
        crypto.signMessageWithBase64("hello", answer);
        assertEquals(0, answer.get(0));

        crypto.reset(new Answer());
        crypto.getActiveKeysVersion(version);
        // reset returns the version to 2.
        assertEquals(2, version.get(0));
    }

    @Test
    public void keyExchangeCompletesAndRejectsTampering() {
        crypto.setupKeyPair(new Answer());
        // A full exchange ends with bob3 answering null then 1.
        assertArrayEquals(new Object[] {null, 1}, exchange().args);

        Answer answer = new Answer();
        // Conversation 9 was never started, so each later step fails even with no map.
        crypto.bob2(9, null, answer);
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.alice2(9, null, answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.bob3(9, null, answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.encryptMessage(9, "hi", answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.decryptMessage(9, null, answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);

        Answer bob1 = new Answer();
        crypto.bob1(1, bob1);
        Answer alice1 = new Answer();
        // hashedPubKey is altered in Bob's first message; only alice2's answer is checked, and it
        // must fail.
        crypto.alice1(2, altered(bob1.map(), "hashedPubKey", flipFirst(bob1.map().getString("hashedPubKey"))), alice1);
        Answer bob2 = new Answer();
        crypto.bob2(1, alice1.map(), bob2);
        crypto.alice2(2, bob2.map(), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);

        // Reuses the same Answer objects to restart the exchange on conversations 1 and 2.
        crypto.bob1(1, bob1);
        crypto.alice1(2, bob1.map(), alice1);
        crypto.bob2(1, alice1.map(), bob2);
        // alice2 must reject Bob's second message when its mac or its tag is altered.
        crypto.alice2(2, altered(bob2.map(), "mac", flipFirst(bob2.map().getString("mac"))), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.alice2(2, altered(bob2.map(), "tag", flipFirst(bob2.map().getString("tag"))), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);

        crypto.bob1(1, bob1);
        // An altered tag in Bob's first message must make alice2 fail.
        crypto.alice1(2, altered(bob1.map(), "tag", flipFirst(bob1.map().getString("tag"))), alice1);
        crypto.bob2(1, alice1.map(), bob2);
        crypto.alice2(2, bob2.map(), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);

        Answer alice2 = exchangeUntilAlice2();
        // bob3 must reject Alice's reply when its mac or its tag is altered.
        crypto.bob3(1, altered(alice2.map(), "mac", flipFirst(alice2.map().getString("mac"))), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
        crypto.bob3(1, altered(alice2.map(), "tag", flipFirst(alice2.map().getString("tag"))), answer = new Answer());
        assertArrayEquals(new Object[] {1}, answer.args);
    }

    @Test
    public void messagesDecryptOnTheOtherSideAndAlteredTagsDoNot() {
        crypto.setupKeyPair(new Answer());
        // Only the finished exchange matters here; its answer goes unchecked.
        exchange();

        Answer encrypted = new Answer();
        crypto.encryptMessage(1, "from Bob", encrypted);
        Answer decrypted = new Answer();
        crypto.decryptMessage(2, encrypted.map(), decrypted);
        // Conversation 2 decrypts what conversation 1 encrypted; success is null then the text.
        assertArrayEquals(new Object[] {null, "from Bob"}, decrypted.args);

        // The same Answer objects are reused, so the maps read next are Alice's.
        crypto.encryptMessage(2, "from Alice", encrypted);
        crypto.decryptMessage(1, encrypted.map(), decrypted);
        assertArrayEquals(new Object[] {null, "from Alice"}, decrypted.args);

        crypto.decryptMessage(1, altered(encrypted.map(), "tag", flipFirst(encrypted.map().getString("tag"))), decrypted);
        // A tag altered in transit fails with 1.
        assertArrayEquals(new Object[] {1}, decrypted.args);
    }
}
