/*
 * Forwards a UISubView's button events to Root in the same way as the main view, but stamps
 * packets with the subview's own id. When the subview opens or closes, it tells the server through
 * ProtocolManager.sendLayoutChanged which view is now showing: the subview when it opens, the
 * parent main view when it closes. It then records that module, scene and view as Root's current
 * ids. A slide unlock is only logged.
 */
package com.belbevo.Stage;

import android.content.Context;
import android.view.MotionEvent;

import com.belbevo.Framework.LogManager;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Protocol.ProtocolManager;
import com.belbevo.UI.UIButton;
import com.belbevo.UI.UISlideUnlock;
import com.belbevo.UI.UISubView;

/******************************
*  RootSubView
*  Description: 
*  		- UISubView class with required source root to handle UI update and UI events
******************************/
class RootSubView extends UISubView
{
	final Root root;
	private final ConfigureUI config;
	private final short mainViewId;
	/**
	 * Id used for touches and execution; mainViewId is only reported when this subview closes.
	 */
	private final short subViewId;
	
	RootSubView(Root rt, Context context, ConfigureUI parentConf, String sName, ConfigureUI conf, short nMainViewId, short nSubViewId)
	{
		super(context, parentConf, sName);
		//config
		root = rt;
		config = conf;
		mainViewId = nMainViewId;
		subViewId = nSubViewId;
	}
	
	@Override
	public void onButtonTouchBegan(UIButton sender, MotionEvent ev)
	{
		if(root.packetSendKey != null)
		{
			root.packetSendKey.moduleId = config.moduleId;
			root.packetSendKey.sceneId = sceneId;
			// Touches here carry subViewId, not the parent's id.
			root.packetSendKey.viewId = subViewId;
			root.handleButtonTouchBegan(config, sender, ev);
		}
	}
	
	@Override
	public void onButtonTouchEnded(UIButton sender, MotionEvent ev)
	{
		if(root.packetSendKey != null)
		{
			root.packetSendKey.moduleId = config.moduleId;
			root.packetSendKey.sceneId = sceneId;
			root.packetSendKey.viewId = subViewId;
			root.handleButtonTouchEnd(config, sender, ev);
		}
	}
	
	@Override
	public void onButtonTouchMoved(UIButton sender, MotionEvent ev)
	{
	}
	
	@Override
	public void onButtonExecute(final UIButton sender)
	{
		root.runOnUiThread(new Runnable() 
		{					
			@Override
			public void run() 
			{
				root.handleButtonExecute(config, sceneId, subViewId, sender);	
			}
		});
	}
	
	@Override
	public void onTriggerSlideUnlock(UISlideUnlock sender)
	{
		LogManager.Debug(this.getClass(), "Root:SubView:onTriggerSlideUnlock");
	}
	
	@Override
	public void onStatusChanged(StatusCode status) 
	{
		// Root's current ids are updated only after sendLayoutChanged returns. If it throws, they
		// keep their previous values.
		switch(status)
		{			
		case OPENED:
			{
				try
				{
					ProtocolManager.singleton().sendLayoutChanged(root, config.moduleId, sceneId, subViewId);
					//record current moduleId sceneId viewId
					root.currentModuleId = config.moduleId;
					root.currentSceneId = sceneId;
					root.currentViewId = subViewId;
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		case CLOSED:
			{
				try
				{
					ProtocolManager.singleton().sendLayoutChanged(root, config.moduleId, sceneId, mainViewId);	
					//record current moduleId sceneId viewId
					root.currentModuleId = config.moduleId;
					root.currentSceneId = sceneId;
					root.currentViewId = mainViewId;
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		// Any status other than OPENED or CLOSED sends nothing.
		default:
			break;
		}
	}
}
