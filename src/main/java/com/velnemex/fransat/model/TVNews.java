/*
 * Loads news items from the API's RSS feed, hands them to a callback, and keeps a JSON copy in a
 * private file for offline reading. news starts a download of API_HOST + "/connect.rss". Its task
 * parses the feed text with a pull parser, building one TVNews per item element and adding a JSON
 * copy of each to the shared static newsJsonList. It then passes the list to the callback and
 * writes that array to news.txt. getSavedNews reads the file back, and parseSavedNews rebuilds the
 * objects from it.
 */
package com.velnemex.fransat.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;
import com.velnemex.fransat.util.TimeHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TVNews implements Serializable {

	private final static String TAG = "TVNews";
    private static final long serialVersionUID = 1L;
    
    /**
     * Rebuilt at the start of every feed parse and filled item by item. saveNews writes it after
     * the callback, so it holds only the latest parse.
     */
    private static JSONArray newsJsonList;

    private String title;
    private String pubDate;
    private String creator;
    private String summary;
    private String link;
    private String enclosureImg;
    private String enclosureVid;
    
    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent from the
     * result. The video link is stored in the prefixed form returned by getEnclosureVid.
     */
    private static JSONObject getJsonNews(TVNews aNews) {
    	JSONObject tvsJson = new JSONObject();
    	
		try {
			
			tvsJson.put("title", aNews.getTitle());
			tvsJson.put("pubDate", aNews.getPubDate());
			tvsJson.put("creator", aNews.getCreator());
			tvsJson.put("summary", aNews.getSummary()); 
			tvsJson.put("link", aNews.getLink());  
			tvsJson.put("enclosureImg", aNews.getEnclosureImg());  
			tvsJson.put("enclosureVid", aNews.getEnclosureVid());
			
		} catch (JSONException jsone) {
			// A failure leaves in the returned object only the fields put before it.
			Log.d(TAG,"::news:JSONConstructorRESULT KO:"+jsone);
		}
		
		return tvsJson;
		
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getEnclosureImg() {
		return enclosureImg;
	}

	public void setEnclosureImg(String enclosureImg) {
		this.enclosureImg = enclosureImg;
	}

	public String getEnclosureVid() {
		String url = enclosureVid;
		// Only a URL without its scheme takes "http:"; an empty value (no video) stays empty.
		if(null != enclosureVid && enclosureVid.length() > 0 && !enclosureVid.startsWith("http:")
				&& !enclosureVid.startsWith("https:")) {
			url = "http:" + enclosureVid;
		}
		return url;
	}

	public void setEnclosureVid(String enclosureVid) {
		this.enclosureVid = enclosureVid;
	}
    
	
	/**
	 * When the callback is reached from onResult it runs on the download's worker thread. When it
	 * is reached from onCancelled it runs on the main thread. It receives null when the download
	 * fails, the body is not text, or parsing throws.
	 */
	public static void news(final Callbacks.NewsCallback callback)
	{
	    String url = TVHttpClient.API_HOST + "/connect.rss";
		TVHttpClient.DownloadAsyncTask task = new TVHttpClient.DownloadAsyncTask(url) {
			@Override
			protected void onResult(Object result) {
				if (result != null)
				{
					try {
						List<TVNews> newsList = parse((String) result);
						callback.run(newsList);
						// Saving runs after the callback and writes the array that parse just
						// filled.
						saveNews(FransatApplication.getAppContext(), newsJsonList.toString(), FICHIER_NEWS );
					} catch (Exception e) {
						callback.run(null);
					}
				}
				else
				{
					callback.run(null);
				}
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				callback.run(null);
			}

            @SuppressLint("SimpleDateFormat")
            @SuppressWarnings({ "deprecation", "rawtypes", "unused", "unchecked" })
			private List<TVNews> parse(String result) {
                // The feed's dates are parsed with the first format in Locale.US, independent of
                // the device locale. sdf2 and sdf3 format the result for display in the default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat(FransatApplication.getAppContext().getResources().getString(R.string.news_format_date1), Locale.US);
                SimpleDateFormat sdf2 = new SimpleDateFormat(FransatApplication.getAppContext().getResources().getString(R.string.news_format_date2));
                SimpleDateFormat sdf3 = new SimpleDateFormat(FransatApplication.getAppContext().getResources().getString(R.string.news_format_date3));

                
                newsJsonList = new JSONArray();
				List<TVNews> parsedTvNewsList = new ArrayList<TVNews>();

				TVNews amazinTVNews = null;
				boolean saw_rss = false;

				XmlPullParser  parser = Xml.newPullParser();
				try {
					parser.setInput(new StringReader(result)); 
					int i = parser.getEventType();
				    while (i != XmlPullParser.END_DOCUMENT) {
						switch (i) {
						case XmlPullParser.START_DOCUMENT:
							Log.d(TAG, "START_DOCUMENT");
							break;
						case XmlPullParser.END_DOCUMENT:
							Log.d(TAG, "END_DOCUMENT");
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName();
							Log.d(TAG, "START_TAG: " + name + " (" + parser.getNamespace() + ")");
							// Until an item opens there is no current object, so tags such as the
							// channel's own title are ignored.
							if (amazinTVNews == null) {
								if (name.equalsIgnoreCase("item")) {
									amazinTVNews = new TVNews();
									saw_rss = true;
								}
							} else {
								if (name.equalsIgnoreCase("title") && saw_rss) {
									// nextText moves the parser to this element's end tag, so the
									// loop never sees that END_TAG.
									amazinTVNews.setTitle(parser.nextText().trim());
								}  else if (name.equalsIgnoreCase("link") && saw_rss) {
									amazinTVNews.setLink(parser.nextText().trim());
								}  else if (name.equalsIgnoreCase("description") && saw_rss) {
									amazinTVNews.setSummary(parser.nextText());
								}  else if (name.equalsIgnoreCase("pubDate") && saw_rss) {
									String daten = parser.nextText().toString();
									try {
                                        // A date on today's calendar day gets the sdf3 form, and
                                        // any other day gets sdf2. getTime() is in milliseconds,
                                        // so it is divided by 1000 before startOfDay. If parsing
                                        // fails, pubDate stays null.
                                        Date date = sdf.parse(daten);
                                        String daten2 = sdf2.format(date);
                                        String daten3 = sdf3.format(date);

                                        // Today
										if (TimeHelper.startOfDay(date.getTime() / 1000) == TimeHelper.startOfDay(TimeHelper.now())) {
                                            amazinTVNews.setPubDate(daten3.toString());
                                        }else{
                                            amazinTVNews.setPubDate(daten2.toString());

                                        }
									} catch (Exception e) {
										e.printStackTrace();
									}
								}  else if (name.equalsIgnoreCase("enclosure") && saw_rss) {
									// Enclosures are told apart by their type attribute:
									// image/jpeg becomes the image link, Flash becomes the video
									// link, and any other type is skipped.
									if ("image/jpeg".equalsIgnoreCase(getAttributeValue(parser, "type"))) {
										amazinTVNews.setEnclosureImg(getAttributeValue(parser, "url"));
									} else if ("application/x-shockwave-flash".equalsIgnoreCase(getAttributeValue(parser, "type"))) {
										amazinTVNews.setEnclosureVid(getAttributeValue(parser, "url"));
									}
								} else if (name.equalsIgnoreCase("creator") && saw_rss) {
									amazinTVNews.setCreator(parser.nextText());
								} else if (name.equalsIgnoreCase("item")) {
									amazinTVNews = new TVNews();
									saw_rss = true;
								}
							}
							break;
						case XmlPullParser.END_TAG:
							name = parser.getName();
							Log.d(TAG, "END_TAG: " + name);
							// Closing an item commits it to both the returned list and
							// newsJsonList. It then clears the current object, so tags between
							// items are ignored.
							if (name.equalsIgnoreCase("item")) {
								parsedTvNewsList.add(amazinTVNews);
								
								newsJsonList.put(getJsonNews(amazinTVNews));
								
								amazinTVNews = null;
								saw_rss = false;
							}
							break;
						}
						i = parser.next();
				    }
				    Log.d(TAG, "done");
				}
				catch (Exception e) {
					// A malformed feed stops parsing. Items closed before the error are still
					// returned and remain in newsJsonList.
					e.printStackTrace();
				}
				return parsedTvNewsList;
			}			
		};

		TVHttpClient.getInstance().startDownloadTask(task);
	}
	
	
	
	/**
	 * Scans the current tag's attributes in order and returns the value of the first whose name
	 * matches ignoring case, or null when none does.
	 */
	private static String getAttributeValue(XmlPullParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (name.equalsIgnoreCase(parser.getAttributeName(i))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}
	
	
	  private final static String FICHIER_NEWS = "news.txt";
	    /**
	     * Mode 0 is Context.MODE_PRIVATE, so the file is private to the app and each call replaces
	     * its previous contents. Write failures are only logged.
	     */
	    public static void saveNews(Context context, String json, String nameFichier) {
	    	 
	        try {
	            OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(nameFichier, 0));
	            out.write(json);
	            out.close();
	            Log.d(TAG,"::news:JSONWritterWRITE OK:");
	        } catch (IOException e) {
	        	Log.d(TAG,"::news:JSONWritterWRITE KO:"+e);
	        }
	 
	    }
	 
	    
	    /**
	     * A missing or unreadable file leaves the text empty, and the JSON parse rejects empty
	     * text, giving an empty list. Lines are joined without separators, which leaves saveNews's
	     * output intact because string values in JSONArray text are escaped and contain no raw
	     * line breaks.
	     */
	    public static List<TVNews> getSavedNews()
	    {
	    	String ret = "";
	 
	        try {
	            InputStream inputStream =  FransatApplication.getAppContext().openFileInput(FICHIER_NEWS);
	 
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	            StringBuffer stringBuffer = new StringBuffer();
	            String receiveString = "";
	            while ( (receiveString = bufferedReader.readLine()) != null ) {
	            	stringBuffer.append(receiveString);
	            }
	           
	            ret = stringBuffer.toString();
	            inputStream.close();
	        }
	        catch (IOException e) {
	        }
	         
	        return parseSavedNews(ret);
	    }
	    
	    
	    
	    /**
	     * Returns an empty list, never null, when the text or any entry is malformed; partial
	     * results are discarded. optString yields "" for absent keys, so fields that were null
	     * when saved come back as empty strings.
	     */
	    public static List<TVNews> parseSavedNews(String result)
	    {
			List<TVNews> parsedTVNewsList = new ArrayList<TVNews>();
	    	try
	    	{
	    		JSONArray jArray = new JSONArray(result);
	    		
				for (int i=0; i < jArray.length(); i++)
		        {
	            	TVNews amazinTVNews = new TVNews();
	            	JSONObject jObject = new JSONObject();
	            	
	            	jObject = jArray.getJSONObject(i);
	                
	            	amazinTVNews.setCreator(jObject.optString("creator").toString());
	            	amazinTVNews.setEnclosureImg(jObject.optString("enclosureImg").toString());
	            	// An empty value stays empty through getEnclosureVid. A value already starting
	            	// with "http:" is not prefixed again.
	            	amazinTVNews.setEnclosureVid(jObject.optString("enclosureVid").toString());
	            	amazinTVNews.setLink(jObject.optString("link").toString());
	            	amazinTVNews.setPubDate(jObject.optString("pubDate").toString());
	            	amazinTVNews.setSummary(jObject.optString("summary").toString());
	            	amazinTVNews.setTitle(jObject.optString("title").toString());
	            	parsedTVNewsList.add(amazinTVNews);
		        }
				
			}
			catch (Exception e) {
				parsedTVNewsList = new ArrayList<TVNews>();
			}
			return parsedTVNewsList;
	    	
	    }
	    
	    
	    
}
