// Stand-in for the platform class android.net.http.AndroidHttpClient, which Android dropped
// (API 23): it hands the requests on to Apache HttpClient 4.5 with the settings the platform
// class used (the given User-Agent, 60 s timeouts, no redirect following). Only the members
// CommManager calls.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	// DefaultHttpClient rather than HttpClientBuilder: the builder's default SSL socket factory
	// does not load next to the org.apache.http.conn.ssl classes that android-all carries.
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	/**
	 * A new client sending userAgent as the User-Agent header. It must be closed after use.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	/**
	 * Hands the request straight to the delegate. The platform class refused requests made on the
	 * main thread with a RuntimeException; this stub makes no such check.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/**
	 * Releases the connections of this client.
	 */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
