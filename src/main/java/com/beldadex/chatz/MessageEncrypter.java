/*
 * Runs a four-message authenticated Diffie-Hellman key exchange between two peers, Bob and Alice,
 * over React Native callbacks, then encrypts chat messages with the agreed secret. Bob calls bob1,
 * Alice answers with alice1, Bob continues with bob2, Alice checks it in alice2, and Bob finishes
 * in bob3; each message is a WritableMap whose "stage" runs from 1 to 4, and each rejected check
 * invokes the callback with 1 alone. Each step reads state the previous step left on the same
 * instance: DH key pairs, the random AES key and IV, the shared secret and six PBKDF2-derived AES
 * and HMAC keys. Each side proves its identity by signing a MAC over both DH keys, its long-term
 * public key and a key ID, then sends that bundle AES-GCM encrypted and HMAC-tagged.
 */
package com.beldadex.chatz;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.agreement.DHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.DHKeyPairGenerator;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.DHKeyGenerationParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.crypto.params.DHPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.util.encoders.Hex;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * One instance holds one side of one exchange, so Bob's calls must all go to one object and
 * Alice's to another, each in protocol order.
 */
public class MessageEncrypter {

    /**
     * Supplies the long-term public key, the signing of MAC strings and the key ID seed; none of
     * these are computed in this class.
     */
    private CryptoModule crypto;
    private String signedX;
    /**
     * Our own DH key pair, set by generateDhKey in bob1 or alice1 and read by every later step on
     * the same side.
     */
    private AsymmetricCipherKeyPair dhKey;
    /**
     * Holds the agreed DH value g^(xy) mod p in its public slot; its private slot is null.
     */
    private AsymmetricCipherKeyPair sessionKey;
    /**
     * The peer's DH public key parsed from PEM; null when parsing failed, which
     * verifyColleagueKeyBounds turns into a rejection.
     */
    private AsymmetricCipherKeyPair colleagueDhKey;

    /**
     * Six 32-byte keys derived from the shared secret; unprimed ones protect Bob's bundle
     * (aesKeyC, macKeyM2) and sign Bob's MAC (macKeyM1), primed ones do the same for Alice's.
     */
    private byte[] aesKeyCPrime;
    private byte[] aesKeyC;
    private byte[] macKeyM2Prime;
    private byte[] macKeyM2;
    private byte[] macKeyM1Prime;
    private byte[] macKeyM1;

    private final int OTRPVersion2 = 2;
    private final int CUR_OTRP_VERSION = OTRPVersion2;
    private final int MIN_OTRP_VERSION = OTRPVersion2;

    private HashMap<Integer, CITConvoStage> encryptStatus;
    private String keyID;
    private int protocolVersion;

    private byte[] randomR = new byte[AESKEYBYTES]; // AES key used to encrypt Bob's DH public key in round 1
    private byte[] randomIV = new byte[AESIVBYTES]; // AES IV
    private String messageMac; // MAC over both DH public keys, our public key and the key ID
    private int stage = 0;

    /**
     * 12 bytes is the 96-bit GCM nonce size used for every IV here.
     */
    private static final int AESIVBYTES = 12;
    /**
     * 256-bit AES keys; AESEncrypt and AESDecrypt read only this many bytes from whatever key
     * array they get.
     */
    private static final int AESKEYBYTES = 32;

    private String receivedEncryptedPubKey; // used to temporarily store K_B encrypted so we can hash and verify
    private String receivedPubKeyTag; // used to verify K_B encrypted decryption
    private String receivedPubKeyHash; // hash of the colleague's DH public key

    /**
     * Of the methods here, only bob1 and bob2 update this value.
     */
    private CITConvoStage internalStage = CITConvoStage.CITConvoStageNoEncrypt;

    /**
     * Registering the provider here means every instance does it before any cipher or MAC lookup.
     */
    public MessageEncrypter(CryptoModule _crypto){
        crypto = _crypto;
        insertProvider();
    }

    public void insertProvider() { // insert the provider right after an existing "BC" provider, or at the end
        Provider[] providers = Security.getProviders();
        int position = -1;
        for (int i=0; i < providers.length; i++) {
            if ("BC".equals(providers[i].getName())) {
                position = i+1;
                break;
            }
        }
        // A position of -1 is outside the valid range, so insertProviderAt appends the provider at
        // the end; if a provider of that name is already installed the call changes nothing, so
        // repeated construction does not stack copies.
        Security.insertProviderAt(new BouncyCastleProvider(), position);
    }

    public CITConvoStage getInternalStage() {
        return internalStage;
    }

    // CIT Key Exchange
    public void bob1(Callback callback){ // generate messages for OTR round 1 from Bob

        // Round 1: Bob commits to his DH key by sending it encrypted under a fresh random key,
        // plus its SHA-256 hash, without revealing the key yet.
        internalStage = CITConvoStage.CITConvoStageBob1;

        Log.i("encryption", "bob1");

        generateDhKey(); // sets dhKey

        // Fills randomR and randomIV; they stay in the fields because bob2 later reveals them as
        // hex and message encryption reuses randomIV.
        generateRandIV();

        String dhPubKey = this.getPubKey(dhKey);

        String[] encrypted = AESEncrypt(dhPubKey, randomR, randomIV);
        String encryptedG_A = encrypted[0]; // base 64 ciphertext string for transmission
        String encryptedG_ATag = encrypted[1]; // base 64 tag string for transmission
        // The hash is over the PEM text, so alice2 must hash the decrypted PEM text exactly as
        // sent to get a match.
        String g_a_hash = sha256Hash(dhPubKey);

        Log.i("encryptedPubKey", encryptedG_A);
        Log.i("encryptedPubKeyTag", encryptedG_ATag);

        WritableMap bob1 = new WritableNativeMap();
        bob1.putString("stage", "1");
        bob1.putString("encryptedPubKey", encryptedG_A);
        bob1.putString("tag", encryptedG_ATag);
        bob1.putString("hashedPubKey", g_a_hash);

        // A null first argument signals success to the JavaScript side.
        callback.invoke(null, bob1);
    }

    /**
     * Round 2: Alice cannot read Bob's key yet, so she stores the ciphertext, tag and hash for
     * alice2 and replies with her own DH key in clear PEM.
     */
    public void alice1(ReadableMap bob1, Callback callback) {

        receivedEncryptedPubKey = bob1.getString("encryptedPubKey");
        receivedPubKeyTag = bob1.getString("tag");
        receivedPubKeyHash = bob1.getString("hashedPubKey");

        generateDhKey(); // sets dhKey

        String dhPubKey = this.getPubKey(dhKey);

        WritableMap alice1 = new WritableNativeMap();
        alice1.putString("stage", "2");
        alice1.putString("dhPubKey", dhPubKey);
        callback.invoke(null, alice1);
    }

    /**
     * Round 3: Bob derives the shared keys from Alice's key, reveals randomR and randomIV so Alice
     * can open his round-1 commitment, and sends his signed bundle Xb.
     */
    public void bob2(ReadableMap alice1, Callback callback){

        internalStage = CITConvoStage.CITConvoStageBob2;

        Log.i("encryption", "bob2");

        String dhPubKey = alice1.getString("dhPubKey");

        // Sets colleagueDhKey, or null when the PEM does not parse, which the bounds check then
        // rejects.
        receiveColleaguesPubKey(dhPubKey);

        // The peer value y must satisfy 1 < y < p - 1, which excludes the trivial values 1 and p -
        // 1.
        if (!verifyColleagueKeyBounds()) { // check of g_a value, from Alice
            Log.i("bob2 error", "Key bounds");
            callback.invoke(1);
            return;
        }

        computeSessionKey(); // uses dhKey (ours), colleagueDhKey, and sets sessionKey (used in each new session)

        // Must follow computeSessionKey, since every derived key comes from sessionKey.
        computeAESandMACkeys();

        pickKeyID();

        // Uses macKeyM1 and the key ID from pickKeyID, so both must be set first; the result is
        // stored in signedX.
        computeMandX(macKeyM1); // used in message 3

        // A fresh IV for the bundle, separate from randomIV, so the two GCM encryptions under
        // different keys each get their own nonce.
        byte[] bytes = new byte[AESIVBYTES];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);

        String[] encryptedXb = AESEncrypt(this.signedX, aesKeyC, bytes);

        // send the random key and IVs as hex strings

        String randomRstr = "";
        // Each byte becomes two lowercase hex digits; a byte of -93 formats as "a3", so 32 key
        // bytes give 64 characters and 12 IV bytes give 24.
        for (byte b : this.randomR) {
            randomRstr = randomRstr.concat(String.format("%02x", b));
        }
        String randomIVstr = "";
        for (byte b : this.randomIV) {
            randomIVstr = randomIVstr.concat(String.format("%02x", b));
        }
        String AESIVstr = "";
        for (byte b : bytes) {
            AESIVstr = AESIVstr.concat(String.format("%02x", b));
        }

        WritableMap bob2 = new WritableNativeMap();
        bob2.putString("stage", "3");
        bob2.putString("randomRStr", randomRstr);
        bob2.putString("randomIVStr", randomIVstr);
        bob2.putString("AEScXb", encryptedXb[0]);
        bob2.putString("AEScXbIV", AESIVstr);
        bob2.putString("tag", encryptedXb[1]);
        // HMAC over the Base64 ciphertext text itself, so Alice must MAC the exact received string
        // to match.
        bob2.putString("mac", computeMac(encryptedXb[0], macKeyM2));

        callback.invoke(null, bob2);
    }

    /**
     * Round 4: Alice opens Bob's commitment, checks its hash and range, derives the same keys,
     * verifies and decrypts Xb, checks Bob's signature, then sends her own bundle Xa.
     */
    public void alice2(ReadableMap bob2, Callback callback){

        String randomRStr = bob2.getString("randomRStr");
        String randomIVStr = bob2.getString("randomIVStr");
        String AEScXb = bob2.getString("AEScXb");
        String AEScXbIV = bob2.getString("AEScXbIV");
        String tag = bob2.getString("tag");
        String macM2 = bob2.getString("mac");
        // Reverses bob2's hex encoding: "a3" gives (10 << 4) + 3 = 163, cast to the byte -93; 64
        // hex characters fill the 32-byte randomR and 24 fill the 12-byte randomIV.
        for (int i = 0; i < randomRStr.length(); i+=2) {
            this.randomR[i/2] = (byte)((Character.digit(randomRStr.charAt(i), 16) << 4)
                    +Character.digit(randomRStr.charAt(i+1), 16));
        }
        for (int i = 0; i < randomIVStr.length(); i+=2) {
            this.randomIV[i/2] = (byte)((Character.digit(randomIVStr.charAt(i), 16) << 4)
                    +Character.digit(randomIVStr.charAt(i+1), 16));
        }

        Log.i("alice2", "decrypting AESrgx");
        // Decrypts the key Bob sent in round 1 using the values he only revealed now; a wrong key,
        // IV or tag makes AESDecrypt return null.
        String g_B = AESDecrypt(receivedEncryptedPubKey, randomR, receivedPubKeyTag, randomIV);
        if (g_B == null) {
            Log.i("alice2 error", "failed to decrypt gx");
            callback.invoke(1);
            return;
        }
        String gbHash = sha256Hash(g_B);

        Log.i("hashgx", gbHash);
        Log.i("HASHAESrgx", receivedPubKeyHash);

        // Ties the decrypted key to the hash Bob sent before he saw Alice's key.
        if (!gbHash.equals(receivedPubKeyHash)){
            Log.i("alice2 error", "gx hash failed");
            callback.invoke(1);
            return;

        }

        // From here the same steps as in bob2 run, so both sides hold identical secret-derived
        // keys.
        receiveColleaguesPubKey(g_B);

        if (!verifyColleagueKeyBounds()) { // check of g_b value, from Bob
            Log.i("alice2 error", "Key bounds");
            callback.invoke(1);
            return;
        }

        computeSessionKey(); // uses dhKey (ours), colleagueDhKey, and sets sessionKey (used in each new session)

        computeAESandMACkeys();

        pickKeyID();

        // Alice signs with macKeyM1Prime, not macKeyM1, so her MAC differs from Bob's even over
        // similar input.
        computeMandX(macKeyM1Prime); // used in message 4

        // The MAC over Bob's ciphertext is checked before decrypting it.
        String macCheck = computeMac(AEScXb, macKeyM2);
        if (!macM2.equals(macCheck)) {
            Log.i("alice2 error", "AEScXb mac_m2 failed");
            Log.i("details", "Theirs: " + macM2 + " Mine:" + macCheck);
            callback.invoke(1);
            return;
        }

        // Decodes Bob's 24-character hex IV back into 12 bytes, as with randomIV above.
        byte[] iv = new byte[AESIVBYTES];
        for (int i = 0; i < AEScXbIV.length(); i+=2) {
            iv[i/2] = (byte)((Character.digit(AEScXbIV.charAt(i), 16) << 4)
                    +Character.digit(AEScXbIV.charAt(i+1), 16));
        }

        String json_string = AESDecrypt(AEScXb, aesKeyC, tag, iv);
        if (json_string == null) {
            Log.i("alice2 error", "failed to decrypt Xb");
            callback.invoke(1);
            return;
        }

        String colleaguePubKey = "";
        String colleagueKeyID = "";
        String signature = "";

        try {
            // Xb is a JSON array of Bob's long-term public key, his key ID and his Base64
            // signature, in that order, as built by computeMandX.
            JSONArray encodedJSON = new JSONArray(json_string);
            colleaguePubKey = encodedJSON.getString(0);
            colleagueKeyID = encodedJSON.getString(1);
            signature = encodedJSON.getString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("alice2 error", "failed to decode Xb json");
            Log.i("json:", json_string);

            callback.invoke(1);
            return;
        }

        // Alice passes the colleague key first and her own second, which reproduces Bob's order in
        // computeMandX, where his own key came first; the PEM text must match byte for byte.
        String gx = getPubKey(colleagueDhKey);
        String gy = getPubKey(dhKey);
        String mb = computeMac(gx + " " + gy + " " + colleaguePubKey + " " + colleagueKeyID, macKeyM1);

        // Checks Bob's signature over the recomputed MAC using the public key carried inside Xb.
        if (!verifyMessageWithBase64(mb, signature, colleaguePubKey)) { // We're verifying Xb but comparing against mb (here)
            Log.i("alice2 error", "failed to verify MB signature");
            callback.invoke(1);
            return;
        }

        // Fresh 12-byte IV for Xa, sent as hex like Bob's.
        byte[] bytes2 = new byte[AESIVBYTES];
        SecureRandom random2 = new SecureRandom();
        random2.nextBytes(bytes2);

        String AESIVstr2 = "";
        for (byte b : bytes2) {
            AESIVstr2 = AESIVstr2.concat(String.format("%02x", b));
        }

        // Alice's bundle uses the primed AES and MAC keys so Bob checks it with keys distinct from
        // those that protected his own.
        String[] encXA = AESEncrypt(signedX, aesKeyCPrime, bytes2);

        WritableMap alice2 = new WritableNativeMap();
        alice2.putString("stage", "4");
        alice2.putString("AEScXa", encXA[0]);
        alice2.putString("AEScXaIV", AESIVstr2);
        alice2.putString("tag", encXA[1]);
        alice2.putString("mac", computeMac(encXA[0], macKeyM2Prime));

        callback.invoke(null, alice2);
    }

    /**
     * Final step for Bob: checks Alice's MAC, decrypts Xa and verifies her signature; on success
     * the callback receives 1 as its result.
     */
    public void bob3(ReadableMap alice2, Callback callback){

        Log.i("encryption", "bob3");

        String AEScXa = alice2.getString("AEScXa");
        String AEScXaIV = alice2.getString("AEScXaIV");
        String tag = alice2.getString("tag");
        String mac = alice2.getString("mac");

        // Uses the primed key Alice used in alice2; any mismatch in the derived keys shows up here
        // first.
        String macCheck = computeMac(AEScXa, macKeyM2Prime);

        if (!mac.equals(macCheck)){
            Log.i("bob3 error", "AEScXa mac_m2_prime failed");
            Log.i("details", "Theirs: " + mac + " Mine:" + macCheck);
            callback.invoke(1);
            return;
        }

        // Turns Alice's 24-character hex IV back into 12 bytes.
        byte[] iv = new byte[AESIVBYTES];
        for (int i = 0;i<AEScXaIV.length();i+=2) {
            iv[i/2] = (byte)((Character.digit(AEScXaIV.charAt(i), 16) << 4)
                    +Character.digit(AEScXaIV.charAt(i+1), 16));
        }

        // Decrypted with aesKeyCPrime, matching Alice's encryption of Xa.
        String json_string = AESDecrypt(AEScXa, aesKeyCPrime, tag, iv);
        if (json_string == null) {
            Log.i("bob3 error", "failed to decrypt Xa");
            callback.invoke(1);
            return;
        }

        String colleaguePubKey = "";
        String colleagueKeyID = "";
        String signature = "";

        try {
            JSONArray encodedJSON = new JSONArray(json_string);
            colleaguePubKey = encodedJSON.getString(0);
            colleagueKeyID = encodedJSON.getString(1);
            signature = encodedJSON.getString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("bob3 error", "failed to decode Xa json");
            Log.i("json:", json_string);

            callback.invoke(1);
            return;
        }

        // Colleague key first, own key second, rebuilding the string Alice MACed in her
        // computeMandX.
        String gx = getPubKey(colleagueDhKey);
        String gy = getPubKey(dhKey);
        // macKeyM1Prime matches the key Alice passed to computeMandX.
        String ma = computeMac(gx + " " + gy + " " + colleaguePubKey + " " + colleagueKeyID, macKeyM1Prime);

        // Checks Alice's signature against the long-term public key she put in Xa.
        if (!verifyMessageWithBase64(ma, signature, colleaguePubKey)) {
            Log.i("bob3 error", "failed to verify MA signature");
            callback.invoke(1);
            return;
        }

        // key exchange complete

        callback.invoke(null, 1);
    }

    // END Key Exchange

    public String sha256Hash(String value){
        // Computes SHA-256 of the string's bytes and returns it as 64 lowercase hex characters.
        SHA256Digest sha256 = new SHA256Digest();
        byte[] src = value.getBytes();
        sha256.update(src, 0, value.length());
        byte[] valueHash = new byte[32];
        sha256.doFinal(valueHash, 0);
        String valueHashString = "";
        for (byte b : valueHash) {
            valueHashString = valueHashString.concat(String.format("%02x", b));
        }
        return valueHashString;
    }

    /**
     * Both sides must use the same group, otherwise the agreement values differ and every derived
     * key mismatches.
     */
    public void generateDhKey() {

        // Fixed modulus p and generator g, written as colon-separated hex; the colons are removed
        // and the text is parsed as a positive base-16 number.
        BigInteger p = new BigInteger(("00:87:a8:e6:1d:b4:b6:66:3c:ff:bb:d1:9c:65:19:59:99:8c:ee:f6:08:" +
                "66:0d:d0:f2:5d:2c:ee:d4:43:5e:3b:00:e0:0d:f8:f1:d6:19:57:d4:fa:f7:df:45:61:" +
                "b2:aa:30:16:c3:d9:11:34:09:6f:aa:3b:f4:29:6d:83:0e:9a:7c:20:9e:0c:64:97:51:" +
                "7a:bd:5a:8a:9d:30:6b:cf:67:ed:91:f9:e6:72:5b:47:58:c0:22:e0:b1:ef:42:75:bf:" +
                "7b:6c:5b:fc:11:d4:5f:90:88:b9:41:f5:4e:b1:e5:9b:b8:bc:39:a0:bf:12:30:7f:5c:" +
                "4f:db:70:c5:81:b2:3f:76:b6:3a:ca:e1:ca:a6:b7:90:2d:52:52:67:35:48:8a:0e:f1:" +
                "3c:6d:9a:51:bf:a4:ab:3a:d8:34:77:96:52:4d:8e:f6:a1:67:b5:a4:18:25:d9:67:e1:" +
                "44:e5:14:05:64:25:1c:ca:cb:83:e6:b4:86:f6:b3:ca:3f:79:71:50:60:26:c0:b8:57:" +
                "f6:89:96:28:56:de:d4:01:0a:bd:0b:e6:21:c3:a3:96:0a:54:e7:10:c3:75:f2:63:75:" +
                "d7:01:41:03:a4:b5:43:30:c1:98:af:12:61:16:d2:27:6e:11:71:5f:69:38:77:fa:d7:" +
                "ef:09:ca:db:09:4a:e9:1e:1a:15:97").replaceAll(":", ""), 16);
        BigInteger g = new BigInteger(("3f:b3:2c:9b:73:13:4d:0b:2e:77:50:66:60:ed:bd:48:4c:a7:b1:8f:21:ef:" +
                "20:54:07:f4:79:3a:1a:0b:a1:25:10:db:c1:50:77:be:46:3f:ff:4f:ed:4a:ac:0b:b5:" +
                "55:be:3a:6c:1b:0c:6b:47:b1:bc:37:73:bf:7e:8c:6f:62:90:12:28:f8:c2:8c:bb:18:" +
                "a5:5a:e3:13:41:00:0a:65:01:96:f9:31:c7:7a:57:f2:dd:f4:63:e5:e9:ec:14:4b:77:" +
                "7d:e6:2a:aa:b8:a8:62:8a:c3:76:d2:82:d6:ed:38:64:e6:79:82:42:8e:bc:83:1d:14:" +
                "34:8f:6f:2f:91:93:b5:04:5a:f2:76:71:64:e1:df:c9:67:c1:fb:3f:2e:55:a4:bd:1b:" +
                "ff:e8:3b:9c:80:d0:52:b9:85:d1:82:ea:0a:db:2a:3b:73:13:d3:fe:14:c8:48:4b:1e:" +
                "05:25:88:b9:b7:d2:bb:d2:df:01:61:99:ec:d0:6e:15:57:cd:09:15:b3:35:3b:bb:64:" +
                "e0:ec:37:7f:d0:28:37:0d:f9:2b:52:c7:89:14:28:cd:c6:7e:b6:18:4b:52:3d:1d:b2:" +
                "46:c3:2f:63:07:84:90:f0:0e:f8:d6:47:d1:48:d4:79:54:51:5e:23:27:cf:ef:98:c5:" +
                "82:66:4b:4c:0f:6c:c4:16:59").replaceAll(":", ""), 16);

        DHKeyPairGenerator dhGen = new DHKeyPairGenerator();
        DHParameters dhParams = new DHParameters(p, g);
        dhGen.init(new DHKeyGenerationParameters(new SecureRandom(), dhParams));
        // A new random private exponent on each call replaces any earlier dhKey on this instance.
        dhKey = dhGen.generateKeyPair();
    }

    // DER-encode a DH public key as SubjectPublicKeyInfo
    public byte[] formatKey(DHPublicKeyParameters yourKey) throws IOException {

        // Builds SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g } }, BIT STRING (INTEGER y) }, the
        // SubjectPublicKeyInfo layout that PEMParser reads back in receiveColleaguesPubKey.
        ASN1EncodableVector aVec = new ASN1EncodableVector();
        ASN1EncodableVector bVec = new ASN1EncodableVector();

        // The DH key agreement identifier, which PublicKeyFactory maps back to
        // DHPublicKeyParameters for the cast on the receiving side.
        aVec.add(new ASN1ObjectIdentifier("1.2.840.113549.1.3.1"));

        bVec.add(new ASN1Integer(yourKey.getParameters().getP()));
        bVec.add(new ASN1Integer(yourKey.getParameters().getG()));
        aVec.add(new DERSequence(bVec));

        ASN1EncodableVector cVec = new ASN1EncodableVector();
        cVec.add(new DERSequence(aVec));
        cVec.add(new DERBitString(new ASN1Integer(yourKey.getY())));
        DERSequence derKey = new DERSequence(cVec);

        return derKey.getEncoded();
    }

    /**
     * Encodes the public half of a DH pair as PEM text; that text is both the wire format and MAC
     * input, so both sides must produce it identically from the same p, g and y.
     */
    public String getPubKey(AsymmetricCipherKeyPair key) {
        try {
            StringWriter sw = new StringWriter();

            // Works for our own pair and for colleagueDhKey, whose private half is null, because
            // only the public half is read.
            DHPublicKeyParameters dh = (DHPublicKeyParameters) key.getPublic();

            // write the public key as PEM
            byte[] encodedKey = formatKey(dh);
            PemWriter pemWriter = new PemWriter(sw);
            PemObject pemObject = new PemObject("PUBLIC KEY", encodedKey);

            pemWriter.writeObject(pemObject);
            pemWriter.flush();
            pemWriter.close();

            String output = sw.toString();

            Log.i("My Pub Key", output);

            return output;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException while encoding or writing.
        return null;
    }

    /**
     * Fills the round-1 commitment key and IV in place; both arrays keep their fixed lengths of 32
     * and 12 bytes.
     */
    public void generateRandIV(){

        SecureRandom random = new SecureRandom();
        random.nextBytes(randomR);
        random.nextBytes(randomIV);
    }

    public void receiveColleaguesPubKey(String colleaguePEM) {
        try {
            Log.i("Colleague PEM", colleaguePEM);

            StringReader sr = new StringReader(colleaguePEM);

            PEMParser pemParser = new PEMParser(sr);
            // Expects a single PEM "PUBLIC KEY" block, as produced by getPubKey.
            SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            DHPublicKeyParameters colleaguePublic = (DHPublicKeyParameters) PublicKeyFactory.createKey(subjectPublicKeyInfo);

            // Wrapped in a key pair with no private part so it can sit in the same field type as
            // our own key.
            colleagueDhKey = new AsymmetricCipherKeyPair(colleaguePublic, null);

        } catch (IOException e) {
            e.printStackTrace();
            // A parse failure leaves null, which verifyColleagueKeyBounds reports as false.
            colleagueDhKey = null;
        }
    }

    /**
     * For y = 1 or y = p - 1 this returns false; for y = 2 it returns true.
     */
    public boolean verifyColleagueKeyBounds() { // check of g_a or g_b value
        if (this.colleagueDhKey == null) return false;

        DHPublicKeyParameters colleaguePublic = (DHPublicKeyParameters) this.colleagueDhKey.getPublic();
        DHParameters dhps = colleaguePublic.getParameters();
        BigInteger ga = colleaguePublic.getY(); // colleagues public shared key
        BigInteger pMinusOne = dhps.getP().subtract(BigInteger.ONE); // p - 1

        // BigInteger.compareTo returns only -1, 0 or 1, so these equality tests cover the strict
        // comparisons.
        boolean largerThanOne = (ga.compareTo(BigInteger.ONE) == 1);
        boolean smallerThanPMinusOne = (ga.compareTo(pMinusOne) == -1);

        return largerThanOne && smallerThanPMinusOne;
    }

    // Generate Session Key
    public void computeSessionKey() {

        // Requires dhKey from generateDhKey and colleagueDhKey from receiveColleaguesPubKey.
        DHPublicKeyParameters ourPublic = (DHPublicKeyParameters) this.dhKey.getPublic();
        DHPublicKeyParameters colleaguePublic = (DHPublicKeyParameters) this.colleagueDhKey.getPublic();

        DHBasicAgreement aKeyAgree = new DHBasicAgreement();
        aKeyAgree.init(this.dhKey.getPrivate());
        // Computes colleagueY^ourPrivate mod p; the peer gets the same value from its own exponent
        // and our public key.
        BigInteger combinedKey = aKeyAgree.calculateAgreement(colleaguePublic);

        // The agreed value is stored in a DH public key object only as a holder with the group
        // parameters attached.
        DHPublicKeyParameters dh = new DHPublicKeyParameters(combinedKey, ourPublic.getParameters());

        this.sessionKey = new AsymmetricCipherKeyPair(dh, null);
    }

    /**
     * Runs PBKDF2 with HMAC-SHA256 over the agreed value's big-endian bytes, no salt and the given
     * iteration count, yielding a 256-bit key.
     */
    public byte[] generateKeyFromSessionKey(Integer iterationCount) {

        DHPublicKeyParameters sess = (DHPublicKeyParameters) this.sessionKey.getPublic();

        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        try {
            gen.init(sess.getY().toByteArray(), null, iterationCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Requests 256 bits, so the returned array is 32 bytes, matching AESKEYBYTES.
        KeyParameter params = (KeyParameter) gen.generateDerivedMacParameters(256);
        return params.getKey();
    }

    /**
     * Returns the HMAC-SHA256 of the string's bytes as 64 lowercase hex characters, or an empty
     * string if the MAC cannot be set up.
     */
    public String computeMac(String item, byte[] key) {

        SecretKeySpec sec = new SecretKeySpec(key, "HmacSHA256");

        Mac mac;
        try {
            // Looked up from the provider named "SC", unlike the ciphers, which ask for "BC".
            mac = Mac.getInstance("Hmac-SHA256", "SC");
            mac.init(sec);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }

        // Peers compare these hex strings with equals, so both must MAC the same text with the
        // same key.
        byte[] macStr = mac.doFinal(item.getBytes());
        return new String(Hex.encode(macStr));
    }

    /**
     * Builds the signed identity bundle: M is the HMAC over our DH key, the peer's DH key, our
     * long-term public key and the key ID joined by single spaces, and X is a JSON array of the
     * public key, key ID and signature of M.
     */
    public void computeMandX(byte[] publicMacKey) {
        // M = MAC(clCK')(Xa/b,key_id)
        String g1 = getPubKey(dhKey);
        String g2 = getPubKey(colleagueDhKey);
        String ourPubKey = crypto.getPublicKey();

        // Order matters: the peer rebuilds this string with its colleague key first, which from
        // its side is our key.
        messageMac = computeMac(g1 +
                " " + g2 +
                " " + ourPubKey +
                " " + keyID,
                publicMacKey);

        JSONArray json = new JSONArray();
        json.put(ourPubKey);
        json.put(keyID);
        // "This signature is applied to a short value computed with a public (not shared) MAC key"
        json.put(signMessageWithBase64(messageMac));

        // Kept as JSON text and later AES-GCM encrypted by bob2 or alice2.
        signedX = json.toString();
    }

    // protocol communication end

    public String signMessageWithBase64(String text){
        // Signing is delegated to crypto; verifyMessageWithBase64 expects the result as Base64 of
        // an RSA SHA-256 signature.
        return crypto.signMessageWithBase64(text);
    }

    /**
     * Returns true only when the Base64 signature verifies over the text's bytes under the PEM
     * public key; parse, algorithm, key and signature exceptions give false.
     */
    public boolean verifyMessageWithBase64(String text, String signature, String publicKey) {
        StringReader sr = new StringReader(publicKey);
        PEMParser pemParser = new PEMParser(sr);
        try {
            SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            // Converts the parsed key info into a JCA PublicKey so the standard Signature API can
            // use it.
            PublicKey key = new JcaPEMKeyConverter().setProvider("BC").getPublicKey(subjectPublicKeyInfo);

            Signature sig = Signature.getInstance("SHA256WithRSA");
            // NO_WRAP matches signatures sent as a single line without newlines.
            byte[] signatureBytes = Base64.decode(signature, Base64.NO_WRAP);
            sig.initVerify(key);
            sig.update(text.getBytes());

            return sig.verify(signatureBytes);

        } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Same secret and no salt, but a distinct iteration count per key gives six different 32-byte
     * keys; for example 1104 rounds gives aesKeyC and 1844 gives aesKeyCPrime, and the peer gets
     * the same values from the same counts.
     */
    public void computeAESandMACkeys() {

        aesKeyC = generateKeyFromSessionKey(1104);
        aesKeyCPrime = generateKeyFromSessionKey(1844);
        macKeyM1 = generateKeyFromSessionKey(1040);
        macKeyM2 = generateKeyFromSessionKey(1353);
        macKeyM1Prime = generateKeyFromSessionKey(1474);
        macKeyM2Prime = generateKeyFromSessionKey(1600);
    }

    /**
     * The key ID comes from crypto.generateSeed and is bound into M and X by computeMandX.
     */
    public void pickKeyID() {
        keyID = crypto.generateSeed();
    }

    /**
     * Encrypts UTF-8 text with AES-256-GCM and a 128-bit tag, returning Base64 ciphertext and
     * Base64 tag separately, or null on any exception.
     */
    public String[] AESEncrypt(String plainText, byte[] aesKey, byte[] iv){

        Log.i("KeyLength", Integer.toString(aesKey.length));

        try {
            byte[] input = plainText.getBytes("UTF-8");
            // Uses the first 32 bytes of aesKey, so a longer array such as the agreed value's
            // bytes is cut to 256 bits.
            SecretKeySpec key = new SecretKeySpec(aesKey, 0, AESKEYBYTES, "AES");

            GCMParameterSpec ivSpec = new GCMParameterSpec(128, iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // The output includes room for the 16-byte tag; a 300-byte input gives 316 bytes.
            byte[] encodedBytes = new byte[c.getOutputSize(input.length)];
            int ctLength = c.update(input, 0, input.length, encodedBytes, 0);
            c.doFinal(encodedBytes, ctLength);

            // Java BC appends the mac tag to the ciphertext

            byte[] tagBytes = new byte[128 / 8];
            // The last 16 bytes are the tag and the rest is ciphertext, so a 316-byte output
            // splits into 300 and 16.
            System.arraycopy(encodedBytes, encodedBytes.length - tagBytes.length, tagBytes, 0, tagBytes.length);
            // "copy only the tagBytes part for transport"

            byte[] cipherTextBytes = new byte[encodedBytes.length - tagBytes.length];
            System.arraycopy(encodedBytes, 0, cipherTextBytes, 0, cipherTextBytes.length);
            // "This is the wrapped variable the service will receive along with tag and iv."
            String cipherText = Base64.encodeToString(cipherTextBytes, Base64.NO_WRAP);
            String tag = Base64.encodeToString(tagBytes, 0, tagBytes.length, Base64.NO_WRAP);

            return new String[] { cipherText, tag };

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rejoins ciphertext and tag and decrypts with AES-256-GCM; a wrong key, IV or tag makes
     * doFinal throw, and the caught exceptions lead to a null result.
     */
    public String AESDecrypt(String encodedCipherText, byte[] aesKey, String encodedTag, byte[] iv){

        Log.i("KeyLength", Integer.toString(aesKey.length));

        // Both inputs must be single-line Base64 as AESEncrypt produces them.
        byte[] cipherTextBytes = Base64.decode(encodedCipherText, Base64.NO_WRAP);
        byte[] tagBytes = Base64.decode(encodedTag, Base64.NO_WRAP);
        // The provider expects the tag appended after the ciphertext, the same layout AESEncrypt
        // split apart.
        byte[] cipherText = new byte[cipherTextBytes.length + tagBytes.length];
        System.arraycopy(cipherTextBytes, 0, cipherText, 0, cipherTextBytes.length);
        System.arraycopy(tagBytes, 0, cipherText, cipherTextBytes.length, tagBytes.length);


        // Only the first 32 key bytes are used, matching AESEncrypt.
        SecretKeySpec key = new SecretKeySpec(aesKey, 0, AESKEYBYTES, "AES");
        GCMParameterSpec ivSpec = new GCMParameterSpec(128, iv);

        try {

            Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "BC");
            c.init(Cipher.DECRYPT_MODE, key, ivSpec);
            // For GCM decryption the output size excludes the 16 tag bytes.
            byte[] decryptedTextBytes = new byte[c.getOutputSize(cipherText.length)];
            int ptLength = c.update(cipherText, 0, cipherText.length, decryptedTextBytes, 0);
            c.doFinal(decryptedTextBytes, ptLength);

            // Decodes the plaintext bytes with the platform's default charset.
            return new String(decryptedTextBytes);

        } catch (NoSuchAlgorithmException |
                NoSuchProviderException |
                BadPaddingException |
                InvalidKeyException |
                IllegalBlockSizeException |
                ShortBufferException |
                InvalidAlgorithmParameterException |
                NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the agreed value's bytes, cut to 32 by AESEncrypt, as key and randomIV as nonce; Bob
     * created randomIV in bob1 and Alice decoded it in alice2, so both hold the same pair after
     * the exchange.
     */
    public ReadableMap encryptMessage(String text) {
        Log.i("encryptedMessage", "sending encrypted message");
        // Requires sessionKey, so this can only run after bob2 or alice2 has computed it.
        String[] output = AESEncrypt(text, ((DHPublicKeyParameters)this.sessionKey.getPublic()).getY().toByteArray(), randomIV);

        String cipherData = output[0];
        String encodedTag = output[1];

        WritableMap encryptedMessageArgs = new WritableNativeMap();
        encryptedMessageArgs.putString("cipher", cipherData);
        encryptedMessageArgs.putString("tag", encodedTag);

        return encryptedMessageArgs;
    }

    /**
     * Callback wrapper that passes the cipher and tag map as the success value.
     */
    public void encryptMessage(String text, Callback callback) {
        ReadableMap args = encryptMessage(text);
        callback.invoke(null, args);
    }

    /**
     * Reverses encryptMessage with the same key bytes and randomIV; returns null when no session
     * key exists yet or decryption fails.
     */
    public String decryptMessage(ReadableMap args) {
        String cipherText = args.getString("cipher");
        String tag = args.getString("tag");

        // Guards calls made before the exchange has set a session key.
        if (this.sessionKey != null) {
            return AESDecrypt(cipherText, ((DHPublicKeyParameters)this.sessionKey.getPublic()).getY().toByteArray(), tag, randomIV);
        }
        return null;
    }

    public void decryptMessage(ReadableMap encryptedMessageArgs, Callback callback) {
        String decryptedMessage = decryptMessage(encryptedMessageArgs);
        // A null result, from a missing session key or a failed tag check, is reported as error 1.
        if (decryptedMessage == null) {
            callback.invoke(1);
            return;
        }
        callback.invoke(null, decryptedMessage);
    }

    /**
     * Named steps of the key exchange, from no encryption through the Alice and Bob rounds to
     * encrypted and verified.
     */
    public enum CITConvoStage {
        CITConvoStageNoEncrypt,
        CITConvoStageAlice1,
        CITConvoStageBob1,
        CITConvoStageAlice2,
        CITConvoStageBob2,
        CITConvoStageEncrypt,
        CITConvoStageVerified
    }

}
