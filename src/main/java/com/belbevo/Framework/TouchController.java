/*
 * Converts Android touch events into at most five Touch slots in the Config.VIEW_WIDTH by
 * VIEW_HEIGHT coordinate space and passes them to the subclass's onAvailableTouch. Each down
 * claims a free slot and gets a new touch id. Tap counts come from comparing positions and times
 * with a copy of the last down, and a move since that down changes a release's count. After each
 * event that changes a slot, every slot not in the ended phase, plus those ended by this event, is
 * handed over in one list. dispatchTouchEvent must not be called after release, which nulls the
 * slot array.
 */
package com.belbevo.Framework;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.belbevo.AiwiPacket.Touch;

import java.util.ArrayList;

public abstract class TouchController implements TouchControllerInterface {
	/**
	 * Screen pixels per view unit, and raw coordinates are divided by it: a 1920-pixel-wide screen
	 * with VIEW_WIDTH 1280 gives 1.5 and maps x 960 to 640.
	 */
	float scaleX = 0;
	float scaleY = 0;
	float scale = 0;

	Touch lastDownTouch = null;

	/**
	 * Set by any move of a tracked finger and cleared on each down; it makes a release within tap
	 * range report tapCount 1.
	 */
	private boolean bhasMove = false;

	/**
	 * A value of 0 makes dispatchTouchEvent ignore every event and return false.
	 */
	private int type = 1;
	/**
	 * Minimum distance, in view units, a finger must move before its slot is updated.
	 */
	private int sensitivity = 0;
	private int lastTouchId = -1;
	/**
	 * The time (ms) and distance (view units) within which two events count as the same tap.
	 */
	private final static int tapTimeRange = 200;
	private final static int distanceRange = 25;
	/**
	 * Cleared right after each callback, so the subclass should not keep the list.
	 */
	private ArrayList<Touch> availableTouches = new ArrayList<Touch>();
	/**
	 * A slot is free when its pointerId is -1.
	 */
	private Touch[] touches = new Touch[5];

	public TouchController(Context context) {
		for (int i = 0; i < 5; i++) {
			touches[i] = new Touch();
			touches[i].touchId = getTouchId();
		}

		DisplayMetrics dm = Tool.getTrueScreenDisplay(context);// 屏幕信息类
		scaleX = ((float) dm.widthPixels)
				/ (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
						Config.VIEW_WIDTH, dm));// 宽度缩放比例
		scaleY = ((float) dm.heightPixels)
				/ (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
						Config.VIEW_HEIGHT, dm));// 高度缩放比例
		scale = scaleX < scaleY ? scaleX : scaleY;
		
		lastDownTouch = new Touch();
	}

	@Override
	public void release() {
		availableTouches.clear();
		availableTouches = null;
		for (int i = 0; i < touches.length; ++i) {
			touches[i] = null;
		}
		touches = null;
		lastDownTouch = null;
	}

	/**
	 * 处理触屏事件，跳过指定索引中已被消费的触屏笔
	 * @param event 触屏事件
	 * @param lstActionIndex 已被消费的触屏笔索引集
	 * @return 事件已被消费或已被处理时返回true，否则返回false
	 */
	public boolean dispatchTouchEvent(MotionEvent event,
			ArrayList<Integer> lstActionIndex) {
		if (event == null) {
			return false;
		}

		final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int iActionCode = event.getAction() & MotionEvent.ACTION_MASK;

		boolean dispatchTouchData = false;
		boolean bRtn = false;
		int index = -1;
		if (type == 0) {
			return bRtn;
		}

		// Down and up events on a pointer index the caller already consumed return true without
		// touching any slot; moves filter each pointer below.
		if (lstActionIndex != null && iActionCode != MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < lstActionIndex.size(); i++) {
				if (lstActionIndex.get(i) == actionIndex) {
					return true;
				}
			}
		}

		final int pointerId = event.getPointerId(actionIndex);

		int x = (int) (event.getX(actionIndex) / scaleX);
		int y = (int) (event.getY(actionIndex) / scaleY);
		long timestamp = System.currentTimeMillis();
		int i;
		switch (iActionCode) {
		case MotionEvent.ACTION_DOWN: /*一指按下*/
		case MotionEvent.ACTION_POINTER_DOWN: /*多指按下*/
		case MotionEvent.ACTION_POINTER_2_DOWN: /*双指按下*/
		case MotionEvent.ACTION_POINTER_3_DOWN: /*三指按下*/
			if (x < 0 || y < 0) {
				break;
			}
			// Slots 4 down to 1 are taken only if free and within 25 units of where they last
			// were, so a quick re-tap reuses its slot. Otherwise slot 0 is taken if free, else the
			// lowest free slot. With slots 0 and 1 held and 2 to 4 free but far away, slot 2 is
			// chosen; with all five held, the down is dropped.
			for (i = touches.length - 1; i >= 0; i--) {
				if (i == 0) {
					/*寻找空余的位置*/
					if (touches[i].pointerId == -1) {
						index = i;
						break;
					}
					/*第一指被占用，第一指强制申请一个位置*/
					for (int k = 0; k < touches.length; k++) {
						if (touches[k].pointerId == -1) {
							index = k;
							break;
						}
					}
				} else {
					if (touches[i].pointerId == -1) {
						if (calcDistance(touches[i].x, x, touches[i].y, y) <= distanceRange) {
							index = i;
							break;
						}
					}
				}
			}

			if (index != -1) {
				touches[index].touchId = getTouchId();
				// A down within 25 units and 200 ms of the previous down adds to its count: downs
				// at 1000 and 1150 ms, 10 units apart, give tapCount 2.
				if (isTwoTouchClose(x, y, timestamp, lastDownTouch)) {
					touches[index].tapCount++;
				} else {
					touches[index].tapCount = 1;
				}
				touches[index].pointerId = pointerId;
				touches[index].phase = Touch.TouchPhase.TOUCH_BEGIN;
				touches[index].x = x;
				touches[index].y = y;
				touches[index].timestamp = timestamp;
				bRtn = true;
				dispatchTouchData = true;

				LogManager.FrameworkLog(TouchController.class, String.format("%d按下, tapCount:%d。", touches[index].touchId, touches[index].tapCount));

				// Copied field by field, so later changes to the slot leave this record intact.
				lastDownTouch.x = touches[index].x;
				lastDownTouch.y = touches[index].y;
				lastDownTouch.phase = touches[index].phase;
				lastDownTouch.pointerId = touches[index].pointerId;
				lastDownTouch.tapCount = touches[index].tapCount;
				lastDownTouch.timestamp = touches[index].timestamp;
				lastDownTouch.touchId = touches[index].touchId;
				bhasMove = false;
				break;
				
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: /*多指放开*/
		case MotionEvent.ACTION_UP: /*一指放开*/
		case MotionEvent.ACTION_POINTER_2_UP: /*双指放开*/
		case MotionEvent.ACTION_POINTER_3_UP: /*三指放开*/
		    LogManager.FrameworkLog(TouchController.class, "UP 放開");

			for (i = touches.length - 1; i >= 0; i--) {
				if (touches[i].pointerId == pointerId) {
					touches[i].pointerId = -1;
					touches[i].x = x;
					touches[i].y = y;
					touches[i].phase = Touch.TouchPhase.TOUCH_ENDED;
					touches[i].timestamp = timestamp;
					// A release within 25 units and 200 ms of the last down keeps that down's
					// count, or 1 if the finger moved; a release at 1300 ms after a down at 1000
					// ms gives 0.
					if (isTwoTouchClose(x, y, timestamp, lastDownTouch)) {
						if (bhasMove == true) {
							touches[i].tapCount = 1;
						} else {
							touches[i].tapCount = lastDownTouch.tapCount;
						}
					} else {
						touches[i].tapCount = 0;
					}

					LogManager.FrameworkLog(TouchController.class, String.format("%d放開, tapCount:%d。", touches[i].touchId, touches[i].tapCount));

					bRtn = true;
					dispatchTouchData = true;
					break;
				} else {
					continue;
				}
			}

			break;

		case MotionEvent.ACTION_CANCEL: /*cancelled: every held finger ends*/
			for (i = touches.length - 1; i >= 0; i--) {
				if (touches[i].pointerId != -1) {
					touches[i].pointerId = -1;
					touches[i].phase = Touch.TouchPhase.TOUCH_ENDED;
					touches[i].timestamp = timestamp;
					// Position is left unchanged and no tap is counted.
					touches[i].tapCount = 0;
					bRtn = true;
					dispatchTouchData = true;
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE: /*移动*/
			int len;
			// A len of -1 skips the consumed-index check when no list is given.
			if (lstActionIndex != null) {
				len = lstActionIndex.size();
			} else {
				len = -1;
			}

			final int pointerCount = event.getPointerCount();
			for (int j = 0; j < pointerCount; j++) {
				boolean bSkip = false;
				for (int k = 0; k < len; k++) {
					if (lstActionIndex.get(k) == j) {
						bSkip = true;
						break;
					}
				}

				if (bSkip == true) {
					continue;
				}

				int pointerID = event.getPointerId(j);
				x = (int) (event.getX(j) / scaleX);
				y = (int) (event.getY(j) / scaleY);
				for (i = touches.length - 1; i >= 0; i--) {
					if (touches[i].pointerId == pointerID) {
						bRtn = true;

						final int distance = calcDistance(touches[i].x, x,touches[i].y, y);

						// With sensitivity 0 every move updates the slot; shorter moves are
						// dropped, though bhasMove is still set.
						if (distance >= sensitivity) {
							touches[i].x = x;
							touches[i].y = y;
							touches[i].phase = Touch.TouchPhase.TOUCH_MOVE;
							touches[i].timestamp = timestamp;
							touches[i].tapCount = lastDownTouch.tapCount;
							dispatchTouchData = true;
							if (lastDownTouch.tapCount != 1) {
								LogManager.ErrorLog(this.getClass(), "TouchController::dispatchTouchEvent , ACTION_MOVE but lastDownTouch.tapCount =" + lastDownTouch.tapCount + " , != 1");
							}
						}
						bhasMove = true;
						break;
					}
				}
			}
			break;
		}

		if (dispatchTouchData) {
			// Slots ended by an earlier event are left out; a slot ended now carries this call's
			// timestamp and is reported once.
			for (i = 0; i < touches.length; i++) {
				if (touches[i].phase == Touch.TouchPhase.TOUCH_ENDED) {
					if (touches[i].timestamp == timestamp) {
						availableTouches.add(touches[i]);
					}
				} else {
					availableTouches.add(touches[i]);
				}
			}

			if (availableTouches.size() > 0) {
				onAvailableTouch(availableTouches);
				availableTouches.clear();
			}
		}
		return bRtn;
	}
	
	/**
	 * Ids run from 0 to 50000 and then wrap to 0; the constructor gives the five slots ids 0 to 4.
	 */
	private int getTouchId() {
		if (lastTouchId >= 50000) {
			lastTouchId = 0;
		} else {
			lastTouchId++;
		}
		return lastTouchId;
	}

	@Override
	public void setType(int _type) {
		type = _type;
	}

	@Override
	public void setSensitivity(int _sensitivity) {
		LogManager.Debug(TouchController.class, "setSensitivity:"+_sensitivity);
		sensitivity = _sensitivity;
	}

	/**
	 * True when within 25 units and at most 200 ms after Dest; false when Dest is null.
	 */
	private boolean isTwoTouchClose(float x, float y, long timestamp, Touch Dest) {
		if (Dest == null) {
			return false;
		} else {
			if (calcDistance(Dest.x, x, Dest.y, y) <= distanceRange
					&& (timestamp - Dest.timestamp) <= tapTimeRange) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Euclidean distance truncated to int: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
	 */
	private int calcDistance(float x1, float x2, float y1, float y2) {
		return (int) Math.pow((Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)),
				0.5);
	}
}
