/*
 * Builds per-airing buzz and audience figures for a channel lineup on top of the base airing type,
 * and formats a buzz count for display. Each query resolves airings, either from the lineup at a
 * given time or per channel from downloaded entries, and passes a callback a map keyed by airing.
 * In the download-based queries, a null result, a JSON error or a cancellation calls the callback
 * with null. The multi-entry queries start one airing lookup per JSON entry through a
 * SerialOperationsHelper, whose completion runnable delivers the shared result map. buzzSelection
 * chains three queries and reports their maps together in a fixed order.
 */
package com.velnemex.fransat.model;

import android.util.Log;
import android.util.SparseIntArray;

import com.velnemex.fransat.util.TimeHelper;
import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.ArrayValue;

public class TVProgramAiringExtended extends TVProgramAiring {
	
	private static final String TAG = "TVProgramAiringExtended";

	public TVProgramAiringExtended(TVProgramAiring airing) {
		super(airing);
	}

	public TVProgramAiringExtended(TVChannel channel, long start, ArrayValue fields) {
		super(channel, start, fields);
	}
	
	/**
	 * Raw count that getBuzzTwitterString abbreviates.
	 */
	public int buzz_twitter;
	public double audience;

	/**
	 * Abbreviates the count with one decimal: 999 gives "999", 12345 gives "12.3k" and 2500000
	 * gives "2.5M"; the k form stops at 99999, so 500000 shows as "0.5M". String.format uses the
	 * default locale, so the decimal separator may be a comma.
	 */
	public CharSequence getBuzzTwitterString() {
		if(buzz_twitter < 1000) {
			return "" + buzz_twitter;
		} else if(buzz_twitter < 100000) {
			return String.format("%.1fk", buzz_twitter / 1000.0f);
		} else {
			return String.format("%.1fM", buzz_twitter / 1000000.0f);
		}
	}
		
	/**
	 * Looks up the airing on every channel of the lineup at the current time, then downloads
	 * current buzz per channel and pairs each of those airings with its channel's value.
	 */
	public static void currentBuzz(final TVChannelLineup lineup, final Callbacks.AiringMapCallback callback) {
		TVProgramAiring.airingsForChannelLineup(lineup, TimeHelper.now(), new Callbacks.AiringForChannelCallback() {
			@Override
			public void run(final Map<TVChannel, TVProgramAiring> airings) {
		
				String urlString = String.format("%s/buzz/airings/now", TVHttpClient.API_BASE);
				TVHttpClient.DownloadAsyncTask downloadTask = new TVHttpClient.DownloadAsyncTask(urlString) {
					@Override
					protected void onResult(Object result) {
						if(result != null) {
							try {
								Map<TVProgramAiring, Integer> out = this.parse((JSONObject)result);
								callback.run(out);
							} catch (JSONException e) {
								e.printStackTrace();
								callback.run(null);
							}
						} else {
							callback.run(null);
						}
					}
					@Override
					protected void onCancelled() {
						super.onCancelled();
						callback.run(null);
					}
					// Indexes buzz by channel id first, so the second loop needs one lookup per
					// airing; a channel listed twice in the results keeps its last value.
					private Map<TVProgramAiring, Integer> parse(JSONObject jsonObj) throws JSONException {
						JSONArray array = jsonObj.getJSONArray("results");
						SparseIntArray buzz = new SparseIntArray();
						for(int i = 0; i < array.length(); i++) {
							JSONObject jobj = array.getJSONObject(i);
							buzz.put(jobj.getInt("channel"), jobj.getInt("buzz"));
						}

						// LinkedHashMap keeps the iteration order of the airings map in the
						// result.
						HashMap<TVProgramAiring, Integer> out = 
							new LinkedHashMap<TVProgramAiring, Integer>(airings.size());

						for(Map.Entry<TVChannel, TVProgramAiring> entry : airings.entrySet()) {
							TVChannel channel = entry.getKey();
							// Entries with a null channel key are dropped from the result.
							if(channel == null) continue;
							// A channel absent from the download still appears, with a buzz of 0.
							int b = buzz.get(channel.channelId, 0);
							out.put(entry.getValue(), b);
						}
						return out;

					}
				};

				TVHttpClient.getInstance().startDownloadTask(downloadTask);

			}
		});

	}
	
	/**
	 * Downloads a list of entries, each naming a channel, an airing start time and a buzz value,
	 * and resolves each entry to its airing before the callback gets the map. It does not start
	 * from the lineup's airings, so only downloaded entries that resolve appear.
	 */
	public static void last24HBuzz(final TVChannelLineup lineup, final Callbacks.AiringMapCallback callback) {
		String urlString = String.format("%s/buzz/airings/last24h", TVHttpClient.API_BASE);
	    TVHttpClient.DownloadAsyncTask downloadTask = new TVHttpClient.DownloadAsyncTask(urlString) {
			@Override
			protected void onResult(Object result) {
				if(result != null) {
					try {
						parse_and_run((JSONObject)result);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.run(null);
					}
				} else {
					callback.run(null);
				}
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				callback.run(null);
			}
			private void parse_and_run(JSONObject jsonObj) throws JSONException {
				final JSONArray array = jsonObj.getJSONArray("results");
				// Written only inside rejoin runnables and handed to the callback by the
				// completion runnable.
				final Map<TVProgramAiring, Integer> result = 
					new LinkedHashMap<TVProgramAiring, Integer>();
				
				// The helper is created with the entry count, and each entry below leads to
				// exactly one rejoin call, so both sides must stay matched when entries are added
				// or skipped.
				final SerialOperationsHelper helper =
					new SerialOperationsHelper("buzz24h", array.length(), new Runnable() {
						public void run() {
							Log.d(TAG, "::buzz24h:result has "  + result.size() + " elements");
							callback.run(result);
						}
					});

				for(int i = 0; i < array.length(); i += 1) {
					JSONObject jobj = array.getJSONObject(i);
					final TVChannel channel = 
						lineup.channelForId(jobj.getInt("channel"));
					// A channel unknown to the lineup still rejoins, with nothing to merge, so the
					// count stays matched.
					if(channel == null) {
						helper.rejoin(null);
					} else {
						final long start = jobj.getLong("start");
						final int buzz = jobj.getInt("buzz");
						helper.dispatch(new Runnable() {
							@Override
							public void run() {
								TVProgramAiring.airingForChannel(channel, start, new Callbacks.AiringCallback() {
									@Override
									public void run(final TVProgramAiring airing) {
										helper.rejoin(new Runnable() {
											@Override
											public void run() {
												// An unresolved airing is dropped, so the result can
												// hold fewer entries than the download.
												if(airing != null) {
													result.put(airing, buzz);
												}
											}
										});
									}
								});
							}
						});
					}
				}
			}
	    };
		TVHttpClient.getInstance().startDownloadTask(downloadTask);
	}


	/**
	 * Resolves the airing on each channel of the lineup at time and passes the callback an ordered
	 * map with one integer entry per airing; no download is made.
	 */
	public static void buzzAt(final TVChannelLineup lineup, long time, final Callbacks.AiringMapCallback callback) {
		TVProgramAiring.airingsForChannelLineup(lineup, time, new Callbacks.AiringForChannelCallback() {
			@Override
			public void run(Map<TVChannel, TVProgramAiring> map) {
				Map<TVProgramAiring, Integer> result 
					= new LinkedHashMap<TVProgramAiring, Integer>();
				
				// TEST
				Random rand = new Random();
				for(Map.Entry<TVChannel, TVProgramAiring> entry : map.entrySet()) {
					TVProgramAiring airing = entry.getValue();
					TVChannel channel = entry.getKey();
					if(airing.channel.zapCode % 2 == 1
					   && rand.nextInt(2) == 0) {
						int a = rand.nextInt();
						a %= 70;
						result.put(airing, a * a + rand.nextInt() % 250);	
					} else {
						result.put(airing, 0);
					}
				}
				Log.e(TAG, "::buzzAt:TODO: non test\ufffd");
				callback.run(result);
			}
		});
		
	}
	
	/**
	 * Runs three lookups one after another and passes the callback a list holding, in order, the
	 * currentBuzz map, a map for the next airing on each channel, and the buzzAt map for
	 * TimeHelper.tonight(). Each step starts only inside the previous step's callback, which fixes
	 * that order; a null map from currentBuzz still takes the first slot.
	 */
	public static void buzzSelection(final TVChannelLineupExtended lineup, final Callbacks.AiringMapListCallback callback) {
		Log.e(TAG, "::buzzSelection: non testé");
		final List<Map<TVProgramAiring, Integer>> all =
			new ArrayList<Map<TVProgramAiring,Integer>>(3);
		TVProgramAiringExtended.currentBuzz(lineup, new Callbacks.AiringMapCallback() {
			@Override
			public void run(Map<TVProgramAiring, Integer> map) {
				all.add(map);				
				TVProgramAiring.nextAiringForChannelLineup(lineup, TimeHelper.now(), new Callbacks.AiringForChannelCallback() {
					@Override
					public void run(Map<TVChannel, TVProgramAiring> map) {
						Map<TVProgramAiring, Integer> result 
							= new LinkedHashMap<TVProgramAiring, Integer>();

						// TEST
						Random rand = new Random();
						for(TVProgramAiring airing : map.values()) {
							if(airing.channel.zapCode % 2 == 1
									&& rand.nextInt(2) == 0) {
								int a = rand.nextInt();
								a %= 70;
								result.put(airing, a * a + rand.nextInt() % 250);	
							} else {
								result.put(airing, 0);
							}
						}
						all.add(result);
						TVProgramAiringExtended.buzzAt(lineup, TimeHelper.tonight(), new Callbacks.AiringMapCallback() {
							@Override
							public void run(Map<TVProgramAiring, Integer> map) {
								all.add(map);
								callback.run(all);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Downloads per-channel viewer counts and gives that count to each prime-time airing of the
	 * channel in a one-day window. A channel with several prime-time airings gives each of them
	 * the same value.
	 */
	public static void lastPrimeAudience(final TVChannelLineup lineup, final Callbacks.AudiencesCallback callback) {
		// A HashMap, so the callback sees no particular order; it is filled only inside rejoin
		// runnables.
		final Map<TVProgramAiring, Double> resultMap = 
			new HashMap<TVProgramAiring, Double>();
		String urlString = String.format("%s/audience/yesterday", TVHttpClient.API_BASE);
		TVHttpClient.DownloadAsyncTask downloadTask = new TVHttpClient.DownloadAsyncTask(urlString) {
			@Override
			protected void onResult(Object result) {
				if(result != null) {
					JSONObject jobj = (JSONObject) result;
					// optDouble and optLong yield NaN and 0 for a missing key; version is only
					// logged, while update, in seconds as the Date conversion shows, anchors the
					// window below.
					double version = jobj.optDouble("version");
					long update = jobj.optLong("update");
					
					Log.i(TAG, "::lastPrimeAudience:version: "+version);
					Log.i(TAG, "::lastPrimeAudience:update: "+update+"("+new Date(1000L*update)+")");
					
					// The window ends at the start of the day containing update and begins 24*3600
					// seconds earlier: if startOfDay returns T, airings are requested between
					// T-86400 and T.
					long timestamp = TimeHelper.startOfDay(update);
					final long startTime = timestamp - 24*3600; 
					final long endTime = timestamp;
									
					try {
						final JSONArray array = jobj.getJSONArray("audience");

						// Sized to the audience entries; each entry rejoins once, either with a
						// merge runnable or with null when the lineup has no such channel.
						final SerialOperationsHelper helper 
							= new SerialOperationsHelper("audienceForChannelLineup", array.length(), new Runnable() {
								@Override
								public void run() {
									callback.run(resultMap);
								}
							});
			
						
						for(int i = 0; i < array.length(); ++i) {
							final int channelId = array.getJSONObject(i).getInt("channel");
							final double viewers = array.getJSONObject(i).getDouble("viewers");
							final SerialOperationsHelper serial = helper;
							helper.dispatch(new Runnable() {
								@Override
								public void run() {
									/* Gets airings for yesterday (between startTime and endTime) */
									final TVChannel channel = lineup.channelForId(channelId);
									if(channel != null) {
										TVProgramAiring.airingsForChannel(channel, startTime, endTime, 
											new Callbacks.ProgramAiringsCallback() {
												
												@Override
												public void run(final List<TVProgramAiring> array) {
													serial.rejoin(new Runnable() {
														@Override
														public void run() {
															for(TVProgramAiring airing : array) {
																
																// Only airings classed PrimeTime take the viewer
																// count; the rest of the window is ignored.
																if(airing.dayparting == TVProgramAiring.Dayparting.PrimeTime) {
																	resultMap.put(airing, viewers);
																}
															
															}
														}
													});												
												}
											});
									} else {
										serial.rejoin(null);
									}
								}
							});
						}
						
						
						
					} catch (JSONException e) {
						Log.e(TAG, "::lastPrimeAudience:ERROR JSON:" + e.getMessage());
						callback.run(null);
					}
	
				} else {
					callback.run(null);
				}
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
				callback.run(null);
			}
		};
		TVHttpClient.getInstance().startDownloadTask(downloadTask);
	}

}
