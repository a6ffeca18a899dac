package com.belbevo.Layout;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Data model of one layout XML: scenes, main views, sub views and per-language strings, filled in
 * by ConfigureUIHandler.
 */
public class ConfigureUI implements ConfigureUIInterface		
{
	public static final int BUTTON_TYPE_NORMAL = 0;					//button type 0: tap
	public static final int BUTTON_TYPE_NORMAL_PRESS = 1;			//button type 1: press and tap
	public static final int BUTTON_TYPE_NORMAL_SMOOTH_PRESS = 2;	//button type 2: smooth tap
	public static final int BUTTON_TYPE_LAUNCH_SCENE = 4;			//button type 4: tap to launch a scene
	public static final int BUTTON_TYPE_LAUNCH_KEYBOARD = 5;		//button type 5: tap to launch keyboard
	public static final int BUTTON_TYPE_CLOSE_CONNECTION = 6;		//button type 6: tap to close connection
	public static final int BUTTON_TYPE_EXIT_APP = 1001;	//button type 1001: tap to exit app
	public static final int BUTTON_TYPE_RE_CONNECT = 1002;	//button type 1002: tap to re-connect
	
	public boolean sourceFromInternalStorage = true;
	public String id = "";					//id, DY Xml id
	public String mainVersion = "";			//get from file version
	public String subVersion = "";			//get from file version

	public int moduleId = 0;
	public int lang = 0;
	public int version = 0;
	
	public Hashtable<String, LOScene> sceneDict;				//Scene list
	public Hashtable<String, LOView> mainViewDict;				//Main view list
	public Hashtable<String, LOSubView> subViewDict;			//Sub view list
	public Hashtable<String, HashMap<String, String>> localizationDict;	//Localization list by different languages.

	/**
	 * The six language maps are created up front because the handler looks a code up and writes
	 * into it without a null check.
	 */
	public ConfigureUI()
	{
		sceneDict = new Hashtable<String, LOScene>();
		mainViewDict = new Hashtable<String, LOView>();
		subViewDict = new Hashtable<String, LOSubView>();
		localizationDict = new Hashtable<String, HashMap<String,String>>();
		//English
		localizationDict.put("ENU", new HashMap<String, String>());
		//German
		localizationDict.put("GED", new HashMap<String, String>());
		//Spanish
		localizationDict.put("SPE", new HashMap<String, String>());
		//Japanese
		localizationDict.put("JPJ", new HashMap<String, String>());
		//Simple Chinese
		localizationDict.put("MGB", new HashMap<String, String>());
		//Traditional Chinese
		localizationDict.put("MNC", new HashMap<String, String>());
	}
	
	/**
	 * Copies the tables but not their contents: scenes, views and each language's HashMap are the
	 * same objects as in config, so editing one shows up in both.
	 */
	public ConfigureUI(ConfigureUI config)
	{
		this();
		sourceFromInternalStorage = config.sourceFromInternalStorage;
		// Strings are shared as they are; id is null for a layout without one.
		id = config.id;
		mainVersion = config.mainVersion;
		subVersion = config.subVersion;
		moduleId = config.moduleId;
		lang = config.lang;
		version = config.version;

		// Keys present in config replace the empty language maps made by this().
		Iterator<String> it;
		String key;

		LOScene newScene;
		it = config.sceneDict.keySet().iterator();
		while(it.hasNext())
		{
			key = it.next();
			newScene = config.sceneDict.get(key);
			sceneDict.put(key, newScene);
		}
		
		LOView newView;
		it = config.mainViewDict.keySet().iterator();
		while(it.hasNext())
		{
			key = it.next();
			newView = config.mainViewDict.get(key);
			mainViewDict.put(key, newView);
		}
		
		LOSubView newSubView;
		it = config.subViewDict.keySet().iterator();
		while(it.hasNext())
		{
			key = it.next();
			newSubView = config.subViewDict.get(key);
			subViewDict.put(key, newSubView);
		}
		
		HashMap<String, String> entries;
		it = config.localizationDict.keySet().iterator();
		while(it.hasNext())
		{
			key = it.next();
			entries = config.localizationDict.get(key);
			localizationDict.put(key, entries);
		}
	}
	
	/**
	 * Clearing only empties this object's tables. Shared scene, view and language objects stay
	 * intact for any copy, and their own release() is not called.
	 */
	public void release()
	{
		id = null;
		mainVersion = null;
		subVersion = null;
		if (sceneDict != null)
			sceneDict.clear();
		sceneDict = null;
		if (mainViewDict != null)
			mainViewDict.clear();
		mainViewDict = null;
		if (subViewDict != null)
			subViewDict.clear();
		subViewDict = null;
		if (localizationDict != null)
			localizationDict.clear();
		localizationDict = null;
	}
}
