// Stand-in for the weibo4android SDK: the error its calls throw.
package weibo4android;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
