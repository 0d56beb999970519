/*
 * Shows one article as a readability page in a WebView, reusing the holder for different articles.
 * setView clears per-article state, sets up the WebView and its two clients, then calls loadData.
 * loadData starts LoadReadabilityTask, which fills the shared html field from a stored note, the
 * local readability database, the server, or a page built from the feed description. onPostExecute
 * loads that html and sets loaded. When progress then reaches 100, DownloadImageAsyncTask fetches
 * the image URLs that overWriteHTML put in missingURLs. cancelPotentialAsycTask stops the tasks
 * when the holder is recycled.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.ArticleImageViewFlow;
import com.velrivik.android.activity.ChannelReadabilityNew;
import com.velrivik.android.component.viewflow.ReadabilityWebView;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDatabaseHelper;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.WebContent;
import com.velrivik.android.data.util.MiniWebFont;
import com.velrivik.android.data.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadabilityPageViewHolder {
	private static final String LOG_TAG = "read_new";
	public ReadabilityWebView webview;
	public ProgressBar loadingProgressBar;
	public int position;
	public Article mData;
	Context mContext;
	/**
	 * Decoded image URLs of the current article, in page order. An index into this list is passed
	 * to the image viewer as "position", and searchImageList matches tapped links against it.
	 */
	ArrayList<String> articleImages;
	/**
	 * Image URLs with no offline copy, filled by overWriteHTML and handed to
	 * DownloadImageAsyncTask after the page has loaded.
	 */
	private ArrayList<String> missingURLs;
	/**
	 * Written by the background task and read on the UI thread in onPostExecute, so it holds only
	 * the latest article's page.
	 */
	public String html = "";
	LoadReadabilityTask loadTask = null;
	DownloadImageAsyncTask downloadImageTask = null;
	/**
	 * Stays false during the blank load in setView, so a progress of 100 from that load does not
	 * start an image download.
	 */
	boolean loaded = false;
	boolean ENABLE_LOG = false;

	public ReadabilityPageViewHolder(Context context) {
		mContext = context;
	}

	/**
	 * webview and loadingProgressBar must already be assigned. The lists are recreated so images
	 * and missing URLs from the previous article do not carry over.
	 */
	public void setView(Article item, int pos, boolean visible) {
		mData = item;
		position = pos;
		loaded = false;
		html = "";
		articleImages = new ArrayList<String>();
		missingURLs = new ArrayList<String>();
		long start = System.currentTimeMillis();
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "setView Start:" + mData.getLink());


		// Clears the old article at once, so a reused view does not show stale content while the
		// load task runs.
		webview.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",
				null);

		webview.setBackgroundColor(Color.parseColor("#f6f6f6"));
		webview.getSettings().setJavaScriptEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);

		// In offline mode the WebView may load no network resources, only assets and local image
		// paths.
		if (MiniWebApplication.isOfflineMode())
			webview.getSettings().setBlockNetworkLoads(true);
		else
			webview.getSettings().setBlockNetworkLoads(false);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
		// The stored value is a size index, with 0 when unset, that MiniWebFont.getTextSize turns
		// into a pixel font size.
		int size = sp.getInt("font_size", 0);

		webview.getSettings().setDefaultFontSize(MiniWebFont.getTextSize(size));

		WebViewClient client = new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				String html = constructWebPageFromDescription(
						null,
						mContext.getResources().getString(
								R.string.readability_render_error), null, false);
				webview.loadDataWithBaseURL("about:blank", html, "text/html",
						"utf-8", null);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webview.invalidate();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:") || url.startsWith("miniweb://")) {
					return false;
				}
				// A link that matches an article image opens the image viewer with the whole list
				// and that index. Any other link goes to the home activity's out-of-domain check.
				// Returning true keeps the WebView from navigating.
				int imgPos = searchImageList(url);
				if (imgPos != -1) {
					Intent intent = new Intent();
					intent.putExtra("imageList", articleImages.toArray(new String[articleImages.size()]));
					intent.putExtra("position", imgPos);
					intent.setClass(mContext, ArticleImageViewFlow.class);
					ChannelReadabilityNew.home.startActivity(intent);
				} else
					ChannelReadabilityNew.home.checkOpenURLOutOfDomain(url,
							null);
				return true;
			}

			/*Logs resources loaded from outside the readability service*/
			public void onLoadResource(WebView view, String url) {
				// Only logs when logging is on; nothing is blocked here.
				if (!(url.contains("http://readability.newsreader.example/r/index.php")
						|| url.contains("http://image.newsreader.example/image/getThumbnail.php") 
						|| url.startsWith("data:text/html;")
						|| url.startsWith("file://"))) {
					if(ENABLE_LOG)
						Log.e("readability", "load resource our of domain " + url + "from " + mData.getTitle());
				}
			}

		};
		webview.setWebViewClient(client);

		webview.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100 && loaded) {
					loadingProgressBar.setVisibility(View.GONE);
					downloadImageTask = new DownloadImageAsyncTask();
					downloadImageTask.execute(missingURLs);

				}
				if (ENABLE_LOG)
					Log.e(LOG_TAG,
							" (" + position + ") progress changed:"
									+ System.currentTimeMillis());
			}
		});

		loadData(visible);

		if (ENABLE_LOG)
			Log.e(LOG_TAG, "setView end:" + mData.getLink() + "duration: "
					+ (System.currentTimeMillis() - start));

	}

	/**
	 * The task gets 1 when the page is visible and 0 when it is not, and in the second case it
	 * sleeps 50 ms before loading.
	 */
	public void loadData(boolean visible) {
		if (!visible) {
			loadTask = new LoadReadabilityTask();
			loadTask.execute(0);
		} else {
			loadTask = new LoadReadabilityTask();
			loadTask.execute(1);
		}
	}

	private class LoadReadabilityTask extends
			AsyncTask<Integer, Object, WebContent> {
		@Override
		protected void onPreExecute() {
			loadingProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Runs on the UI thread and shows whatever html the background step produced. Only a
		 * successful server fetch returns non-null content, so only that content is stored for
		 * offline use.
		 */
		protected void onPostExecute(WebContent result) {

			webview.loadDataWithBaseURL("about:blank", html, "text/html",
					"utf-8", null);
			webview.invalidate();

			loaded = true;
			if (result != null && result.isSuccess()) {
				new SaveArticleToDBAsyncTask().execute(result);
			}
		}

		@Override
		protected WebContent doInBackground(Integer... params) {
			WebContent wc = null;
			// only content fetched from the server is returned, to be saved locally
			WebContent content = null;

			int active = params[0];
			if (active == 0)
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			// A stored note is read from MyDB. If none is found, html stays the empty string set
			// in setView.
			if (mData.getCramID() != null) {
				wc = MiniWebApplication.MyDBHelper.getNoteContentById(
						MiniWebApplication.MyDB, mData.getCramID());
				if (wc != null) {
					// Images are stored as one comma-separated, URL-encoded string, where "" or
					// "null" means none. For example, "a%2Fb.jpg,c.jpg" adds "a/b.jpg" and
					// "c.jpg".
					if (!wc.getImages().equals("")
							&& !wc.getImages().equals("null")) {
						String[] images = wc.getImages().split(",");
						for (int i = 0; i < images.length; i++) {
							articleImages.add(Uri.decode(images[i]));
						}
					}
					// The images must be collected first, because overWriteHTML rewrites the image
					// URLs it finds in articleImages.
					html = overWriteHTML(wc.getHTML());
				}
			} else {
				String url = mData.getLink();

				try {
					if (!url.equals("") && !url.equals("null"))// non null link
					{

						long start = System.currentTimeMillis();
						// The local cache is tried first. The server is asked only when the device
						// is online and offline mode is off; otherwise the never-downloaded
						// message is shown.
						wc = getWebContentFromLocal(url);
						if (ENABLE_LOG)
							Log.e(LOG_TAG,
									"gotPageFromLocalDB duration:"
											+ (System.currentTimeMillis() - start));
						if (wc != null && wc.isSuccess()) {

							if (!wc.getImages().equals("")
									&& !wc.getImages().equals("null")) {
								String[] images = wc.getImages().split(",");
								for (int i = 0; i < images.length; i++) {
									articleImages.add(Uri.decode(images[i]));
								}
							}
							html = overWriteHTML(wc.getHTML());
						} else if (MiniWebApplication.isOnline()
								&& !MiniWebApplication.isOfflineMode()) {
							content = getReadabilityFromServer(mData.getLink());
						} else {

							html = constructWebPageFromDescription(
									null,
									mContext.getResources().getString(
											R.string.readability_never_download), null, false);
						}
					} else {
						// An article with no link gets a page built from its title, description
						// and feed image.
						String image = null;
						if (mData.getImage() != null
								&& !mData.getImage().equals("")
								&& !mData.getImage().equals("null")) {
							image = mData.getImage();
						}
						html = constructWebPageFromDescription(
								mData.getTitle(), mData.getDescription(),
								image, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in loading turns into the generic error page, not a crash of
					// the task.
					html = constructWebPageFromDescription(
							null,
							mContext.getResources().getString(
									R.string.readability_error), null, false);
				}
			}
			return content;
		}
	}

	private class SaveArticleToDBAsyncTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Stored in the read database keyed by the page URL, so the next
			// getWebContentFromLocal for this link finds it.
			WebContent article = (WebContent) params[0];
			MiniWebApplication.MyReadDBHelper.addReadabilityPage(
					MiniWebApplication.MyReadDB, article);
			return null;
		}

	}

	private WebContent getWebContentFromLocal(String url) {
		WebContent content = MiniWebApplication.MyReadDBHelper
				.getReadabilityByURL(MiniWebApplication.MyReadDB, url);
		return content;
	}

	/**
	 * Builds a minimal page that uses the bundled stylesheet. The hostname line shows the host of
	 * the article link. If the link is empty, "null" or unparsable, it shows the home channel
	 * title, and a non-breaking space when there is no home. A null title skips the heading.
	 */
	private String constructWebPageFromDescription(String title, String content,
			String image, boolean readabiltyFail) {
		String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\">";

		html += "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><link rel=\"stylesheet\" href=\"file:///android_asset/mobile.css\" media=\"all\" type=\"text/css\"><title>"
				+ title + "</title>";

		html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width = device-width, initial-scale = 1.0, maximum-scale = 1.0, user-scalable = no\"></head>";
		html += "<body id=\"readabilityBody\"><div id=\"readOverlay\"><div id=\"readInner\">";
		String hostname = "&nbsp;";
		if (!mData.getLink().equals("") && !mData.getLink().equals("null"))
			try {
				URL url = new URL(mData.getLink());
				hostname = url.getHost();
			} catch (Exception e) {
				if (ChannelReadabilityNew.home != null)
					hostname = ChannelReadabilityNew.home.channelTitle;
			}
		else if (ChannelReadabilityNew.home != null)
			hostname = ChannelReadabilityNew.home.channelTitle;
		html += "<div id=\"hostname\">" + hostname + "</div>";

		if (title != null)
			html += "<h1>" + title + "</h1>";
		html += "<div id=\"miniweb-content\">";
		if (image != null && image.length() > 0 && !image.equals("null")) {
			// The viewer and the link target get the URL without "&height=-1". The img source uses
			// the offline path when one is stored, or the encoded URL otherwise.
			String fullImage = image.replace("&height=-1", "");
			articleImages.add(fullImage);
			if (!image.equals("") && !image.equals("null")) {
				String localPath = OfflineImageDatabaseHelper
						.getOfflineImagePath(image);
				if (localPath != null) {
					image = localPath;
				} else {
					image = URLUtils.secureEncodeMiniWebUrl(image);
				}
			}
			html += "<a href=\"" + fullImage + "\""
					+ "><img src=\"" + image
					+ "\"></a>";
		}
		html += "<p>" + content + "</p>";
		// Used for fallback pages after a failed readability fetch, so the reader can still reach
		// the source page.
		if (readabiltyFail && !mData.getLink().equals("") && !mData.getLink().equals("null"))
			html += "<div id=\"orginalLink\"> <a href=\"" + mData.getLink()
					+ "\" id=\"linkToOriginal\">"
					+ mContext.getResources().getString(R.string.view_original_page) + "</a></div>";

		html += "</div></div></div></body></html>";
		return html;
	}

	private String overWriteHTML(String html) {
		long start = System.currentTimeMillis();
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "starting overWriteHTML:" + position);

		// Points the server stylesheet at the bundled asset and unescapes "&amp;url=", so that
		// image URLs stored in plain form can be found in the markup.
		String result = html.replace(
				"http://readability.newsreader.example/r/mobile.css",
				"file:///android_asset/mobile.css");
		// Unescapes "&amp;url=" before the image loop, which matches image URLs as plain text.
		result = result.replace("&amp;url=", "&url=");
		if(ENABLE_LOG)
			Log.e(LOG_TAG, "overWriteHTML replace css: (" + position + ") " + (System.currentTimeMillis() - start));
		if (articleImages != null) {
			for (int j = 0; j < articleImages.size(); j++) {
				String url = articleImages.get(j);
				// Every occurrence of each image URL is replaced by its offline path. If there is
				// none, the URL is queued for download and swapped for its encoded form when that
				// differs.
				if (!url.equals("") && !url.equals("null")) {
					String imagePath = OfflineImageDatabaseHelper
							.getOfflineImagePath(url);
					if (imagePath != null) {
						result = result.replace(url, imagePath);

					} else {
						missingURLs.add(url);
						String surl = URLUtils.secureEncodeMiniWebUrl(url);

						if (!surl.equals(url))
							result = result.replace(url, surl);

					}
				}
			}
		}
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "overWriteHTML replace image: (" + position + ") " + (System.currentTimeMillis() - start));
		// Replaces the English label from the server with the localized one.
		result = result.replace("View Original Page",
				mContext.getResources().getString(R.string.view_original_page));
		// Line breaks become spaces because the patterns below use "." without DOTALL, which does
		// not cross a line break, so tags spanning lines would not match.
		result = result.replaceAll("(\\r|\\n)", " ");
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "overWriteHTML replace rn: (" + position + ") " + (System.currentTimeMillis() - start));
		// search for iframe
		String regEx_iframe = "<iframe[^>]*>(.*?)</iframe>";
		Pattern p_iframe = Pattern.compile(regEx_iframe,
				Pattern.CASE_INSENSITIVE);
		Matcher m_iframe = p_iframe.matcher(result);

		while (m_iframe.find()) {
			// String.replace removes every identical copy of the matched text, not only this
			// match.
			result = result.replace(m_iframe.group(), "");
		}

		// search for object
		String regEx_obj = "<object[^>]*>(.*?)</object>";
		Pattern p_obj = Pattern.compile(regEx_obj, Pattern.CASE_INSENSITIVE);
		Matcher m_obj = p_obj.matcher(result);

		while (m_obj.find()) {
			result = result.replace(m_obj.group(),
					"<div id=\"wnVideo\"> <a href=\"" + mData.getLink()
							+ "\" id=\"wnLinkToVideo\">"
							+ mContext.getResources().getString(R.string.readability_embed) + "</a></div>");
		}

		if (ENABLE_LOG)
			Log.e(LOG_TAG, "overWriteHTML replace obj: (" + position + ") " + (System.currentTimeMillis() - start));
		// search for embed
		String regEx_embed = "<embed[^>]*>(.*?)</embed>";
		Pattern p_embed = Pattern.compile(regEx_embed, Pattern.CASE_INSENSITIVE);
		Matcher m_embed = p_embed.matcher(result);

		while (m_embed.find()) {
			result = result.replace(m_embed.group(),	"<div id=\"wnVideo\"> <a href=\"" + mData.getLink()
							+ "\" id=\"wnLinkToVideo\">"
							+ mContext.getResources().getString(R.string.readability_embed) + "</a></div>");
		}
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "overWriteHTML replace embed: (" + position + ") " + (System.currentTimeMillis() - start));
		if (ENABLE_LOG)
			Log.e(LOG_TAG, "starting overWriteHTML: (" + position + ")  duration: " + (System.currentTimeMillis() - start));
		
		// Only logs; the empty result is still returned and shown.
		if(result==null || result.trim().equals(""))
			Log.e(LOG_TAG, "empty html");
		return result;
	}

	private class DownloadImageAsyncTask extends
			AsyncTask<ArrayList<String>, Object, Object> {
		private boolean running = true;

		protected void onCancelled() {
			running = false;
		}

		/**
		 * Each downloaded bitmap is stored in the offline image store under its URL, so a later
		 * overWriteHTML of the same image finds a local path.
		 */
		@Override
		protected Object doInBackground(ArrayList<String>... params) {
			ArrayList<String> imgUrls = params[0];
			Bitmap bm;

			// A cancel is seen through isCancelled at once (onCancelled only runs after this
			// returns), so the loop stops before the next image. A bitmap is recycled once stored.
			for (int i = 0; i < imgUrls.size() && !isCancelled(); i++) {
				String img = imgUrls.get(i);
				bm = CommManager.getInstance().downloadBitmap(img);
				if (bm != null) {

					OfflineImageDatabaseHelper offlineImageDBHelper = new OfflineImageDatabaseHelper();

					offlineImageDBHelper.addWebImage(img, bm);

					if (!bm.isRecycled())
						bm.recycle();
				}
			}

			return null;
		}
	}

	/**
	 * Only tasks in the RUNNING state are cancelled. Passing true interrupts the worker thread,
	 * for example during the 50 ms sleep in the load task.
	 */
	public void cancelPotentialAsycTask() {

		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
		if (downloadImageTask != null
				&& downloadImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			downloadImageTask.cancel(true);
		}

	}

	/**
	 * Called from the load task's background thread, and sets html as a side effect. It returns
	 * the parsed content even when that content reports failure, and onPostExecute checks success
	 * before saving. The result is null when the request fails or throws.
	 */
	public WebContent getReadabilityFromServer(String url) {
		WebContent readabilityContent = null;
		try {

			ResponseData rd = CommManager.getInstance()
					.retrieveReadabilityPage(url);

			if (rd.isSuccess() == true) {
				readabilityContent = (WebContent) rd.getResponse();
				if (readabilityContent.isSuccess() == true) {
					if (!readabilityContent.getImages().equals("")
							&& !readabilityContent.getImages().equals("null")) {
						String[] images = readabilityContent.getImages().split(
								",");
						for (int i = 0; i < images.length; i++) {
							articleImages.add(Uri.decode(images[i]));
						}
					}
					html = overWriteHTML(readabilityContent.getHTML());
				} else {
					String image = null;
					if (mData.getImage() != null
							&& !mData.getImage().equals("")
							&& !mData.getImage().equals("null")) {
						image = mData.getImage();
					}
					html = constructWebPageFromDescription(mData.getTitle(),
							mData.getDescription(), image, true);
				}
			} else {
				// When the request itself fails, the page is built from the feed description and
				// carries a link to the original.
				html = constructWebPageFromDescription(mData.getTitle(),
						mData.getDescription(), mData.getImage(), true);
			}
		} catch (Exception e) {
			html = constructWebPageFromDescription(
					null,
					mContext.getResources().getString(
							R.string.readability_error), null, false);
		}
		return readabilityContent;
	}

	// Return value: -1: url not found in the list; else: position of the image
	// in articleImages
	private int searchImageList(String url) {
		int res = -1;
		for (int i = 0; articleImages != null && i < articleImages.size(); i++)
			// url is in encoded mode
			if (articleImages.get(i).contains(Uri.encode(url))
					// url is not encoded
					|| articleImages.get(i).contains(url))// matched by containment,
															// not equality
			{
				res = i;
				break;
			}
		return res;
	}
}
