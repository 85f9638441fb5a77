// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import javax.crypto.NoSuchPaddingException;

public interface CipherFactory { Object getCipher(String name, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException; }
