// Stand-in for the Android device's AndroidKeyStore, which Robolectric lacks: a key store of that name
// that hands out the JDK's own PKCS12 key store, empty and in memory.
package device;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class AndroidKeyStoreProvider extends Provider {
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return Security.getProvider("SUN").getService("KeyStore", "PKCS12").newInstance(parameter);
            }
        });
    }
}
