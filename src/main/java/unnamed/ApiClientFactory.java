/*
 * Loads the given BKS keystore bytes and wraps them in a KeyStoreTrustManager, which is registered
 * as the socket factory for https on port 443. An AsyncHttpClient is built on that scheme
 * registry, and debug builds also register plain http on port 80. The client is wrapped in a
 * SessionHttpClient, kept in a field and returned.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import com.loopj.android.http.AsyncHttpClient;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * バンドルされたキーストアの証明書を信頼する SessionHttpClient を生成します.
 */
public class ApiClientFactory extends ClientFactory {
	private static final String TAG = ApiClientFactory.class.getSimpleName();

	private SessionHttpClientApi client;

	@Override
	public final SessionHttpClientApi create(final Context context, final byte[] trustedKeyStore)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException,
			CertificateException, IOException {
		final ByteArrayInputStream keyStoreStream = new ByteArrayInputStream(trustedKeyStore);
		final KeyStore trusted = KeyStore.getInstance("BKS");

		// The password comes from the inherited base-class field; a wrong password or malformed
		// bytes make load throw IOException, which propagates to the caller.
		trusted.load(keyStoreStream, this.keyStorePassword);

		// これでわかる通り、デバッグ時のあれ以外は証明書がないと接続自体できなくなる
		final KeyStoreTrustManager socketFactory = new KeyStoreTrustManager(trusted);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", socketFactory, 443));

		if (SakashoSystem.isDebugBuild()) {
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
					80));
		}
		// The client can reach only the schemes registered here, so release builds have https
		// alone.
		final AsyncHttpClient wrapper = new AsyncHttpClient(schemeRegistry);
		client = new SessionHttpClient(wrapper);
		return client;
	}
}
