/*
 * Holds one schedule segment of a lineup: for each channel, its list of airings, read from a
 * device cache file or downloaded as MessagePack and parsed. Construction prunes old cache files
 * and, when the segment is flagged as cached, loads and parses the stored file on the calling
 * thread. updateIfNeeded downloads through request only when the map is null or empty, and holds a
 * one-permit semaphore until the result is stored, so concurrent callers wait on a single
 * download. request writes a fresh download of a cached segment back to disk before parsing, and
 * cacheEntry shares instances through a static LRU of 100 entries keyed by lineup name and segment
 * id.
 */
package com.velnemex.fransat.model;

import android.content.Context;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.Dict;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class TVProgramAiringSegment {
	
	private static final String TAG = "TVProgramAiringSegment";
	
	public long mSegmentId;
	public TVChannelLineup mLineup;
	/**
	 * Fixed at construction from TVProgramAiring.segmentIsCached; it controls both reading the
	 * disk file here and writing it after each download in request.
	 */
	private boolean mCached;
	/**
	 * Null until a disk load or download succeeds; a failed download stores an empty map, which
	 * updateIfNeeded treats like null on its next call.
	 */
	public Map<TVChannel, List<TVProgramAiring>> mAiringsForChannels;
	
	/**
	 * Seconds since the epoch as a double, set when a download is stored.
	 */
	public double updated;
	
	/**
	 * Held from the start of updateIfNeeded until a downloaded result is stored, so a second
	 * caller blocks meanwhile.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Created lazily in cacheEntry; LruCache counts each entry as size 1 by default, so it keeps
	 * up to 100 segments.
	 */
	private static LruCache<String, TVProgramAiringSegment> cache;
	
	
	@Override
	public String toString() {
		return String.format("<TVProgramAiringSegment: %s %d>", mLineup.name, mSegmentId);
	}
	
	
	/**
	 * Runs file I/O and MessagePack parsing synchronously, so building a segment blocks the
	 * calling thread.
	 */
	public TVProgramAiringSegment(TVChannelLineup lineup, long segmentId) {
		mSegmentId = segmentId;
		mLineup = lineup;
		semaphore = new Semaphore(1);
		
		mCached = TVProgramAiring.segmentIsCached(segmentId);
		
		loadFromDeviceCache();
	}
	
	private void loadFromDeviceCache() {
		cleanObsoleteDeviceCache();
		
		Log.d(TAG, "loadFromDeviceCache: cached = " + mCached);
		
		if(mCached) {
			byte[] data = getBytesFromFile();
			
			Log.d(TAG, "loadFromDeviceCache: data = " + data);
			
			if(data != null) {
				MessagePack msgpack = new MessagePack();
				try {
					Value msgdata = msgpack.read(data);
					mAiringsForChannels = parseValue(msgdata);
				} catch (Throwable e) {
					e.printStackTrace();
					mAiringsForChannels = null;
				}
			}
		}
	}
	
	/**
	 * Deletes cache files whose segment id, taken from the second part of the name split on '-' or
	 * '.', is below the segment id for the time one day ago. For example, "abc-1234.x" splits into
	 * abc, 1234 and x, giving 1234.
	 */
	private void cleanObsoleteDeviceCache() {
		Context appContext = FransatApplication.getAppContext();
		File cacheDir = appContext.getCacheDir();
	
		File airingSegments = new File(cacheDir, "airingSegments/");
		// listFiles returns null when the directory does not exist.
		File[] files = airingSegments.listFiles();
		if(files != null) {
			long firstNonObsoleteSegmentId = TVProgramAiring.segmentNumberForTime(TimeHelper.now() - 86400);
			Log.d(TAG, "cleanObsoleteDeviceCache: firstNonObsoleteSegmentId = " + firstNonObsoleteSegmentId);
			for(File f : files) {
				String fileName = f.getName();
				Log.d(TAG, "cleanObsoleteDeviceCache: fileName = " + fileName);
				long segmentId = Long.parseLong(fileName.split("[\\-\\.]")[1]);
				Log.d(TAG, "cleanObsoleteDeviceCache:     segmentId = " + segmentId);
				if(segmentId < firstNonObsoleteSegmentId) {
					// delete f
					Log.d(TAG, "cleanObsoleteDeviceCache:     -> delete");
					f.delete();
				}
			}
		} else {
			Log.d(TAG, "cleanObsoleteDeviceCache: cache is empty");
		}
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks; any exception, such as a missing file,
	 * gives null, which leaves the airings unset.
	 */
	private byte[] getBytesFromFile() {
		Context appContext = FransatApplication.getAppContext();
		File cacheDir = appContext.getCacheDir();
		
		// Must build the same path as saveBytesToFile, in the name shape that
		// cleanObsoleteDeviceCache splits.
		final File cacheFile = new File(cacheDir, String.format("airingSegments/%s-%d%s", mLineup.name, mSegmentId, TVHttpClient.API_SUFFIX));
		 
		Log.d(TAG, "getBytesFromFile: " + cacheFile);
		InputStream is;
		try {
			is = new BufferedInputStream(new FileInputStream(cacheFile));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			is.close();
			
			byte[] data = os.toByteArray();
			os.close();
			
			Log.d(TAG, "getBytesFromFile: done " + data.length + " bytes.");
			
			return data;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void saveBytesToFile(byte[] data) {
		Context appContext = FransatApplication.getAppContext();
		File cacheDir = appContext.getCacheDir();
		
		final File cacheFile = new File(cacheDir, String.format("airingSegments/%s-%d%s", mLineup.name, mSegmentId, TVHttpClient.API_SUFFIX));
		// Creates the airingSegments directory when missing; write errors are only printed, so the
		// in-memory result is unaffected.
		cacheFile.getParentFile().mkdirs();
		
		Log.d(TAG, "saveBytesToFile: " + cacheFile);
		try {
			InputStream in = new ByteArrayInputStream(data);
			
			OutputStream os = new FileOutputStream(cacheFile);
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = in.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.close();
			in.close();
			
			Log.d(TAG, "saveBytesToFile: done " + data.length + " bytes.");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Checks only for null, while updateIfNeeded also downloads when the map is empty.
	 */
	public boolean needsUpdate() {
		return mAiringsForChannels == null;
	}

	/**
	 * Executes <code>callback</code> with the segment's airings, downloading
	 * them in background when they are missing or empty.
	 */
	public void updateIfNeeded(final Callback callback) {
		// Times the wait for the permit and logs it when it reaches 50 ms.
		final long beginOfWait = System.currentTimeMillis();
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		long diff = System.currentTimeMillis() - beginOfWait;
		if(diff >= 50) {
			Log.i(TAG, "::updateIfNeeded:Semaphore waiting time:"+diff);
		}
		
		if(mAiringsForChannels == null
			|| mAiringsForChannels.size() == 0) {
			// do download
			request(new TVProgramAiringSegment.Callback() {
				@Override
				public void run(final Map<TVChannel, List<TVProgramAiring>> result) {
					// Stores the result before releasing the permit, so a waiting caller sees the
					// new map; the callback then runs on this new thread.
					new Thread() {
						public void run() {
							mAiringsForChannels = result;
							updated = System.currentTimeMillis()*1e-3;
							semaphore.release();
							callback.run(result);
						};
					}.start();
				}
			});
		} else {
			// Releases before the callback, so the callback can call updateIfNeeded again without
			// blocking on its own permit.
			semaphore.release();
			callback.run(mAiringsForChannels);
		}
	}
	
	public interface Callback {
		public void run(Map<TVChannel, List<TVProgramAiring>> segment);
	}

	/**
	 * Downloads the segment's schedule; the callback always gets a non-null map, which is empty
	 * when the download or the parse fails.
	 */
	public void request(final Callback callback) {
		try {
			// Looper.prepare throws when the thread already has a Looper; that exception is
			// ignored, so the call works either way.
			Looper.prepare();
		} catch (Throwable e) {}
		
		String urlString = String.format("%s/lineups/%s/schedules/%d%s", TVHttpClient.API_BASE, mLineup.name, mSegmentId, TVHttpClient.API_SUFFIX);
		TVHttpClient.DownloadAsyncTask downloadTask = new TVHttpClient.DownloadAsyncTask(urlString, false) {
			@Override
			protected void onResult(Object rawMsgPackValue) {
				if(rawMsgPackValue != null) {
					Value data = (Value) rawMsgPackValue;
					// A cached segment re-serializes the downloaded value and saves it before
					// parsing, so a later construction can load it from disk.
					if(mCached) {
						// save !
						MessagePack msgpack = new MessagePack();
						try {
							byte[] bytes = msgpack.write(data);
							saveBytesToFile(bytes);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Map<TVChannel, List<TVProgramAiring>> out = TVProgramAiringSegment.this.parseValue(data);
					if(out == null) {
						out = new HashMap<TVChannel, List<TVProgramAiring>>();
					}
					callback.run(out);
				} else {
					Map<TVChannel, List<TVProgramAiring>> out = new HashMap<TVChannel, List<TVProgramAiring>>();
					callback.run(out);
				}
			}
		};
		
		TVHttpClient.getInstance().startDownloadTask(downloadTask);
	}
	
	
	// Parses a MessagePack schedule value into the airings of each channel
	private Map<TVChannel, List<TVProgramAiring>> parseValue(Value data){
		try {
			Map<TVChannel, List<TVProgramAiring>> map =
				new LinkedHashMap<TVChannel, List<TVProgramAiring>>();
			TVChannelLineup lineup = mLineup;
			Dict dict = new Dict(data.asMapValue());
			int version = dict.getInt("version");
			
			// Each schedule key is a channel id, and each value holds a start time and an airings
			// array.
			for(Map.Entry<Value, Value> entry : dict.getObject("schedule").entrySet()) {
				Value k = entry.getKey();
				Value v = entry.getValue();
				
				// channelForId can give null, and the list is then stored under a null key, which
				// LinkedHashMap accepts.
				TVChannel channel = lineup.channelForId(k.asIntegerValue().getInt());
				Dict a = new Dict(v.asMapValue());
				
				long start = a.getLong("start");
				long runtime;
				ArrayValue airings = a.getArray("airings");
				List<TVProgramAiring> programAirings = new ArrayList<TVProgramAiring>(airings.size());
				
				// Start times are chained, with each airing starting where the previous one ended:
				// start 1000 with runtimes 1800 and 3600 gives starts 1000 and 2800. A non-array
				// element is skipped without moving start.
				for(Value airing: airings) {
					if(airing.isArrayValue()) {
						TVProgramAiring progAiring =
							new TVProgramAiring(channel, start, airing.asArrayValue());
													
						runtime = progAiring.runtime;
							
						start += runtime;
						
						programAirings.add(progAiring);
	
					} else {
						Log.e(TAG, "::parseRawBytes:Not an ArrayValue" + airing);
					}
				}
				
				map.put(channel, programAirings);
			}

			return map;
		} catch (IOException | RuntimeException e) {
			// A malformed schedule gives an empty map, so the callback still runs.
			Log.e(TAG, "::parseRawBytes:ERROR msgpack:", e);
			return new LinkedHashMap<TVChannel, List<TVProgramAiring>>();
		}
	}

	
	/**
	 * Keys look like "abc-42". A miss builds the segment, including its disk load, while the lock
	 * is held, so concurrent lookups of any key wait; an evicted segment is rebuilt and then
	 * reloaded from disk or downloaded again.
	 */
	public static synchronized TVProgramAiringSegment cacheEntry(TVChannelLineup lineup, long segmentId) {
		if(cache == null) {
			cache = new LruCache<String, TVProgramAiringSegment>(100);
		}
		synchronized(cache) {
			String cacheKey = String.format("%s-%d", lineup.name, segmentId);
			TVProgramAiringSegment value = cache.get(cacheKey);
			if(value == null) {
				value = new TVProgramAiringSegment(lineup, segmentId);
				cache.put(cacheKey, value);
			}
			return value;
		}
	}

}
