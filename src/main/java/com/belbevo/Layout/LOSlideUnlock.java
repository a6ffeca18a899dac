package com.belbevo.Layout;

/**
 * Slide-to-unlock control that launches launchSceneId once unlocked.
 */
public class LOSlideUnlock extends LOObject implements LOSlideUnlockInterface
{

	public short sceneId;
	public short viewId;
	public int moduleId;

	public boolean isCalcScaleSize = false;
	
	public int launchSceneId = -1;//scene to launch after unlocking
	
	public String normalSrc = "";//Slide unlock normal image source
	public String pressSrc = "";//Slide unlock press image source


	public String soundId = "";//sound resource id
	
	/**
	 * This hides LOObject.background. Code holding the object as an LOObject reads the inherited
	 * field, which stays "".
	 */
	public String background = "";	//Background

	public int start_x = 0;
	public int start_y = 0;	
	public int v_orientation = 0;
	
	/**
	 * The handler passes 0 as its default, so parsed objects without these attributes get 0, not
	 * 100.
	 */
	public int unlockLength = 100;
	public int endLength = 100;
	
	
	public LOSlideUnlock()
	{
		super();
		isCalcScaleSize = false;
	}
	
	public void release()
	{
		super.release();
		background = null;
		normalSrc = null;
		pressSrc = null;
		soundId = null;
	}
}
