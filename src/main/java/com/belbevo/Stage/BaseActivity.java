/*
 * Base activity that reports phone status through ProtocolManager on lifecycle changes. It sends 0
 * when the activity restarts and 1 when it stops, unless setCloseByMeFlag(true) was called first
 * to suppress the stop report. Send failures are printed and do not interrupt the lifecycle.
 */
package com.belbevo.Stage;

import android.app.Activity;

import com.belbevo.Framework.LogManager;
import com.belbevo.Protocol.ProtocolManager;

public class BaseActivity extends Activity
{
	boolean _bCloseByMe = false;

	@Override
	protected void onRestart()
	{
		LogManager.Debug(getClass() , "BaseActivity::onRestart()");
		super.onRestart();

		try
		{
			ProtocolManager.singleton().sendPhoneStatus(this , 0);
		}
		catch (Exception exSend)
		{
			exSend.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		LogManager.Debug(getClass() , "BaseActivity::onStop");
		super.onStop();

		if(!_bCloseByMe)
		{
			try
			{
				ProtocolManager.singleton().sendPhoneStatus(this , 1);
			}
			catch (Exception exSend)
			{
				exSend.printStackTrace();
			}
		}
	}
	
	public void setCloseByMeFlag(boolean bCloseByMe)
	{
		_bCloseByMe = bCloseByMe;
	}
}
