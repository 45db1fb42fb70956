/*
 * Steps the Crypto module through registration, signing and a two-sided key exchange in one
 * process, feeding each answer into the next call. Callback answers are stored in answer, and
 * map() reads its second element, so every exchange or decrypt call must come right after the call
 * whose map it consumes. Promise answers are only printed, so a promise call in between leaves
 * answer as it was.
 */
package com.beldadex.chatz;

import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Arrays;

import device.AndroidKeyStoreProvider;

/**
 * Plays the host's part: React Native on an Android device (Robolectric) loads the Crypto module
 * and makes the calls that JavaScript makes, printing each answer.
 * Run with: mvn test -Dtest=CryptoExample -Dmessage="..."
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoExample {

    /**
     * Args of the latest Callback only; each print callback overwrites it.
     */
    private Object[] answer;

    private Callback print(final String call) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                answer = args;
                System.out.println(call + " -> " + Arrays.toString(args));
            }
        };
    }

    /**
     * Prints resolve or reject without storing, so map() still sees the last Callback's answer.
     */
    private Promise printPromise(final String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " -> resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(call + " -> rejected " + code + ": " + message);
            }
        };
    }

    private ReadableMap map() {
        // Expects an error slot at index 0 and a ReadableMap at index 1; any other answer fails
        // here.
        return (ReadableMap) answer[1];
    }

    @Test
    public void run() {
        String message = System.getProperty("message", "Hello from Bob");

        // The device's part: its key store and its ANDROID_ID.
        Security.addProvider(new AndroidKeyStoreProvider());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        // React Native's part: the package hands over the module on the application's context.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // get(0) holds because the package returns exactly one module.
        CryptoModule crypto = (CryptoModule) new CryptoPackage().createNativeModules(context).get(0);

        System.out.println("getName -> " + crypto.getName());
        crypto.getUUID(print("getUUID"));
        crypto.isRegistered(print("isRegistered"));
        crypto.setupKeyPair(print("setupKeyPair"));
        // Asked again after setupKeyPair so the output shows whether registration has changed.
        crypto.isRegistered(print("isRegistered"));
        crypto.getPublicKey(print("getPublicKey"));
        crypto.getV2PublicKey(printPromise("getV2PublicKey"));
        crypto.signMessageWithBase64(message, print("signMessageWithBase64"));
        crypto.getActiveKeysVersion(printPromise("getActiveKeysVersion"));

        // The key exchange: conversation 1 is Bob's, conversation 2 is Alice's.
        crypto.bob1(1, print("bob1"));
        // map() runs before alice1, so it reads bob1's answer; each side is sent the map the other
        // produced last.
        crypto.alice1(2, map(), print("alice1"));
        crypto.bob2(1, map(), print("bob2"));
        crypto.alice2(2, map(), print("alice2"));
        crypto.bob3(1, map(), print("bob3"));

        crypto.encryptMessage(1, message, print("encryptMessage (Bob)"));
        // Decrypts the map from Bob's encryptMessage just above.
        crypto.decryptMessage(2, map(), print("decryptMessage (Alice)"));
        crypto.encryptMessage(2, "Reply from Alice", print("encryptMessage (Alice)"));
        crypto.decryptMessage(1, map(), print("decryptMessage (Bob)"));

        crypto.reset(print("reset"));
    }
}
