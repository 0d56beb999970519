// Stand-in for the weibo4android SDK: the OAuth request token that Weibo.getOAuthRequestToken
// hands out and Weibo.getOAuthAccessToken exchanges.
package weibo4android.http;

public class RequestToken {

	private final String token;
	private final String tokenSecret;

	public RequestToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
