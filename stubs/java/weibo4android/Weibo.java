// Stand-in for the weibo4android SDK: a plain sign-in and posting service without network. A
// request token is exchanged at once for an access token of one fixed stand-in user, and every
// status posted with an access token is kept in memory.
package weibo4android;

import java.util.ArrayList;
import java.util.List;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class Weibo {

	private static final String SCREEN_NAME = "standin_user";

	/** Every status posted, in order. */
	private static final List<String> sStatuses = new ArrayList<String>();

	private String consumerKey;
	private String consumerSecret;
	private AccessToken accessToken;

	public Weibo() {
	}

	public void setOAuthConsumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public RequestToken getOAuthRequestToken() throws WeiboException {
		if (consumerKey == null || consumerSecret == null) {
			throw new WeiboException("consumer key/secret not set");
		}
		long now = System.currentTimeMillis();
		return new RequestToken("standin-request-" + now, "standin-request-secret-" + now);
	}

	/**
	 * Grants the stand-in user's access token for the request token, and signs this instance in
	 * with it.
	 */
	public AccessToken getOAuthAccessToken(RequestToken requestToken) throws WeiboException {
		if (requestToken == null) {
			throw new WeiboException("no request token");
		}
		accessToken = new AccessToken(requestToken.getToken().replace("request", "access"),
				requestToken.getTokenSecret().replace("request", "access"), SCREEN_NAME);
		return accessToken;
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Keeps the status; refused without an access token.
	 */
	public void updateStatus(String status) throws WeiboException {
		// This returns nothing, unlike the SDK's updateStatus, which answers the posted Status.
		if (accessToken == null) {
			throw new WeiboException("not authorized");
		}
		synchronized (sStatuses) {
			sStatuses.add(status);
		}
	}
}
