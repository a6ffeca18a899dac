/*
 * SAX callbacks that fill a ConfigureUI while a layout XML document is parsed. startElement
 * branches on each element's local name. The root element sets the version strings and id. Scene,
 * main view and sub view elements become entries in the ConfigureUI dictionaries. Buttons, slide
 * unlocks, labels and images are appended to the view that is currently open. Language elements
 * choose which language map the Localization entries fill. endElement closes the open view or
 * language again. Numeric attributes go through parseStringToInt, so a missing or malformed value
 * falls back to a per-attribute default instead of failing the parse.
 */
package com.belbevo.Layout;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigureUIHandler extends DefaultHandler implements ConfigureUIHandlerInterface
{
	/**
	 * Every parsed element is written straight into this object's dictionaries, so it must not
	 * have been released before parsing starts.
	 */
	private ConfigureUI pConfigureUI = null;
	/**
	 * The view whose childs list receives buttons, slide unlocks, labels and images; it is null
	 * outside a UIMainView or UISubView element, and such children are then dropped.
	 */
	private LOView rootView = null;
	/**
	 * The code of the open language element, which selects the map that Localization entries go
	 * into; it is null outside one.
	 */
	private String rootLocalization = null;
	
	public ConfigureUIHandler(ConfigureUI configureUI)
	{
		pConfigureUI = configureUI;
	}
	
	/**
	 * Nothing is held here to free, and the ConfigureUI being filled is left untouched.
	 */
	public void release()
	{
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		if(localName.equals("ConfigureUI"))
		{
			String sVersion = attributes.getValue("version");
			if(sVersion != null)
			{
				// The limit -1 keeps empty parts: "2.5" gives mainVersion "2" and subVersion "5",
				// "2." gives subVersion "", and "3" leaves subVersion unchanged.
				String []versionParts = sVersion.split("\\.", -1);
				if(versionParts.length > 0)
				{
					pConfigureUI.mainVersion = versionParts[0];
				}
				if(versionParts.length > 1)
				{
					pConfigureUI.subVersion = versionParts[1];
				}
			}
			// getValue returns null when the attribute is absent, so id becomes null rather than
			// staying "".
			pConfigureUI.id = attributes.getValue("id");
		}
		else if(localName.equals("UIScene"))
		{
			String id = attributes.getValue("id"); 
			LOScene scene = new LOScene();
			scene.id =  parseStringToInt(id, 0);
			scene.name = attributes.getValue("name"); 
			scene.mainViewId = attributes.getValue("mainview_id"); 
			scene.subViewId = attributes.getValue("subview_id");
			scene.portrait_screen = attributes.getValue("portrait_screen");
			// The key is the raw id string, while scene.id holds its parsed number, so a later
			// scene with the same string replaces the earlier one; Hashtable rejects a null key,
			// so a scene without an id throws.
			pConfigureUI.sceneDict.put(id, scene);
		}
		else if(localName.equals("UIMainView"))
		{
			String id = attributes.getValue("id"); 
			LOView mainView = new LOView();
			mainView.id = parseStringToInt(id, 0);
			mainView.name = attributes.getValue("name");
			mainView.width = parseStringToInt(attributes.getValue("width"), 0);
			mainView.height = parseStringToInt(attributes.getValue("height"), 0);	
			mainView.background = attributes.getValue("background");	
			pConfigureUI.mainViewDict.put(id, mainView);
			// Later child elements attach to this view; views do not nest, because the end of an
			// inner view would reset rootView to null for the rest of the outer one.
			rootView = mainView;
		}
		else if(localName.equals("UISubView"))
		{
			String id = attributes.getValue("id"); 
			LOSubView subView = new LOSubView();
			subView.id = parseStringToInt(id, 0);
			subView.name = attributes.getValue("name");
			subView.width = parseStringToInt(attributes.getValue("width"), 0);
			subView.height = parseStringToInt(attributes.getValue("height"), 0);	
			subView.background = attributes.getValue("background");	
			subView.barBackground = attributes.getValue("barBackground");
			pConfigureUI.subViewDict.put(id, subView);
			rootView = subView;
		}
		else if(localName.equals("UIButton"))
		{
			if(rootView != null)
			{
				LOButton button = new LOButton();
				button.id = parseStringToInt(attributes.getValue("id"), 0);
				button.name = attributes.getValue("name");
				
				button.x = parseStringToInt(attributes.getValue("x"), 0);
				button.y = parseStringToInt(attributes.getValue("y"), 0);
				button.width = parseStringToInt(attributes.getValue("width"), 0);
				button.height = parseStringToInt(attributes.getValue("height"), 0);
				button.type = parseStringToInt(attributes.getValue("type"), 0);
				// A default of -1 marks that no scene is linked when the attribute is missing or
				// not a number.
				button.launchSceneId = parseStringToInt(attributes.getValue("launchSceneId"), -1);
				button.text = attributes.getValue("text");
				// Labels reuse these same LOButton defaults, so the default font size is 16 for
				// both.
				button.fontSize = parseStringToInt(attributes.getValue("fontSize"), LOButton.DEFAULT_FONT_SIZE);
				button.fontStyle = parseFontStyleToInt(attributes.getValue("fontStyle"), 
						LOButton.DEFAULT_FONT_STYLE);
				
				button.normalSrc = attributes.getValue("normalSrc");
				button.pressSrc = attributes.getValue("pressSrc");
				button.smoothSrc = attributes.getValue("smoothSrc");
				button.background = attributes.getValue("background");
				button.soundId = attributes.getValue("soundId");
				
				// Children are kept in document order.
				rootView.childs.add(button);
			}
		}
		else if(localName.equals("UISlideUnlock"))
		{
			if(rootView != null)
			{
				LOSlideUnlock slide_unlock = new LOSlideUnlock();
				slide_unlock.id = parseStringToInt(attributes.getValue("id"), 0);
				slide_unlock.name = attributes.getValue("name");
				
				slide_unlock.x = parseStringToInt(attributes.getValue("x"), 0);
				slide_unlock.y = parseStringToInt(attributes.getValue("y"), 0);
				slide_unlock.width = parseStringToInt(attributes.getValue("width"), 0);
				slide_unlock.height = parseStringToInt(attributes.getValue("height"), 0);
				slide_unlock.launchSceneId = parseStringToInt(attributes.getValue("launchSceneId"), -1);
				
				slide_unlock.normalSrc = attributes.getValue("normalSrc");
				slide_unlock.pressSrc = attributes.getValue("pressSrc");
				slide_unlock.background = attributes.getValue("background");
				slide_unlock.soundId = attributes.getValue("soundId");
				
				slide_unlock.start_x = parseStringToInt(attributes.getValue("start_x"), 0);
				slide_unlock.start_y = parseStringToInt(attributes.getValue("start_y"), 0);
				slide_unlock.v_orientation = parseStringToInt(attributes.getValue("v_orientation"), 0);
				slide_unlock.unlockLength = parseStringToInt(attributes.getValue("unlockLength"), 0);
				slide_unlock.endLength = parseStringToInt(attributes.getValue("endLength"), 0);
				
				
				rootView.childs.add(slide_unlock);
			}
		}
		else if(localName.equals("UILabel"))
		{
			if(rootView != null)
			{
				LOLabel label = new LOLabel();
				label.id = parseStringToInt(attributes.getValue("id"), 0);
				label.name = attributes.getValue("name");		
				
				label.x = parseStringToInt(attributes.getValue("x"), 0);
				label.y = parseStringToInt(attributes.getValue("y"), 0);
				label.width = parseStringToInt(attributes.getValue("width"), 0);
				label.height = parseStringToInt(attributes.getValue("height"), 0);
				label.text = attributes.getValue("text");
				label.fontSize = parseStringToInt(attributes.getValue("fontSize"), LOButton.DEFAULT_FONT_SIZE);
				label.fontStyle = parseFontStyleToInt(attributes.getValue("fontStyle"), 
						LOButton.DEFAULT_FONT_STYLE);
				// The value stored is the Paint.Align ordinal (LEFT 0, CENTER 1, RIGHT 2), not a
				// Gravity flag: "right" gives 2, and an unknown value such as "justify" gives the
				// CENTER default of 1.
				label.textAlign = parseTextAlignToInt(attributes.getValue("textAlign"),
						Paint.Align.CENTER.ordinal());
				label.background = attributes.getValue("background");
				
				rootView.childs.add(label);
			}
		}
		else if(localName.equals("UIImage"))
		{
			if(rootView != null)
			{
				String id = attributes.getValue("id"); 
				LOImage image = new LOImage();
				image.id = parseStringToInt(id, 0);
				image.name = attributes.getValue("name");
				
				image.x = parseStringToInt(attributes.getValue("x"), 0);
				image.y = parseStringToInt(attributes.getValue("y"), 0);
				image.width = parseStringToInt(attributes.getValue("width"), 0);
				image.height = parseStringToInt(attributes.getValue("height"), 0);
				image.src = attributes.getValue("src");
				
				rootView.childs.add(image);
			}
		}
		else if(localName.equals("ENU") | localName.equals("GED") | localName.equals("SPE") | localName.equals("JPJ") | localName.equals("MGB") | localName.equals("MNC"))
		{
			rootLocalization = localName;
		}
		else if(localName.equals("Localization"))
		{
			if(rootLocalization != null)
			{
				// The map is never null for these six codes, because the ConfigureUI constructor
				// creates an empty map for each; a repeated key overwrites the earlier text.
				HashMap <String, String> localization = pConfigureUI.localizationDict.get(rootLocalization);
				localization.put(attributes.getValue("key"), attributes.getValue("text"));
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if(localName.equals("ENU") | localName.equals("GED") | localName.equals("SPE")| localName.equals("JPJ") | localName.equals("MGB") | localName.equals("MNC"))
		{
			rootLocalization = null;
		}
		else if(localName.equals("UIMainView") | localName.equals("UISubView"))
		{
			// Clearing the view here makes any child elements after this point and outside a view
			// be ignored.
			rootView = null;
		}
	}
	
	/**
	 * Returns the default for null, "" or anything Integer.valueOf rejects: "12" gives 12, while
	 * "12px", " 12" and an overflowing "99999999999" all give the default.
	 */
	private int parseStringToInt(String value, int defaultValue)
	{
		if(value != null && !value.equals(""))
		{
			try
			{
				defaultValue = Integer.valueOf(value);
			}
			catch (Exception e) {
				//not a number, keep the default value
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Matches case-insensitively to Typeface constants, so "Bold" gives Typeface.BOLD; any other
	 * word, such as "italic", keeps the default.
	 */
	private int parseFontStyleToInt(String style, int defaultValue)
	{
		if(style != null && !style.equals(""))
		{
			if(style.equalsIgnoreCase("normal"))
			{
				defaultValue = Typeface.NORMAL;
			}
			else if(style.equalsIgnoreCase("bold"))
			{
				defaultValue = Typeface.BOLD;
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Matching ignores case, and a blank or unrecognised value keeps the caller's default.
	 */
	private int parseTextAlignToInt(String textAlign, int defaultValue)
	{
		if(textAlign != null && !textAlign.equals(""))
		{
			if(textAlign.equalsIgnoreCase("left"))
			{
				defaultValue = Paint.Align.LEFT.ordinal(); 
			}
			else if(textAlign.equalsIgnoreCase("right"))
			{
				defaultValue = Paint.Align.RIGHT.ordinal(); 
			}
			else if(textAlign.equalsIgnoreCase("center"))
			{
				defaultValue = Paint.Align.CENTER.ordinal(); 
			}
		}
		
		return defaultValue;
	}
}
