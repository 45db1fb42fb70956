/*
 * Gives React Native JavaScript access to RSA key handling, message signing and per-conversation
 * message operations. A device identifier is built from the Android ID and a random seed, and both
 * are stored as serialized strings in a hidden .chatz folder under the public Documents directory;
 * the seed is also kept in SharedPreferences. Keys come from one of several sources: version 2 PEM
 * files, a serialized KeyPair file, the Android keystore, or files holding a serialized modulus
 * and exponent. A text file holds the active key version, which is 2 when that file is missing.
 * setupKeyPair or generateKeyPair fills the shared priv and pub fields that signing uses. Each
 * conversation gets its own MessageEncrypter that is given this module, and reset deletes every
 * stored item and builds a new identifier.
 */
package com.beldadex.chatz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public class CryptoModule extends ReactContextBaseJavaModule {

    /**
     * Provider name for every keystore lookup in this class; entries are looked up under the alias
     * uuid + "priv".
     */
    private static final String KEY_STORE_PROVIDER = "AndroidKeyStore";
    /**
     * RSA modulus size in bits for pairs created by generateKeyPair, so a signature is 256 bytes
     * long.
     */
    private static final int KEY_SIZE = 2048;

    private static final Logger LOGGER = Logger.getLogger(CryptoModule.class.getName());

    /**
     * Current private and public key, shared by setupKeyPair, KeyGeneratorTask, generateKeyPair
     * and signMessageWithBase64; both stay null until a load or generation succeeds.
     */
    private PrivateKey priv;
    private PublicKey pub;
    /**
     * Assigned when both halves load from storage, or when readPublicKey reads the PAIR file. The
     * generation paths use a local variable of the same name and leave this field unchanged.
     */
    public KeyPair pair;
    /**
     * Set in the constructor; reset uses it to clear the seed preferences.
     */
    private Context context;

    /**
     * Maps a conversation number to its MessageEncrypter. bob1 and alice1 replace any existing
     * entry, and every other conversation method needs an entry to exist already.
     */
    private HashMap<Integer, MessageEncrypter> convos;

    /**
     * Returns Settings.Secure.ANDROID_ID, which becomes the middle part of the identifier built in
     * generateUUID.
     */
    public String getID(Context c){
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Draws 20 bytes from SecureRandom and Base64-encodes them. DEFAULT mode adds a trailing
     * newline, which trim removes. 20 bytes make 7 four-character groups, so the seed is 28
     * characters long and ends with one '=' of padding.
     */
    public String generateSeed(){
        SecureRandom rand = new SecureRandom();
        byte[] randbytes = new byte[20];
        rand.nextBytes(randbytes);
        return Base64.encodeToString(randbytes, Base64.DEFAULT).trim();
    }

    /**
     * Returns the seed kept in the SEED file and creates that file on first use. When the file is
     * missing, the seed in SharedPreferences is reused, so the file can be rebuilt with the same
     * value while the preference survives. The string "nothing" is both the preference default and
     * the return value when every step fails.
     */
    private String getSeed(Context c){
        String returnseed = "nothing";
        // The leading slash does not make the path absolute, because File(parent, child) resolves
        // it under Documents. The .chatz folder must already exist, which generateUUID ensures
        // before it calls here.
        File seed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/SEED");
        try {
            if(!seed.exists()){
               // Java serialization is used, so the file holds a serialized String object rather
               // than plain text and must be read back with ObjectInputStream.
               ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(seed)));
                SharedPreferences sharedpref = c.getSharedPreferences("seed", Context.MODE_PRIVATE);
                String outputstring = sharedpref.getString("seed", "nothing");
                if(outputstring.equals("nothing")){
                    outputstring = generateSeed();
                    Log.i("seed", outputstring);
                    //Write to sharedpref
                    SharedPreferences.Editor editor = c.getSharedPreferences("seed", Context.MODE_PRIVATE).edit();
                    editor.putString("seed", outputstring);
                    // apply saves the value asynchronously, but later getString calls in this
                    // process see it at once.
                    editor.apply();
                }
                returnseed = outputstring;

                output.writeObject(outputstring);
                output.close();
            }
            // The file is read back even right after it is written, so the return value is
            // whatever is on disk when both steps succeed.
            ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(seed)));
            returnseed = (String) input.readObject();
            input.close();



        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return returnseed;
    }

    /**
     * Device identifier loaded by generateUUID and prefix of the keystore alias; it stays null if
     * the UUID file could not be written or read.
     */
    private String uuid;

    /**
     * generateUUID runs here, so the identifier file and uuid exist before JavaScript can call any
     * method that builds the keystore alias.
     */
    public CryptoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.convos = new HashMap<Integer, MessageEncrypter>();

        context = reactContext;
        generateUUID();
    }

    /**
     * Resolves with the stored version number, or 2 when no version file exists.
     */
    @ReactMethod
    public void getActiveKeysVersion(Promise promise){
        promise.resolve(getActiveKeysVersion());
    }
    
    /**
     * Writes the version as decimal text and replaces earlier content; an IOException is only
     * printed.
     */
    public void setActiveKeysVersion(int activeKeysVersion){
        File versionFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/ACTIVE_KEY_VERSION");
    	try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
			writer.write(Integer.toString(activeKeysVersion));
			writer.flush();
			writer.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

    /**
     * Always resolves true, because the overload it calls catches its own IOException.
     */
    @ReactMethod
    public void setActiveKeysVersion(int activeKeysVersion, Promise promise) {

        setActiveKeysVersion(activeKeysVersion);

        promise.resolve(true);
    }

    /**
     * A missing file means version 2. Otherwise the text is parsed, so a file holding "1" gives 1.
     * parseInt accepts only the bare digits that setActiveKeysVersion writes, and a
     * NumberFormatException is not caught here.
     */
    private int getActiveKeysVersion() {
        File versionFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/ACTIVE_KEY_VERSION");
        if (!versionFile.exists()) {
            return 2;
        }
        return Integer.parseInt(readFromFile(versionFile));
    }

    /**
     * True only for version 2, which includes the default when no version file exists.
     */
    public boolean shouldUseV2Keys(){
    	return (getActiveKeysVersion() == 2);
    }

    /**
     * Invokes the callback exactly once: true if the keystore holds an entry for uuid + "priv" or
     * both version 2 PEM files exist, otherwise false. Any caught exception also leads to false.
     */
    @ReactMethod
    public void isRegistered(Callback callback) {

        try {
            KeyStore ks = KeyStore.getInstance(KEY_STORE_PROVIDER);
            ks.load(null);

            ks.aliases();

            // getEntry returns null when no entry has this alias, which leads to the file check
            // below.
            KeyStore.PrivateKeyEntry privatekey = (KeyStore.PrivateKeyEntry) ks.getEntry(uuid + "priv", null);

            if (privatekey != null) {
                callback.invoke(true);
                return;
            }
            
            File v2PubKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PUBPEM");
            File v2PrivKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PRIVPEM");
            
            if(v2PubKeyFile.exists() && v2PrivKeyFile.exists()){
            	callback.invoke(true);
            	return;
            }


        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }

        callback.invoke(false);

    }

    /**
     * generateUUID runs again so the file exists. If uuid is still null the read failed, so the
     * file is deleted and rebuilt once. The callback then gets the result, which may still be
     * null.
     */
    @ReactMethod
    public void getUUID(Callback callback) {

        File uuidfile = generateUUID();

        if (uuid == null) {
            uuidfile.delete();
            generateUUID();
        }

        callback.invoke(uuid);

    }

    /**
     * Creates .chatz if needed. On first run it writes "Android--" + ANDROID_ID + seed as a
     * serialized string; for example, ID "abc" and seed "XYZ" give "Android--abcXYZ". It then
     * reads the file back into uuid. If the read fails, uuid keeps its earlier value. The File is
     * returned either way, so getUUID can delete it.
     */
    public File generateUUID() {
        Context context = this.getReactApplicationContext();

        File chatz = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz");

        File uuidfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/UUID");

        try {

            if (!chatz.exists()) {
                chatz.mkdirs();

            }

            if (!uuidfile.exists()) {
                ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(uuidfile)));
                uuid = "Android--" + getID(context) + getSeed(context);

                os.writeObject(uuid);
                os.close();
            }
            ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(uuidfile)));

            uuid = (String) is.readObject();
            is.close();


        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return uuidfile;

    }


    /**
     * Wraps the key's getEncoded bytes in a PEM block with a "PUBLIC KEY" header. PemWriter
     * Base64-encodes them in 64-character lines between BEGIN and END markers. On IOException it
     * returns whatever text was written so far.
     */
    public String convertPubKeytoString(PublicKey pubKey) {

        StringWriter swr = new StringWriter();
        PemWriter pwr = new PemWriter(swr);

        try {
            pwr.writeObject(new PemObject("PUBLIC KEY", pubKey.getEncoded()));
            pwr.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return swr.toString();

    }

    /**
     * Same as the public variant but with a "PRIVATE KEY" header; generateKeyPair uses it to write
     * V2PRIVPEM.
     */
    public String convertPrivateKeytoString(PrivateKey pKey) {

        StringWriter swr = new StringWriter();
        PemWriter pwr = new PemWriter(swr);

        try {
            pwr.writeObject(new PemObject("PRIVATE KEY", pKey.getEncoded()));
            pwr.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return swr.toString();

    }
    

    /**
     * Version 2 reads V2PRIVPEM. Any other version tries the serialized PAIR file first, then the
     * keystore entry for uuid + "priv". Returns null when nothing is found or an exception is
     * caught; a missing PEM file, for example, raises FileNotFoundException, which is caught as an
     * IOException.
     */
    public PrivateKey getPrivateKeyFromStore(int version) {
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);


        File pairfile = new File(documents, "/.chatz/PAIR");
        
        File v2PrivKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PRIVPEM");

        try {
            if(version == 2){
                  PEMParser pemParser = new PEMParser(new FileReader(v2PrivKeyFile));
                  Object object = pemParser.readObject();
                  pemParser.close();
                  // For a "PRIVATE KEY" block PEMParser yields PKCS#8 key info. Its encoding is
                  // turned back into an RSA key through the platform KeyFactory.
                  PrivateKeyInfo info = PrivateKeyInfo.getInstance(object);
                  byte[] keyBytes = info.getEncoded();
                  PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
                  KeyFactory factory = KeyFactory.getInstance("RSA");
                  return factory.generatePrivate(spec);
            }else if (pairfile.exists()) {

                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(pairfile)));


                // Same serialized KeyPair format that readPublicKey reads from PAIR for version 1
                // keys.
                KeyPair pair = (KeyPair) is.readObject();
                is.close();
                LOGGER.log(Level.INFO, "loaded private key version 1 successfully");
                return pair.getPrivate();
            } else {

                KeyStore ks = KeyStore.getInstance(KEY_STORE_PROVIDER);
                ks.load(null);

                ks.aliases();


                KeyStore.PrivateKeyEntry privatekey = (KeyStore.PrivateKeyEntry) ks.getEntry(uuid + "priv", null);


                if (privatekey != null) {
                    return privatekey.getPrivateKey();
                } else {
                    return null;
                }



            }

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

        return null;
    }

    /**
     * Version 2 parses V2PUBPEM. For other versions the branch depends on which files exist. With
     * only the internal PEMPUB, the key is copied out. With none of the three files, the result is
     * null. With PAIR present, PAIR wins over any PEMPUB. Otherwise the external PEMPUB is used.
     * These cases cover every combination, so the final return is reached only after a caught
     * exception. Despite the name, both PEMPUB files hold a serialized modulus followed by a
     * serialized exponent, not PEM text.
     */
    public PublicKey readPublicKey(int version) {
        File internalPubFile = new File(this.getReactApplicationContext().getFilesDir(), "PEMPUB");

        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        File pubfile = new File(documents, "/.chatz/PEMPUB");

        File pairfile = new File(documents, "/.chatz/PAIR");
        
        File v2PubKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PUBPEM");

        try {
            LOGGER.log(Level.INFO, pubfile.toString() + " READ", pubfile);
            
            if (version == 2) {
				PEMParser pemParser = new PEMParser(new FileReader(v2PubKeyFile));
				Object object = pemParser.readObject();
				pemParser.close();
				// V2PUBPEM must hold a "PUBLIC KEY" block, which PEMParser returns as
				// SubjectPublicKeyInfo, as generateKeyPair writes it.
				SubjectPublicKeyInfo publicKeyInfo = (SubjectPublicKeyInfo) object;
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
				PublicKey publicKey = converter.getPublicKey(publicKeyInfo);
				//end PEM reading
				return publicKey;
            } else if (!pubfile.exists() && internalPubFile.exists() && !pairfile.exists()) {
                // Copies the key from app-internal storage to the external PEMPUB, so later calls
                // take the external-file branch. Both values are read before writing, in the same
                // modulus-then-exponent order.
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(internalPubFile)));
                ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(pubfile)));

                BigInteger mod = (BigInteger) is.readObject();
                BigInteger exp = (BigInteger) is.readObject();
                RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = factory.generatePublic(spec);

                is.close();

                os.writeObject(mod);
                os.writeObject(exp);

                LOGGER.log(Level.INFO, convertPubKeytoString(publicKey), publicKey);
                os.close();
                return publicKey;
            } else if (!pubfile.exists() && !internalPubFile.exists() && !pairfile.exists()) {
                return null;
            } else if (pairfile.exists()) {
                // Besides returning the public half, this branch stores the whole deserialized
                // pair in the field.
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(pairfile)));

                pair = (KeyPair) is.readObject();

                PublicKey publicKey = pair.getPublic();
                is.close();
                return publicKey;
            } else if (pubfile.exists()) {
                ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(pubfile)));

                BigInteger mod = (BigInteger) is.readObject();
                BigInteger exp = (BigInteger) is.readObject();
                RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = factory.generatePublic(spec);
                is.close();
                LOGGER.log(Level.INFO, convertPubKeytoString(publicKey), publicKey);
                return publicKey;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

        return null;

    }

    /**
     * Writes modulus and then exponent, the order readPublicKey reads them in, and creates .chatz
     * first when the file and folder are missing.
     */
    private void storePublicKey(BigInteger mod, BigInteger exp) {
        File chatz = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz");

        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

        File pubfile = new File(documents, "/.chatz/PEMPUB");
        LOGGER.log(Level.INFO, pubfile.toString() + " WRITE", pubfile);

        try {
            if (!pubfile.exists()) {

                if (!chatz.exists()) {

                    chatz.mkdirs();
                }
                LOGGER.log(Level.INFO, "File not foundstorepub");
            }
            ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(pubfile)));

            os.writeObject(mod);
            os.writeObject(exp);

            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

   /**
    * Loads both halves for the active version and reports 0 when both are found. Otherwise
    * generateKeyPair reuses or creates the version 2 files, reporting 1 on failure and (null,
    * true) on success. On a fresh install with the default version 2, V2PRIVPEM is missing, so the
    * load returns null and new files are written. The next call then loads them and reports 0.
    */
   @ReactMethod
    public void setupKeyPair(Callback callback) {
        priv = getPrivateKeyFromStore(getActiveKeysVersion());
        pub = readPublicKey(getActiveKeysVersion());
        if (priv != null && pub != null) {
            pair = new KeyPair(pub, priv);
            callback.invoke(0);
            return;
        }


        KeyPair pair = generateKeyPair();
        if (pair == null) {
            callback.invoke(1);
            return;
        }
        priv = pair.getPrivate();
        pub = pair.getPublic();
        callback.invoke(null, true);
    }

    /**
     * Deletes every file this class writes, clears the seed preference, removes the keystore entry
     * and then builds a new identifier. The keystore removal must come before generateUUID,
     * because the alias is built from the old uuid. The priv and pub fields keep their values
     * until setupKeyPair runs again.
     */
    @ReactMethod
    public void reset(Callback callback) {
        File internalPubFile = new File(this.getReactApplicationContext().getFilesDir(), "PEMPUB");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pubfile = new File(documents, "/.chatz/PEMPUB");

        File pairfile = new File(documents, "/.chatz/PAIR");

        File v2PubkeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PUBPEM");
        File v2PrivkeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PRIVPEM");

        File uuidFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/UUID");
        File activeKeysVersionFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/ACTIVE_KEY_VERSION");
        
        File seed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/SEED");


        if (internalPubFile.exists()) {
            internalPubFile.delete();
        }


        if (pubfile.exists()) {
            pubfile.delete();
        }


        if (pairfile.exists()) {
            pairfile.delete();

        }
        
        if(v2PubkeyFile.exists()){
        	v2PubkeyFile.delete();
        }
        if(v2PrivkeyFile.exists()){
        	v2PrivkeyFile.delete();
        }
        if(uuidFile.exists()){
        	uuidFile.delete();
        }
        if(activeKeysVersionFile.exists()){
        	activeKeysVersionFile.delete();
        }
        if(seed.exists()){
            seed.delete();
        }

        // commit finishes synchronously, so the getSeed call reached from generateUUID below finds
        // no stored seed and creates a new one.
        context.getSharedPreferences("seed", Context.MODE_PRIVATE).edit().clear().commit();

        try {
            KeyStore ks = KeyStore.getInstance(KEY_STORE_PROVIDER);
            ks.load(null);

            ks.aliases();

            KeyStore.PrivateKeyEntry privatekey = (KeyStore.PrivateKeyEntry) ks.getEntry(uuid + "priv", null);

            if (privatekey != null) {
                ks.deleteEntry(uuid + "priv"); // delete old key 
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        }
        generateUUID();
        callback.invoke(0);
    }

    /**
     * Reports 1 when no public key is loaded, otherwise 0 and the key as PEM text.
     */
    @ReactMethod
    public void getPublicKey(Callback callback) {
        if (pub == null) {
            callback.invoke(1);
        } else {
            callback.invoke(0, convertPubKeytoString(pub));
        }
    }
    
    /**
     * Non-React variant for Java callers that returns null instead of an error code.
     */
    public String getPublicKey() {
        if(pub == null) return null;
        return convertPubKeytoString(pub);
    }

    /**
     * Ignores both arguments and always reports 0.
     */
    @ReactMethod
    public void importKey(Boolean isForEncryption, Callback callback) {


        callback.invoke(0);
    }

    /**
     * Reports 1 when signing or the self-check fails, otherwise 0 and the Base64 signature.
     */
    @ReactMethod
    public void signMessageWithBase64(String message, Callback callback) {


        String result = signMessageWithBase64(message);

        if (result == null) {
            callback.invoke(1);
        } else {
            callback.invoke(0, result);
        }
    }
    
    /**
     * Signs the message bytes, taken in the platform default charset (UTF-8 on Android), with
     * SHA-256/RSA using priv, then verifies the result with pub. A false result from verify
     * returns null, so a priv that does not match pub never yields a signature. NO_WRAP output is
     * one line; a 256-byte signature becomes 344 characters.
     */
    public String signMessageWithBase64(String message) {
        byte[] res = null;
        try {
            Signature signature = Signature.getInstance("SHA256WithRSA");

            signature.initSign(priv);

            signature.update(message.getBytes());

            res = signature.sign();



            // initVerify resets the Signature object, so the message has to be fed in again before
            // verify.
            signature.initVerify(pub);

            signature.update(message.getBytes());

            if (!signature.verify(res)) {
                return null;
            }
            return Base64.encodeToString(res, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the file with the contents in the default charset. An IOException is printed and
     * rethrown so generateKeyPair can report failure; an error while closing is only printed.
     */
    private void writeToFile(File file, String contents) throws IOException {
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                fos.write(contents.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        finally {
            if(fos != null){
                try{
                    fos.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sizes the buffer from file.length() and fills it with a single read call. On IOException the
     * zero-filled buffer is still decoded and returned.
     */
    private String readFromFile(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream fis = new FileInputStream(file);
            try {
                fis.read(bytes);
            }
            finally {
                fis.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }
    /**
     * When V2PUBPEM is missing, generateKeyPair supplies the key, and the promise is rejected with
     * KEYGEN_FAILED if it returns null. Otherwise the stored file is parsed and encoded again as
     * PEM.
     */
    @ReactMethod
    public void getV2PublicKey(Promise promise){
    	File v2PubKey = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PUBPEM");
    	if(!v2PubKey.exists()){
    		KeyPair pair = generateKeyPair();
                if(pair == null){
                    promise.reject("KEYGEN_FAILED", "Could not generate v2 keys");
                    return;
                }
    		promise.resolve(convertPubKeytoString(pair.getPublic()));
    		return;
    	}
    	promise.resolve(convertPubKeytoString(readPublicKey(2)));
    }

    /**
     * Same load-or-generate steps as setupKeyPair, but run on an AsyncTask worker thread, so the
     * callback is invoked from that thread. It writes the same priv and pub fields.
     */
    private class KeyGeneratorTask extends AsyncTask<Void, Void, Void> {

        Callback success;

        public KeyGeneratorTask(Callback success) {
            this.success = success;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            priv = getPrivateKeyFromStore(getActiveKeysVersion());
            pub = readPublicKey(getActiveKeysVersion());
            if (priv != null && pub != null) {
                pair = new KeyPair(pub, priv);
                success.invoke(0);
                return null;
            }

            KeyPair pair = generateKeyPair();
            if (pair == null) {
                success.invoke(1);
                return null;
            }
            priv = pair.getPrivate();
            pub = pair.getPublic();
            success.invoke(null, true);
            return null;
        }
    }

    /**
     * When V2PRIVPEM exists, it returns a pair loaded from the version 2 files without generating
     * anything. Otherwise it creates a 2048-bit RSA pair and writes both PEM files. Both branches
     * also set the priv and pub fields. It returns null only on NoSuchAlgorithmException or
     * IOException.
     */
    private KeyPair generateKeyPair() {
        try {
                	    File v2PubKey = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PUBPEM");
                        File v2PrivKey = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "/.chatz/V2PRIVPEM");
                        
                        if(v2PrivKey.exists()){
                        	priv = getPrivateKeyFromStore(2);
                            pub = readPublicKey(2);
                        	return new KeyPair(pub, priv);
                        }
        	
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(KEY_SIZE, new SecureRandom());

            KeyPair pair = null;

            while (pair == null) {
                pair = kpg.generateKeyPair();
            }
            
           
            
            pub = pair.getPublic();
            priv = pair.getPrivate();


            LOGGER.log(Level.INFO, "Generated keypair");
            LOGGER.log(Level.INFO, convertPubKeytoString(pub), pub);
            LOGGER.log(Level.INFO, pair.toString(), pair);

            // The public file is written first. If the private write fails, the method returns
            // null while the public file may remain. Because the reuse check above looks only at
            // V2PRIVPEM, a later call generates again and overwrites both files.
            writeToFile(v2PubKey, convertPubKeytoString(pub));
            writeToFile(v2PrivKey, convertPrivateKeytoString(priv));
            return pair;
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
   
    /**
     * Starts a conversation entry: any earlier MessageEncrypter for this number is dropped, and a
     * new one built with this module receives the callback.
     */
    @ReactMethod
    public void bob1(Integer convo, Callback success) {

        if (convos.containsKey(convo)) {
            convos.remove(convo);
        }

        MessageEncrypter me = new MessageEncrypter(this);
        convos.put(convo, me);


        me.bob1(success);


    }

    /**
     * Like bob1, it always starts from a fresh MessageEncrypter and then passes the response map
     * to it.
     */
    @ReactMethod
    public void alice1(Integer convo, ReadableMap resp, Callback success) {

        if (convos.containsKey(convo)) {
            convos.remove(convo);
        }

        MessageEncrypter me = new MessageEncrypter(this);
        convos.put(convo, me);

        me.alice1(resp, success);


    }

    /**
     * Needs an entry created earlier by bob1 or alice1; without one it reports 1 and nothing is
     * forwarded.
     */
    @ReactMethod
    public void bob2(Integer convo, ReadableMap resp, Callback success) {

        if (!convos.containsKey(convo)) {
            success.invoke(1);
            return;
        }

        convos.get(convo).bob2(resp, success);

        return;
    }

    /**
     * Same existence check as bob2 before the response goes to the stored MessageEncrypter.
     */
    @ReactMethod
    public void alice2(Integer convo, ReadableMap resp, Callback success) {

        if (!convos.containsKey(convo)) {
            success.invoke(1);
            return;
        }

        convos.get(convo).alice2(resp, success);

    }

    /**
     * Reports 1 for an unknown conversation, otherwise hands the response to that conversation's
     * MessageEncrypter.
     */
    @ReactMethod
    public void bob3(Integer convo, ReadableMap resp, Callback success) {

        if (!convos.containsKey(convo)) {
            success.invoke(1);
            return;
        }

        convos.get(convo).bob3(resp, success);
    }

    /**
     * The message text goes to the conversation's existing MessageEncrypter; an unknown number
     * reports 1.
     */
    @ReactMethod
    public void encryptMessage(Integer convo, String message, Callback success) {

        if (!convos.containsKey(convo)) {
            success.invoke(1);
            return;
        }

        convos.get(convo).encryptMessage(message, success);
    }

    /**
     * Passes the incoming map to the stored MessageEncrypter, or reports 1 when the conversation
     * has no entry.
     */
    @ReactMethod
    public void decryptMessage(Integer convo, ReadableMap resp, Callback success) {

        if (!convos.containsKey(convo)) {
            success.invoke(1);
            return;
        }

        convos.get(convo).decryptMessage(resp, success);
    }


    /**
     * JavaScript reaches this module as NativeModules.Crypto.
     */
    @Override
    public String getName() {
        return "Crypto";
    }
}
