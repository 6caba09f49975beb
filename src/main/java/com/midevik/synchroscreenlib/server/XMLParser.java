/*
 * Downloads the customer's configuration XML and copies its settings into the ConfigurationData
 * singleton. parseGetConfig builds the address from SSCommon's customer and configuration ids,
 * runs GetXMLFromUrlThread and waits for it. It then walks the DOM: the synchroscreen element's
 * attributes, the scenario steps and, for the live type, the sid-to-name list. The URL and the
 * downloaded text live in instance fields shared with the thread, and the method is synchronized
 * so one download runs per instance at a time. Failures are reported as ErrorException with code
 * -12 or -13.
 */
package com.midevik.synchroscreenlib.server;

import android.util.SparseArray;
import android.webkit.URLUtil;

import com.midevik.synchroscreenlib.common.ConfigurationData;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.common.SSCommon;
import com.midevik.synchroscreenlib.utils.SSScenario;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class to manage XML file configuration
 * 
 */
public class XMLParser {
	/*** url to get configuration */
	public static String URL_CONFIG = "https://config-host.example/synchroscreen/conf/";
	
	/*** configuration url */
	private String xmlUrl = null;
	/*** xml data read */
	private String xmlResult = null;
	
	/**
	 * Parse configuration file from server
	 * 
	 */	
	public synchronized void parseGetConfig() throws ErrorException {
		/* construction URL configuration */
    	xmlUrl = URL_CONFIG + SSCommon.getInstance().getCustomerId() + "/" + SSCommon.getInstance().getConfigurationId() + ".xml";
    	// The thread reads the xmlUrl just built from URL_CONFIG, the customer id and the
    	// configuration id; customer c1 with configuration main gives URL_CONFIG followed by
    	// c1/main.xml.
    	GetXMLFromUrlThread xmluThread = new GetXMLFromUrlThread();
    	xmluThread.start();
		try {
			// join makes the download synchronous for the caller; the thread only stores its text
			// in xmlResult, so it must finish before that field is read.
			xmluThread.join();
		} catch (InterruptedException e1) {
			throw new ErrorException("Configuration file not found",-13);
		}
    	SparseArray<String> sidNames = new SparseArray<String>();
    	ArrayList<SSScenario> scenarioList = new ArrayList<SSScenario>();
                
		// xmlResult stays null when the URL is invalid or the download throws IOException.
		if(xmlResult == null) 
			throw new ErrorException("Configuration file not found",-13);

		try {	
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The text is encoded back to UTF-8 bytes for the DOM parser, matching the charset
			// used when decoding the response.
			Document doc = db.parse(new ByteArrayInputStream(xmlResult.getBytes("UTF-8"))); 
			doc.getDocumentElement().normalize();

			// Only the first synchroscreen element is read.
			if(doc.getElementsByTagName("synchroscreen").getLength() > 0) {
				Element synchroscreenElement=(Element)doc.getElementsByTagName("synchroscreen").item(0);
				if(synchroscreenElement != null) {
                	String url = synchroscreenElement.getAttribute("url"); 
                	// getAttribute returns an empty string for an absent attribute, so the empty
                	// check is what rejects missing values. Each value is written to
                	// ConfigurationData as soon as it passes, so a later failure leaves the
                	// earlier values set.
                	if(url != null && !url.equals(""))
                		ConfigurationData.getInstance().setUrl(url);
                	else
                		throw new ErrorException("Error detected during configuration",-12);

                	String configurationId = synchroscreenElement.getAttribute("configurationID");
                	if(configurationId != null && !configurationId.equals(""))
                		ConfigurationData.getInstance().setConfigurationId(configurationId);
                	else
                		throw new ErrorException("Error detected during configuration",-12);
                	
                	String customerId = synchroscreenElement.getAttribute("customerID");
                	if(customerId != null && !customerId.equals(""))
                		ConfigurationData.getInstance().setCustomerId(customerId);
                	else
                		throw new ErrorException("Error detected during configuration",-12);

                	String type = synchroscreenElement.getAttribute("type");
                	if(type != null && !type.equals(""))
                		ConfigurationData.getInstance().setType(type);
                	else
                		throw new ErrorException("Error detected during configuration",-12);
                	
                	String listID = synchroscreenElement.getAttribute("listID");
                	// listID is optional and stored as it is, empty when absent; JSONParser only
                	// sends it when it is non-empty.
                	ConfigurationData.getInstance().setListID(listID);
   		
                	// Only the first scenario element supplies steps, and at least one step is
                	// required.
                	if(synchroscreenElement.getElementsByTagName("scenario").getLength() > 0) {
                		Element scenarioElement=(Element)synchroscreenElement.getElementsByTagName("scenario").item(0);
                		if(synchroscreenElement.getElementsByTagName("step").getLength() > 0) {
                			NodeList stepList = scenarioElement.getElementsByTagName("step");

                			for(int i = 0 ; i < stepList.getLength() ; i++) {
                				Element stepElement = (Element) stepList.item(i);
                				if(stepElement != null) {
                					String delay = stepElement.getAttribute("delay");
                					String count = stepElement.getAttribute("count");
                					String size = stepElement.getAttribute("size");

                					// delay, count and size are required on every step, while
                					// nbCheck defaults to 1. A step with delay 2, count 3 and size
                					// 5 becomes SSScenario(2, 3, 5, 1).
                					if(delay.equals("") || count.equals("") || size.equals(""))
                						throw new ErrorException("Error detected during configuration",-12);
                					int nbCheck = 1;
                					if(!stepElement.getAttribute("nbCheck").equals(""))
                						 nbCheck = Integer.parseInt(stepElement.getAttribute("nbCheck"));
                					
                					scenarioList.add(new SSScenario(Integer.parseInt(delay), Integer.parseInt(count), Integer.parseInt(size), nbCheck));
                				}
                			}
                			// The scenario list is handed to the configuration only after every
                			// step has parsed.
                			ConfigurationData.getInstance().setScenarioManager(scenarioList);
                		} else {
                			throw new ErrorException("Error detected during configuration",-12);	
                		}
                	} else {
                		throw new ErrorException("Error detected during configuration",-12);
                	}
                	
                	// Only the literal type "live" needs a sidList; any other type skips it.
                	if (type.equals("live")) {
                		if(synchroscreenElement.getElementsByTagName("sidList").getLength() > 0) {
                			Element sidListElement=(Element)synchroscreenElement.getElementsByTagName("sidList").item(0);
                			// filter is passed on as text and defaults to "true" when the
                			// attribute is absent.
                			String filter = "true";
                			if(!sidListElement.getAttribute("filter").equals(""))
                				filter = sidListElement.getAttribute("filter");
                			ConfigurationData.getInstance().setFilter(filter);
                			if(sidListElement.getElementsByTagName("sid").getLength() > 0) {
                				NodeList sidList = sidListElement.getElementsByTagName("sid");
                				for(int i = 0 ; i < sidList.getLength() ; i++)
                				{
                					Element sidElement = (Element) sidList.item(i);
                					if(sidElement != null) {
                						// Each sid needs both a name and a numeric value; value 12
                						// with name News maps 12 to News in the SparseArray handed
                						// to setSidList.
                						if(sidElement.getAttribute("name").equals("") || sidElement.getAttribute("value").equals(""))
                  						  throw new ErrorException("Error detected during configuration",-12);
                  							sidNames.append(Integer.parseInt(sidElement.getAttribute("value")) ,sidElement.getAttribute("name"));
                					}
                				}
                				ConfigurationData.getInstance().setSidList(sidNames);
                			}
                			else
                				throw new ErrorException("Error detected during configuration",-12);
                		}
                		else
                			throw new ErrorException("Error detected during configuration",-12);
                	}
                }
			}
			else
				throw new ErrorException("Configuration file not found",-13);
		      
         } catch (SAXException e) {
        	 // A malformed document is reported as not found (-13), while read errors are reported
        	 // as -12.
        	 throw new ErrorException("Configuration file not found",-13);
		} catch (IOException e) {
        	 throw new ErrorException("Error detected during configuration",-12);
		} catch (Exception e) {
       	 	// Any other exception, such as a non-numeric number attribute, becomes -12.
       	 	throw new ErrorException("Error detected during configuration",-12);
		}
	}

	/**
	 * Thread to download configuration file
	 */
    private class GetXMLFromUrlThread extends Thread {
    	@Override
        public void run() {
    		
    		// An invalid URL skips the request and leaves xmlResult unchanged.
    		if (URLUtil.isValidUrl(xmlUrl))
    			try {
    				BasicHttpParams params = new BasicHttpParams();
    				// Connecting is bounded at 5 s and each socket read at 10 s, which limits how
    				// long the caller's join can wait on a stalled server.
    				HttpConnectionParams.setConnectionTimeout(params, 5000);
    				HttpConnectionParams.setSoTimeout(params, 10000);
    				DefaultHttpClient httpClient = new DefaultHttpClient(params);
    				HttpGet httpGet = new HttpGet(xmlUrl);
    				HttpResponse httpResponse = httpClient.execute(httpGet);
    				HttpEntity httpEntity = httpResponse.getEntity();
    				// An IOException is swallowed and leaves xmlResult as it was, so
    				// parseGetConfig reports a null result as -13.
    				xmlResult = EntityUtils.toString(httpEntity, "UTF-8");
    			} catch (IOException e) {
    			}
    	}
    }

}
