/*
 * Fills ImageViews with bitmaps loaded off the UI thread, and keeps decoded bitmaps in a shared
 * LRU cache bounded in bytes. download first settles the view's pending load by keeping,
 * cancelling or clearing it. It then either serves a cache hit directly or starts a
 * BitmapLoaderTask on the thread pool. The task reads through loadBitmap, which prefers the
 * OfflineImageDatabaseHelper file store over CommManager. pendingLoads ties each view to its one
 * live task, and onPostExecute checks that tie before it touches the view.
 */
package com.velrivik.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.velrivik.android.MiniWebApplication;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Loads list images into ImageViews in the background. A bitmap comes from the memory cache, else
 * from the offline image store, else from the network (never in offline mode). Each ImageView
 * shows only the image of the URL it was last given, so a recycled row never gets a stale image.
 * Must be called on the UI thread.
 */
public class OfflineImageDownloader {

	private static OfflineImageDownloader instance;

	/**
	 * Keyed by URL and shared by all tasks, which put into it from worker threads;
	 * android.util.LruCache synchronizes its own access.
	 */
	private final LruCache<String, Bitmap> memoryCache;

	/**
	 * The load each ImageView waits for. Only touched on the UI thread.
	 */
	private final WeakHashMap<ImageView, BitmapLoaderTask> pendingLoads = new WeakHashMap<ImageView, BitmapLoaderTask>();

	private OfflineImageDownloader() {
		// An eighth of the heap, counted in bytes.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Created lazily on first use, and later calls return the same instance.
	 */
	public static synchronized OfflineImageDownloader getInstance() {
		if (instance == null) {
			instance = new OfflineImageDownloader();
		}
		return instance;
	}

	/**
	 * Shows the image of url in imageView once it is loaded; until then the view is empty. An
	 * empty url or the text "null" only clears the view.
	 */
	public void download(String url, ImageView imageView) {
		BitmapLoaderTask pending = pendingLoads.get(imageView);
		if (url == null || url.equals("") || url.equals("null")) {
			if (pending != null) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result
				// never reaches the view. Passing false lets a load already underway finish rather
				// than interrupting it.
				pending.cancel(false);
				pendingLoads.remove(imageView);
			}
			imageView.setImageDrawable(null);
			return;
		}

		if (pending != null) {
			// The same image is already on its way to this view.
			if (pending.url.equals(url))
				return;
			pending.cancel(false);
			pendingLoads.remove(imageView);
		}

		// The cache is checked only after any older load is cancelled, so a late task cannot
		// replace the cached image shown here.
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		// Clearing first keeps a recycled view from showing its previous row's image while this
		// load runs.
		imageView.setImageDrawable(null);
		BitmapLoaderTask task = new BitmapLoaderTask(url, imageView);
		pendingLoads.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Bitmap loadBitmap(String url) {
		String offlinePath = OfflineImageDatabaseHelper.getOfflineImagePath(url);
		if (offlinePath != null) {
			// decodeFile needs a plain path, so the prefix that getOfflineImagePath added is cut
			// off. A null decode, such as one from a damaged file, falls through to the next
			// source.
			Bitmap bm = BitmapFactory.decodeFile(offlinePath
					.substring(OfflineImageDatabaseHelper.FILE_SCHEME.length()));
			if (bm != null)
				return bm;
		}
		// In offline mode, a missing or unreadable file gives null, and the view stays empty.
		if (MiniWebApplication.isOfflineMode())
			return null;
		return CommManager.getInstance().downloadBitmap(url);
	}

	private class BitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {
		final String url;
		private final WeakReference<ImageView> imageViewRef;

		BitmapLoaderTask(String url, ImageView imageView) {
			this.url = url;
			this.imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (isCancelled())
				return null;
			Bitmap bm = loadBitmap(url);
			// A null result is not cached, so a later download of the same URL tries again.
			if (bm != null)
				memoryCache.put(url, bm);
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			ImageView imageView = imageViewRef.get();
			// The view may have been given another URL since this load started.
			if (imageView == null || pendingLoads.get(imageView) != this)
				return;
			// The entry is removed before the image is shown, so the next download call on this
			// view does not treat the finished task as pending. A null bitmap leaves the view
			// empty.
			pendingLoads.remove(imageView);
			if (bm != null)
				imageView.setImageBitmap(bm);
		}
	}

	/**
	 * Makes skip() skip all n bytes unless the stream ends, which BitmapFactory.decodeStream
	 * relies on and a network stream does not always do in one call.
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0L;
			while (skipped < n) {
				long step = in.skip(n - skipped);
				// For example, to skip 100 bytes where the wrapped stream skips 60 and then 0: one
				// byte is read, making 61, and the loop asks for the remaining 39.
				if (step == 0L) {
					// skip may return 0 before the end; reading one byte tells whether the end
					// was reached.
					if (read() < 0)
						break;
					step = 1L;
				}
				skipped += step;
			}
			return skipped;
		}
	}
}
