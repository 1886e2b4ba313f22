/*
 * Builds an SSL context whose single trust manager checks a server's leaf certificate against the
 * certificates in a keystore by comparing signature bytes. The constructor hands the keystore to
 * the base class, then initialises the inherited sslContext with the anonymous manager, which
 * reads the inherited keyStore field on each handshake. Client certificates are not checked, and
 * only the RSA auth type passes.
 */
package unnamed;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Trusts server certificates matching the bundled KeyStore
 */
public class KeyStoreTrustManager extends KeyStoreTrustBase {
	private static final String TAG = KeyStoreTrustManager.class.getSimpleName();

	public KeyStoreTrustManager(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(keyStore);

		final X509TrustManager trustManager = new X509TrustManager() {

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(final X509Certificate[] chain, final String authType)
					throws CertificateException {
				// クライアント証明書の検証は行わない
			}

			@Override
			public void checkServerTrusted(final X509Certificate[] chain, final String authType)
					throws CertificateException {
				// ローカル端末にパッケージ構成時点でインストールされている鍵を突合させる
				if (chain == null) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is null");
				}

				if (!(chain.length > 0)) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate chain is empty");
				}

				// The auth type must be RSA in any letter case; null or any other value raises
				// CertificateException.
				if (!(authType != null && authType.equalsIgnoreCase("RSA"))) {
					throw new CertificateException("checkServerTrusted: AuthType is not RSA");
				}

				// Only the leaf certificate is checked; the rest of the chain is not looked at.
				verifyCertificate(chain[0], keyStore);

			}
		};

		sslContext.init(null,
				new TrustManager[] { trustManager }, null);
	}

	/**
	 * Verifies if the certificate matches one in the bundled keystore.
	 */
	/* package */static void verifyCertificate(final X509Certificate cert, final KeyStore keyStore)
			throws CertificateException {
		try {
			// my certs
			final Enumeration<String> aliases = keyStore.aliases();

			while (aliases.hasMoreElements()) {
				// A null entry or a non-X509 certificate throws inside the try and leaves as
				// CertificateException, as does the exception raised just below.
				final byte[] self = ((X509Certificate) keyStore.getCertificate(aliases.nextElement())).getSignature();
				final byte[] their = cert.getSignature();

				// Signatures are compared as raw bytes; in a release build the first alias whose
				// bytes differ ends the check with an exception.
				if (!Arrays.equals(self, their)) {
					// Debug builds go on to the next alias.
					if (!SakashoSystem.isDebugBuild()) {
						throw new CertificateException("No peer certificate");
					}
				}
			}
		} catch (final Exception exc) {
			throw new CertificateException("Exception occured", exc);
		}
	}
}
