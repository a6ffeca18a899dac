/*
 * Abstract canvas-drawn button that turns raw touch events into press, move, release and click
 * callbacks for subclasses. onTouchEvent captures one pointer id on a down inside getRect(),
 * follows only that id through moves and the final up, and steps buttonState through RELEASE,
 * PRESSED and SMOOTHING. An up inside the rect with the captured id calls onExecute, while an up
 * outside only ends the touch. onDraw picks the bitmap for the current state, with fallbacks.
 * pointerId, _iActionIndex, paint and name come from UIObject, and layout supplies the type, scene
 * id and sound id.
 */
package com.belbevo.UI;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.belbevo.Framework.LogManager;
import com.belbevo.Framework.Tool;
import com.belbevo.Layout.LOButton;

public abstract class UIButton extends UIObject implements UIButtonCallback {
    /**
     * 按钮状态.
     */
    public enum ButtonState {
        /**
         * 按下.
         */
        PRESSED,

        /**
         * 光滑.
         */
        SMOOTHING,

        /**
         * 释放.
         */
        RELEASE,
    }

    /**
     * Source of getType, getLaunchSceneId and getSoundId. release sets it to null, so those
     * getters must not be called after release.
     */
    private LOButton layout;

    /**
     * 背景位图.
     */
    private Bitmap backgroundSrc;

    /**
     * 普通状态的位图.
     */
    private Bitmap normalSrc;

    /**
     * 按下状态的位图.
     */
    private Bitmap pressSrc;

    /**
     * 平滑状态的位图.
     */
    private Bitmap smoothSrc;

    /**
     * 按钮状态.
     */
    private ButtonState buttonState;

    /**
     * 指针按下时的坐标.
     */
    private int pointerX, pointerY;

    /**
     * 构造函数.
     */
    public UIButton() {
        super();
        this.layout = new LOButton();
        this.buttonState = ButtonState.RELEASE;
        // -1 means no pointer holds the button; a pointer is captured only by a down inside the
        // rect.
        this.pointerId = -1;
    }

    /**
     * 构造函数.
     *
     * @param iButtonType 按钮类型.
     */
    public UIButton(int iButtonType) {
        super();
        this.layout = new LOButton();
        this.layout.type = iButtonType;
        this.buttonState = ButtonState.RELEASE;
        this.pointerId = -1;
    }


    /**
     * 构造函数.
     *
     * @param layoutButton 按钮布局.
     */
    public UIButton(LOButton layoutButton) {
        super();
        this.layout = layoutButton;
        // The tag is copied from the layout id, so layoutButton must not be null here.
        this.setTag(this.layout.id);
        this.buttonState = ButtonState.RELEASE;
        this.pointerId = -1;
    }


    /**
     * 释放资源.
     */
    @Override
    public void release() {
        // Bitmaps are only unreferenced here; after this the layout getters must not be called.
        super.release();
        this.layout = null;
        this.backgroundSrc = null;
        this.normalSrc = null;
        this.pressSrc = null;
        this.smoothSrc = null;
    }

    /**
     * 响应触屏事件.
     *
     * @param event 触屏事件.
     * @return 是否被按钮处理.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = false;
        // -1 tells the caller no pointer index was handled. Each branch that accepts or rejects a
        // pointer overwrites it with that pointer's index, while a touch outside the rect by a
        // pointer that is not captured leaves it at -1.
        this._iActionIndex = -1;
        // For pointer down and up events the acting pointer's index sits in the high byte. For
        // example, action 0x0105 gives index 1 here, and masked action ACTION_POINTER_DOWN (5)
        // below.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int maskedAction = event.getAction();
        maskedAction = maskedAction & MotionEvent.ACTION_MASK;

        int touchId = event.getPointerId(actionIndex); //获取多点触屏的ID
        // Below API 5 (ECLAIR) only pointer 0 is read. From ECLAIR on, the coordinates of the
        // acting pointer are used.
        int touchX = (int) (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR ? event.getX(actionIndex) : event.getX(0));
        int touchY = (int) (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR ? event.getY(actionIndex) : event.getY(0));

        /**
         * 处理某个手指在屏幕上移动
         */
        if (maskedAction == MotionEvent.ACTION_MOVE) {
            // A move event carries no acting index, so look for the held pointer among all
            // pointers and act for it; if it is absent, index 0 stays.
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (event.getPointerId(i) == this.pointerId) {
                    touchX = (int) (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR ? event.getX(i) : event.getX(0));
                    touchY = (int) (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR ? event.getY(i) : event.getY(0));
                    touchId = this.pointerId;
                    actionIndex = i;
                    break;
                }
            }
        }

        //按钮区域
        Rect buttonRect = this.getRect();

		/*
         * 处理手指落在按钮区域
		 */
        if (touchX >= buttonRect.left && touchX <= buttonRect.right && touchY >= buttonRect.top
                && touchY <= buttonRect.bottom) {

			/*
             * 只处理pointerId 相同的点
			 */
            if (this.pointerId != -1 && this.pointerId != touchId) {
                // Another pointer already holds the button, so this one is refused, but its index
                // is still reported through _iActionIndex.
                this._iActionIndex = actionIndex;
                return false;
            } else if (this.pointerId != -1 && this.pointerId != touchId) {
                LogManager.ErrorLog(this.getClass(), "pointerId != -1, is " + this.pointerId + "touchId=" + touchId + ",but run to here ?");
                this._iActionIndex = actionIndex;
                return false;
            }


            // A down captures the pointer. An up with the same id fires the click. A move counts
            // only while a pointer is captured.
            switch (maskedAction) {
                case MotionEvent.ACTION_DOWN:  //第一个手指按下
                case MotionEvent.ACTION_POINTER_DOWN:   //其他手指按下
                case MotionEvent.ACTION_POINTER_2_DOWN: //other touch
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    // The pointer is captured so that later moves and the up are matched to it;
                    // pointerX and pointerY keep the press point.
                    this.pointerId = touchId;
                    this.pointerX = touchX;
                    this.pointerY = touchY;
                    this.buttonState = ButtonState.PRESSED;
                    // The state is PRESSED before onTouchBegan runs, so the callback and the next
                    // onDraw both see the pressed look.
                    this.onTouchBegan(this, event);
                    this._iActionIndex = actionIndex;
                    bRet = true;
                    break;
                case MotionEvent.ACTION_UP:  // 最后一个手指离开屏幕。
                case MotionEvent.ACTION_POINTER_UP:   //a old touch with the other touches.
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_POINTER_3_UP:

                    //起点和终点在按钮内.
                    LogManager.Debug(UIButton.class, "onTouchEvent,name=" + this.name + ",action=click");

                    //判断按下和抬起时候的ID是否是同一个点
                    if (touchId != this.pointerId) {
                        // Reached only when no pointer was captured, for example when the finger
                        // went down outside the rect and was lifted inside. No click fires and
                        // false is returned.
                        LogManager.ErrorLog(this.getClass(), "should be up, but not the same point.");
                        this._iActionIndex = -1;
                        bRet = false;
                    } else {
                        // onTouchEnded runs first, then the state flips to RELEASE and onExecute
                        // fires. pointerId is cleared last, so both callbacks still see the
                        // captured id.
                        this.onTouchEnded(this, event);
                        this.buttonState = ButtonState.RELEASE;
                        this.onExecute(this);
                        this.pointerId = -1;
                        this._iActionIndex = actionIndex;
                        bRet = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    /**
                     * 如果之前没有接收点击事件，那么就不处理点击后的移动事件
                     */
                    if(pointerId != -1) {
                        // SMOOTHING lasts until the up. onDraw shows smoothSrc, else pressSrc,
                        // else the darkened normal bitmap.
                        this.buttonState = ButtonState.SMOOTHING;
                        this.onTouchMoved(this, event);
                        this._iActionIndex = actionIndex;
                        bRet = true;
                    }
                    break;
                default:
                    // Other actions inside the rect are consumed without any state change or
                    // callback.
                    this._iActionIndex = actionIndex;
                    bRet = true;
                    break;
            }
        } else {
            /**
             * 手指范围区域
             */
            if (this.pointerId != -1 && this.pointerId == touchId) {
                // Outside the rect only the captured pointer is followed. A move keeps the current
                // state and calls onTouchMoved. An up resets to RELEASE and calls onTouchEnded but
                // not onExecute, so dragging off the button cancels the click.
                if (Tool.isTouchMove(maskedAction)) {
                    LogManager.Debug(this.getClass(), "out of Button,ACTION_MOVE");
                    this.onTouchMoved(this, event);
                } else if (Tool.isTouchUp(maskedAction)) {
                    this.buttonState = ButtonState.RELEASE;
                    LogManager.Debug(this.getClass(), "out of Button,ACTION_UP");
                    this.onTouchEnded(this, event);
                    // Clearing the id frees the button for the next down.
                    this.pointerId = -1;
                } else {
                    LogManager.ErrorLog(this.getClass(), "unkown action=" + maskedAction);
                }
                this._iActionIndex = actionIndex;
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 绘画函数.
     *
     * @param canvas 画布.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // A hidden or gone button draws nothing, not even its background.
        if(this.getVisibility() != View.VISIBLE) {
            return;
        }

        // The background is drawn first, under the state bitmap.
        if (this.backgroundSrc != null) {
            canvas.drawBitmap(this.backgroundSrc, null, this.calculateRect(this.backgroundSrc), this.paint);
        }

        switch (this.buttonState) {
            case PRESSED:
                if (this.pressSrc != null) {
                    canvas.drawBitmap(this.pressSrc, null, this.calculateRect(this.pressSrc), this.paint);
                } else if (this.normalSrc != null) {//没有按下高亮资源

                    //自定义高亮
                    ColorMatrix cMatrix = new ColorMatrix();
                    // The colour matrix scales red, green and blue by 0.53 and keeps alpha, so a
                    // white channel of 255 becomes about 135.
                    cMatrix.set(new float[]{0.53f, 0, 0, 0, 0, 0, 0.53f, 0, 0, 0, 0, 0, 0.53f, 0, 0, 0, 0, 0, 1, 0});
                    ColorFilter filter = new ColorMatrixColorFilter(cMatrix);//设置滤镜对象

                    // All draws use the same paint, so its filter is saved and restored; otherwise
                    // later draws would stay darkened.
                    ColorFilter colorFilterSaved = this.paint.getColorFilter();
                    this.paint.setColorFilter(filter);
                    canvas.drawBitmap(this.normalSrc, null, this.calculateRect(this.normalSrc), this.paint);//绘图
                    this.paint.setColorFilter(colorFilterSaved);
                }
                break;
            case SMOOTHING:
                // Fallback order for SMOOTHING is smoothSrc, then pressSrc, then normalSrc
                // darkened as in PRESSED.
                if (this.smoothSrc != null) {
                    canvas.drawBitmap(this.smoothSrc, null, this.calculateRect(this.smoothSrc), this.paint);
                } else if (this.pressSrc != null) {
                    canvas.drawBitmap(this.pressSrc, null, this.calculateRect(this.pressSrc), this.paint);
                } else if (this.normalSrc != null) {
                    //自定义高亮
                    ColorMatrix cMatrix = new ColorMatrix();
                    cMatrix.set(new float[]{0.53f, 0, 0, 0, 0, 0, 0.53f, 0, 0, 0, 0, 0, 0.53f, 0, 0, 0, 0, 0, 1, 0});
                    ColorFilter filter = new ColorMatrixColorFilter(cMatrix);//设置滤镜对象

                    ColorFilter colorFilterSaved = this.paint.getColorFilter();
                    this.paint.setColorFilter(filter);
                    canvas.drawBitmap(this.normalSrc, null, this.calculateRect(this.normalSrc), this.paint);//绘图
                    this.paint.setColorFilter(colorFilterSaved);
                }
                break;
            case RELEASE:
                // In RELEASE only normalSrc is drawn; if it is null, only the background shows.
                if (this.normalSrc != null) {
                    canvas.drawBitmap(this.normalSrc, null, this.calculateRect(this.normalSrc), this.paint);
                }
                break;
        }
    }

    /**
     * 获取按钮类型.
     *
     * @return 按钮类型.
     */
    public int getType() {
        return this.layout.type;
    }

    /**
     * 获取场景ID.
     *
     * @return 场景ID.
     */
    public int getLaunchSceneId() {
        return this.layout.launchSceneId;
    }

    /**
     * 获取状态.
     *
     * @return 状态.
     */
    public ButtonState getState() {
        return this.buttonState;
    }

    /**
     * 设置背景.
     *
     * @param bitmap 位图.
     */
    public void setBackground(Bitmap bitmap) {
        this.backgroundSrc = bitmap;
    }

    /**
     * 设置普通图.
     *
     * @param bitmap 位图.
     */
    public void setNormalSrc(Bitmap bitmap) {
        // Null is accepted for any bitmap setter; onDraw skips a missing bitmap or falls back to
        // another one.
        this.normalSrc = bitmap;
    }

    /**
     * 设置按下状态图.
     *
     * @param bitmap 位图.
     */
    public void setPressedSrc(Bitmap bitmap) {
        this.pressSrc = bitmap;
    }

    /**
     * 设置光滑状态图.
     *
     * @param bitmap 位图.
     */
    public void setSmoothSrc(Bitmap bitmap) {
        this.smoothSrc = bitmap;
    }

    /**
     * 获取声音ID.
     *
     * @return 声音ID.
     */
    public String getSoundId() {
        return this.layout.soundId;
    }

    private Rect calculateRect(Bitmap bitmap) {
        // The bitmap argument is not used, so every bitmap is stretched to fill the whole button
        // rect whatever its own size.
        return getRect();
    }
}
