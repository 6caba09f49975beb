package com.midevik.synchroscreenlib.common;

import android.util.SparseArray;

import com.midevik.synchroscreenlib.utils.SSScenario;

import java.util.ArrayList;

/**
 * Process-wide configuration held in a lazy singleton without synchronization. initValues resets
 * it to the same defaults as the constructor.
 */
public class ConfigurationData 
{
	/*-------------------------------------------------------------------*
	 * ATTRIBUTS								   						 *
	 *-------------------------------------------------------------------*/
	/**URL du serveur */
	private String url;
	/**Identifiant de configuration */
	private String configurationId;
	/**Identifiant client */
	private String customerId;
	/**Type de configuration (live ou file) */
	private ConfigurationType type;
	/**Identifiant de la liste */
	private String listID;
	/**Activation ou non du filtre */
	private boolean filter;
	/**Noms des chaines indexes par identifiant */
	private SparseArray<String> sidList;
	/**Liste des scenarios */
	private ArrayList<SSScenario> scenarioManager;
	/**SpareArray for the detection/time monitoring */
	private SparseArray<Double> detectionTimeList;
	/**
	 * Defaults to 1, and initValues sets it back to 1.
	 */
	private int detectionCheckNb;
	
	/**Singleton de la classe*/
	private static ConfigurationData 		INSTANCE = null;
	
	public static enum ConfigurationType
	{
		LIVE,
		FILE,
		NONE;
	}
	
	/*-------------------------------------------------------------------*
	 * GETINSTANCE								   						 *
	 *-------------------------------------------------------------------*/
	/**methode renvoyant l'instance du singleton
	 * @return l'instance
	 */
	public static ConfigurationData getInstance()
	{
		if(null == INSTANCE)
		{
			INSTANCE = new ConfigurationData();
		}
		return INSTANCE;
	}
	
	/*-------------------------------------------------------------------*
	 * CONSTRUCTEUR								   						 *
	 *-------------------------------------------------------------------*/
	/**Constructeur
	 */
	private ConfigurationData()
	{
		filter = false;
		detectionCheckNb = 1;
		url = null;
		customerId = null;
		configurationId = null;
		type = ConfigurationType.NONE;
		listID = null;
		sidList = null;
		scenarioManager = new ArrayList<SSScenario>();
		detectionTimeList = new SparseArray<Double>();
	}
	
	/*-------------------------------------------------------------------*
	 * METHODE INITIALISATION 			   								 *
	 *-------------------------------------------------------------------*/
	/**Reinitialisation des parametres de configuration
	 */
	public void initValues()
	{
		if(this.url != null)
		{
			this.url = null;
		}
		
		if(this.customerId != null)
		{
			this.customerId = null;
		}
		
		if(this.configurationId != null)
		{
			this.configurationId = null;
		}
		
		this.type = ConfigurationType.NONE;
		this.filter = false;
		
		if(this.listID != null)
		{
			this.listID = null;
		}
		
		// sidList is cleared in place rather than replaced, so any reference obtained earlier
		// through getSidList also sees it emptied.
		if(this.sidList != null && this.sidList.size()> 0)
		{
			this.sidList.clear();
		}
		
		// Non-empty lists are replaced with new ones rather than cleared, so a list returned
		// earlier keeps its old contents.
		if(this.scenarioManager != null && this.scenarioManager.size()> 0)
		{
			this.scenarioManager = new ArrayList<SSScenario>();
		}
		
		if(this.detectionTimeList != null && this.detectionTimeList.size() > 0)
		{
			this.detectionTimeList = new SparseArray<Double>();
		}
		this.detectionCheckNb = 1;
	}
	
	/*-------------------------------------------------------------------*
	 * GETTERS/SETTERS 																 *
	 *-------------------------------------------------------------------*/
	/**methode renvoyant l'url du serveur
	 * @return this.url
	 */
	public String getUrl() 
	{
		return url;
	}

	/**methode pour setter l'url du serveur
	 * @param url
	 */
	public void setUrl(String url) 
	{
		this.url = url;
	}

	/**methode renvoyant la config ID
	 * @return this.configurationId
	 */
	public String getConfigurationId() 
	{
		return configurationId;
	}

	/**methode pour setter la configID
	 * @param configurationId
	 */
	public void setConfigurationId(String configurationId) 
	{
		this.configurationId = configurationId;
	}

	/**methode renvoyant le customerId
	 * @return this.customerId
	 */
	public String getCustomerId() 
	{
		return customerId;
	}

	/**methode pour setter le customerId
	 * @param customerId
	 */
	public void setCustomerId(String customerId) 
	{
		this.customerId = customerId;
	}

	/**methode renvoyant le type de configuration live ou file
	 * @return this.type
	 */
	public ConfigurationType getType() 
	{
		return type;
	}

	/**methode pour setter le type de configuration live ou file
	 * @param type
	 */
	public void setType(String type) 
	{
		// Unknown strings map to NONE, and a null string throws, because compareToIgnoreCase needs
		// a non-null argument.
		this.type = getEnumForType(type);
	}

	/**methode renvoyant l'ID de la liste
	 * @return this.listID
	 */
	public String getListID() 
	{
		return listID;
	}

	/**methode pour setter l'ID de la liste
	 * @param listID
	 */
	public void setListID(String listID) 
	{
		this.listID = listID;
	}
	
	/**methode renvoyant l'activation ou non du filtre
	 * @return this.filter
	 */
	public boolean getFilter() 
	{
		return filter;
	}

	/**methode pour setter l'activation ou non du filtre
	 * @param boolFilter
	 */
	public void setFilter(String boolFilter) 
	{
		// Only a case-insensitive "true" turns the filter on; anything else non-null turns it off.
		this.filter = getBooleanForFilter(boolFilter);
	}

	/**methode renvoyant la liste des sids
	 * @return this.sidList
	 */
	public SparseArray<String> getSidList() 
	{
		return sidList;
	}

	/**methode pour setter la liste des sids
	 * @param sidList
	 */
	public void setSidList(SparseArray<String> sidList) 
	{
		this.sidList = sidList;
	}
	
	/**methode pour avoir le type enumeré selon la valeur de la chaine
	 * @param type
	 */
	private ConfigurationType getEnumForType(String type)
	{
		// The match is exact and ignores case, so "FILE" gives FILE but " file" gives NONE.
		if("file".compareToIgnoreCase(type) == 0)
		{
			return ConfigurationType.FILE;
		}
		else if("live".compareToIgnoreCase(type) == 0)
		{
			return ConfigurationType.LIVE;
		}
		else
		{
			return ConfigurationType.NONE;
		}
	}
	
	private boolean getBooleanForFilter(String value)
	{
		if("true".compareToIgnoreCase(value) == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns and removes the time stored for this index, so a second call returns -1. The value
	 * -1 marks an absent entry.
	 */
	public double getDetectionTimeWithIndex(int index)
	{
		double time;
		// Looking the key up twice avoids unboxing a null Double.
		if (this.detectionTimeList.get(index) != null)
		{
			time = this.detectionTimeList.get(index);
			this.detectionTimeList.delete(index);
		}
		else
		{
			time = -1;
		}
		
		return time;
	}

	public ArrayList<SSScenario> getScenarioManager() 
	{
		return this.scenarioManager;
	}
	
	public void setScenarioManager(ArrayList<SSScenario> manager) 
	{
		this.scenarioManager = manager;
	}
	
	public int getDetectionCheckNb()
	{
		return this.detectionCheckNb;
	}
	
	public void setDetectionCheckNb(int n)
	{
		this.detectionCheckNb = n;
	}
	
	public SparseArray<Double> getDetectionTimeList() {
		return this.detectionTimeList;
	}
	
	public void setDetectionTimeList(SparseArray<Double> detectionTimeList) {
		this.detectionTimeList = detectionTimeList;
	}
}
