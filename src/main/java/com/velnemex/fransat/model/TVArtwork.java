/*
 * Builds image URL templates for channels, lineups, series and artwork ids, and fetches the image
 * at a requested pixel size. imagesUpdates fills the template with the scaled size and answers
 * from a process-wide bitmap cache bounded in bytes when it can. Otherwise it shows the
 * placeholder and starts a download through TVHttpClient, whose decoded result is cached and
 * handed to the same callback. The returned task is the handle that cancelUpdate takes to stop
 * that download.
 */
package com.velnemex.fransat.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.Serializable;

public class TVArtwork implements Serializable
	{
	@SuppressWarnings("unused")
	private static final String TAG = "TVArtwork";
	private static final long serialVersionUID = 1L;

	/**
	 * 8 MiB (8,388,608 bytes) on Honeycomb and later, 0 elsewhere; 0 leaves sBitmapCache null, so
	 * every request downloads.
	 */
	private static final int CACHE_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 8 * 1024 * 1024 : 0;
	private static LruCache<String, Bitmap> sBitmapCache;

	static
		{
		if (CACHE_SIZE > 0)
			createBitmapCache(CACHE_SIZE);
		}

	/**
	 * Drops the old cache reference and asks for a collection before allocating, so the old
	 * bitmaps can be reclaimed first.
	 */
	private static void createBitmapCache(int cacheSize)
		{
			{
			// try to free memory as much as we can...
			sBitmapCache = null;
			System.gc();
			}

		sBitmapCache = new LruCache<String, Bitmap>(cacheSize)
			{
			@Override
			protected int sizeOf(String key, Bitmap value)
				{
				// Entries are weighed in bytes, so the max size is a byte budget; a 100-pixel-high
				// bitmap with 400 row bytes counts 40,000.
				return value.getRowBytes() * value.getHeight();
				}
			}; // end sBitmapCache
		}

	private String template;
	public String caption;

	private TVArtwork(String _template, String _caption)
		{
		template = _template;
		caption = _caption;
		}

	@Override
	public boolean equals(Object o)
		{
		// Equality is by template string alone, and a null template compares unequal to
		// everything.
		if (o instanceof TVArtwork == false)
			return false;
		if (o == null || template == null)
			return false;

		return template.equals(((TVArtwork) o).template);
		}

	public static TVArtwork artwork(TVChannel channel)
		{
		String template = TVHttpClient.API_BASE + "/channels/" + channel.channelId + "/{width}x{height}.png";
		return new TVArtwork(template, channel.name);
		}

	public static TVArtwork artwork(TVChannelLineup lineup)
		{
		String template = TVHttpClient.API_BASE + "/lineups/" + lineup.name + "/{width}x{height}.png";
		return new TVArtwork(template, lineup.name);
		}

	public static TVArtwork artwork(TVSeries series)
		{
		String template = TVHttpClient.API_BASE + "/tvseries/" + series.id + "/{width}x{height}.png";
		return new TVArtwork(template, series.title);
		}

	/**
	 * An id of zero or below leaves the template null, so imagesUpdates only delivers the
	 * placeholder and then null.
	 */
	public static TVArtwork artwork(long artworkId, String caption)
		{
		String template = null;
		if (artworkId > 0)
			template = TVHttpClient.API_BASE + "/artworks/" + artworkId + "/{width}x{height}.jpg";
		return new TVArtwork(template, caption);
		}

	public static TVArtwork artwork(String _template, String _caption)
		{
		return new TVArtwork(_template, _caption);
		}

	@Override
	public String toString()
		{
		return String.format("<TVArtwork '%s'>", template);
		}

	// Cache accesses are synchronized on the cache itself; images are
	// decoded outside of the synchronized blocks.
	public Object imagesUpdates(Point size, float density, final Bitmap placeholder, final Callbacks.BitmapCallback callback)
		{
		boolean debug = (size.x >= 1 && size.y >= 1);
		if (debug)
			Log.v(TAG, "Requesting " + size.x + "x" + size.y + " size for " + this);
		else
			Log.w(TAG, "Requesting " + size.x + "x" + size.y + " size for " + this);

		// A zero density would give a 0x0 path, so it falls back to 1.
		if (density == 0)
			{
			Log.w(TAG, "Requesting density 0.0 for " + this);
			density = 1;
			}

		// With no template the callback sees the placeholder, then null, and no task is returned.
		if (template == null)
			{
			callback.run(placeholder);
			callback.run(null);
			return null;
			}

		// The pixel size is the point size times density, truncated, so 100x50 at 1.5 becomes
		// 150x75. The whole path is the cache key, so each size is cached separately.
		final String path = template.replace("{width}x{height}", (int) (size.x * density) + "x" + (int) (size.y * density));

		if (sBitmapCache != null)
			synchronized (sBitmapCache)
				{
				Bitmap cached = sBitmapCache.get(path);
				if (cached != null)
					{
					// A hit calls back once with the cached bitmap and returns no task.
					callback.run(cached);
					return null;
					}
				}

		// On a miss the caller sees the placeholder at once and the downloaded image later, from
		// onPostExecute.
		callback.run(placeholder);

		TVHttpClient.DownloadAsyncTask task = new TVHttpClient.DownloadAsyncTask(path)
			{
			Bitmap mBitmap;

			@Override
			protected void onResult(Object result)
				{
				if (result != null)
					{
					byte[] data = (byte[]) result;
					Bitmap bitmap = null;

					try
						{
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

						// Save in the cache

						if (sBitmapCache != null && path != null && bitmap != null)
							synchronized (sBitmapCache)
								{
								sBitmapCache.put(path, bitmap);
								}
						}
					catch (Throwable t)
						{
						t.printStackTrace();

						if (sBitmapCache != null)
							{
							sBitmapCache.evictAll();
							// maxSize() is read before createBitmapCache nulls the field, so each
							// failure halves the budget: 8 MiB, then 4 MiB, then 2 MiB.
							createBitmapCache(sBitmapCache.maxSize() / 2);
							}
						}

					// Stays null when decoding fails, so the callback then receives null.
					mBitmap = bitmap;
					} // end if
				else
					mBitmap = null;
				}

			@Override
			protected void onPostExecute(Void unused)
				{
				super.onPostExecute(unused);
				callback.run(mBitmap);
				}

			@Override
			protected void onCancelled()
				{
				super.onCancelled();
				callback.run(null);
				}
			};

		TVHttpClient.getInstance().startDownloadTask(task);
		return task;
		}

	public void cancelUpdate(Object o)
		{
		// Expects the non-null task returned by imagesUpdates; cancel(true) may interrupt the
		// running download.
		AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) o;
		task.cancel(true);
		}
	} // end TVArtwork
