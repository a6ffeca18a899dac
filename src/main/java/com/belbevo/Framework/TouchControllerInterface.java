/*
 * Operations a touch controller offers: receiving touch batches, setting type and sensitivity, and
 * release.
 */
package com.belbevo.Framework;

import com.belbevo.AiwiPacket.Touch;

import java.util.ArrayList;

interface TouchControllerInterface {
	abstract void onAvailableTouch(ArrayList<Touch> touchList);
	abstract void release();
	abstract void setType(int _type);
	abstract void setSensitivity(int _sensitivity);
}
