/*
 * Forwards a UIMainView's button and slide-unlock events to the shared Root object, tagging Root's
 * single key packet with this view's module, scene and main-view ids. Touch begin and end stamp
 * root.packetSendKey with those ids before handing the touch to Root, so the packet names the view
 * that last touched it. Button execution is posted to Root's UI thread. A slide unlock either
 * opens the account menu or sends a key-down and then a key-up through ProtocolManager.
 */
package com.belbevo.Stage;

import android.content.Context;
import android.view.MotionEvent;

import com.belbevo.Framework.LogManager;
import com.belbevo.Layout.ConfigureUI;
import com.belbevo.Protocol.ProtocolManager;
import com.belbevo.UI.UIButton;
import com.belbevo.UI.UIMainView;
import com.belbevo.UI.UISlideUnlock;

/******************************
*  RootMainView
*  Description: 
*  		- UIMainView class with required source root to handle UI update and UI events
******************************/
class RootMainView extends UIMainView
{
	/**
	 * Owner of the shared packetSendKey and of the handlers every event is passed to.
	 */
	final Root root;
	private final ConfigureUI config;
	/**
	 * Reported as the packet's viewId for every event raised by this view.
	 */
	private final short mainViewId;
	RootMainView(Root rt, Context context, ConfigureUI parentConf, String sName, ConfigureUI conf, short nMainViewId)
	{
		super(context, parentConf, sName);
		//config
		root = rt;
		config = conf;
		mainViewId = nMainViewId;
	}
	
	
	@Override
	public void onButtonExecute(final UIButton sender)
	{
		// Handling is deferred through runOnUiThread, and sceneId is read inside the runnable, so
		// Root gets its value at run time, not at post time.
		root.runOnUiThread(new Runnable() 
		{					
			@Override
			public void run() 
			{
				root.handleButtonExecute(config, sceneId, mainViewId, sender);				
			}
		});
	}
	
	@Override
	public void onButtonTouchBegan(UIButton sender, MotionEvent ev)
	{
		// With no packet on Root the touch is dropped. The three ids are written first so they are
		// in place before Root handles the touch.
		if(root.packetSendKey != null)
		{
			root.packetSendKey.moduleId = config.moduleId;
			root.packetSendKey.sceneId = sceneId;
			root.packetSendKey.viewId = mainViewId;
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
			root.packetSendKey.viewId = mainViewId;
			root.handleButtonTouchEnd(config, sender, ev);
		}
	}
	
	@Override
	public void onButtonTouchMoved(UIButton sender, MotionEvent ev)
	{
	}
	
	@Override
	public void onTriggerSlideUnlock(UISlideUnlock sender)
	{
		LogManager.Debug(this.getClass(), "Root:MainView:onTriggerSlideUnlock , id=" + sender.getTag() + " name=" + sender.getName());
		
		// A slider tagged 9999 opens AccountMenu and sends no key.
		if(sender.getTag() == 9999)
		{
			 root.openActivity(AccountMenu.class, root.INTENT_ACCOUNT_MENU_ACTIVITY, "", true);
		}
		else if(root.packetSendKey != null)
		{
			
			root.packetSendKey.moduleId = config.moduleId;
			root.packetSendKey.sceneId = sceneId;
			root.packetSendKey.viewId = mainViewId;
			LogManager.Debug(this.getClass(), String.format("modumeid=%d,sceneid=%d,viewid=%d",root.packetSendKey.moduleId,root.packetSendKey.sceneId,root.packetSendKey.viewId));
			// Key-down and key-up are sent as two packets 100 ms apart. Each send failure is only
			// printed, so the key-up is still tried after a failed key-down.
			root.packetSendKey.setKeyStatus(sender.getTag(), true);
			
			try 
			{
				ProtocolManager.singleton().sendKey(root, root.packetSendKey); //send first (key down)
			} 
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
			try 
			{
				// Blocks the calling thread for 100 ms; an interrupt only cuts the wait short.
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			root.packetSendKey.setKeyStatus(sender.getTag(), false);
			
			try
			{
				ProtocolManager.singleton().sendKey(root, root.packetSendKey); //send second (key up)
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}
}
