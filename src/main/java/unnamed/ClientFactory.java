package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Makes the HTTP client of the SDK, trusting the bundled keystore.
 */
public abstract class ClientFactory {
	private static ClientFactory instance;

	/**
	 * The password of the bundled keystore.
	 */
	protected final char[] keyStorePassword = "sakasho".toCharArray();

	public static synchronized ClientFactory getInstance() {
		if (instance == null) {
			instance = new ApiClientFactory();
		}
		return instance;
	}

	public abstract SessionHttpClientApi create(Context context, byte[] trustedKeyStore)
			throws GeneralSecurityException, IOException;
}
