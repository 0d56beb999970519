// Stand-in for the weibo4android SDK: an OAuth access token, with the screen name of the user it
// was granted to (null for a token rebuilt from storage).
package weibo4android.http;

public class AccessToken {

	private final String token;
	private final String tokenSecret;
	private final String screenName;

	public AccessToken(String token, String tokenSecret) {
		this(token, tokenSecret, null);
	}

	public AccessToken(String token, String tokenSecret, String screenName) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.screenName = screenName;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getScreenName() {
		return screenName;
	}
}
