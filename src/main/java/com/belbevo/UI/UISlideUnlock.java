/*
 * Draws a slide-to-unlock handle over a background and turns a one-finger drag along one axis into
 * an unlock callback. onDraw builds three rects once from the layout offsets and the normal image
 * size: the start handle, the unlock threshold and the furthest draw position. onTouchEvent needs
 * the start rect, so touches are ignored until the first draw. A press inside the start rect
 * captures one pointer id, and moves update mLastMovePos. On release, onSlideUnlock fires if that
 * position reached the threshold; otherwise a Handler task animates the handle back. slideState
 * decides whether the pressed image follows the drag or the normal image rests at the start.
 */
package com.belbevo.UI;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.belbevo.Framework.LogManager;
import com.belbevo.Layout.LOSlideUnlock;

/**
 * Subclasses supply onSlideUnlock from the package-level UISlideUnlockCallback, and this class
 * calls it after a successful release.
 */
public abstract class UISlideUnlock extends UIObject implements com.belbevo.UI.UISlideUnlockCallback {

    /**
     * PRESSED and MOVING both draw the pressed image at the drag position. RELEASE draws the
     * normal image in the start rect and is the state between gestures.
     */
    public enum SlideState {
        PRESSED, MOVING, RELEASE
    }

    // 当解锁成功时回调
    public interface UISlideUnlockCallback {
        void onSlideUnlock(UISlideUnlock slideUnlock);
    }

    /**
     * Source of the start_x/start_y offsets, unlockLength, endLength, v_orientation, id,
     * launchSceneId and soundId.
     */
    private LOSlideUnlock layout;

    private Bitmap backgroundSrc;

    /**
     * The three rects are computed on the first draw where the view has a rect and are then
     * cached, so later changes to the view's rect don't move them.
     */
    private Rect rectStart = null;

    private Rect rectUnlock = null;

    private Rect rectEnd = null;

    private Bitmap normalSrc, pressSrc;

    private SlideState slideState;

    /**
     * Press position of the captured pointer. It is set only on press, and a move that still
     * reports exactly this point changes nothing.
     */
    private int pointerX;

    private int pointerY;

    /**
     * Position along the slide axis (x when horizontal, y when vertical) that the handle's far
     * edge follows; resetViewState puts back the 10000 marker.
     */
    private int mLastMovePos = 10000; // drag position

    /**
     * Built with the no-argument constructor, so the return animation is posted to the looper of
     * the thread that created this object.
     */
    private Handler _handler = null;

    /**
     * 控制滑动方向
     **/
    boolean bV_orientation = false;// false:横向，true:竖向

    public UISlideUnlock() {
        this.layout = new LOSlideUnlock();
        // -1 means no pointer is captured; MotionEvent pointer ids are never negative.
        this.pointerId = -1;
        this.slideState = SlideState.RELEASE;
        this._handler = new Handler();
    }

    public UISlideUnlock(LOSlideUnlock layout) {
        this.layout = layout;
        if (this.layout != null) {
            // Zero selects horizontal sliding and any other value vertical.
            if (this.layout.v_orientation == 0) {
                this.bV_orientation = false;
            } else {
                this.bV_orientation = true;
            }
        }

        this.setTag(this.layout.id);
        this.pointerId = -1;
        this.slideState = SlideState.RELEASE;
        this._handler = new Handler();
    }

    @Override
    public void release() {
        super.release();

        this.layout = null;
        this.backgroundSrc = null;
        this.normalSrc = null;
        this.pressSrc = null;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pointer index sits in bits 8 to 15 of the action, e.g. action 0x0105 (a second
        // finger down) gives index 1.
        final int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(actionIndex);
        // From API 5 the acting pointer's coordinates are read; older releases expose only the
        // first pointer.
        int x = (int) ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? event.getX(actionIndex) : event.getX(0));
        int y = (int) ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? event.getY(actionIndex) : event.getY(0));
        // The view's rect limits how far a drag may go along the slide axis.
        final Rect dst = this.getRect();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // getAction() keeps the pointer index, so each index needs its own case; pointer
            // indexes 0 to 2 are matched, and higher ones fall to the final return false.
            case MotionEvent.ACTION_POINTER_DOWN + (1 << 8):
            case MotionEvent.ACTION_POINTER_DOWN + (2 << 8):
                // No start rect exists before the first draw, so such presses go unhandled. The
                // drag position is taken from the press even when it misses the handle.
                if (this.rectStart != null) {

                    if (!this.bV_orientation) {
                        mLastMovePos = x;
                    } else {
                        mLastMovePos = y;
                    }

                    // Only a press inside the start handle captures this pointer and claims the
                    // event. It stops a return animation still running, which would move the new
                    // drag.
                    if (this.rectStart.contains(x, y)) {
                        _handler.removeCallbacks(BackDragImgTask);
                        this.slideState = SlideState.PRESSED;
                        this.pointerId = pointerId;
                        this.pointerX = x; // store last position
                        this.pointerY = y;
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_UP + (1 << 8):
            case MotionEvent.ACTION_POINTER_UP + (2 << 8):
                // Only the lift of the captured pointer ends the drag; other fingers' lifts fall
                // through unhandled.
                if (pointerId == this.pointerId) {
                    // unlock callback

                    if (!this.bV_orientation) {
                        // Passes the lifted pointer's own coordinate, which becomes the starting
                        // point of the return animation if the slide fails.
                        handleActionUpEvent(x);
                    } else {
                        handleActionUpEvent(y);
                    }
                    this.pointerId = -1;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves count only while a pointer is captured. The loop looks up that pointer's
                // current index because indexes shift as other fingers come and go.
                if (this.rectStart != null && this.pointerId != -1) {
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        if (event.getPointerId(i) == this.pointerId) {
                            x = (int) ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? event.getX(i) : event
                                    .getX(0));
                            y = (int) ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) ? event.getY(i) : event
                                    .getY(0));

                            if (x != this.pointerX || y != this.pointerY) {
                                this.slideState = SlideState.MOVING;
                                // Inside the handle the position just follows the finger.
                                if (this.rectStart.contains(x, y)) {
                                    if (!this.bV_orientation) {
                                        mLastMovePos = x;
                                    } else {
                                        mLastMovePos = y;
                                    }
                                    this.slideState = SlideState.MOVING;

                                } else {
                                    // 判断当前位置在规定滑动范围内
                                    if (!this.bV_orientation
                                            && this.slideState == SlideState.MOVING
                                            && x >= dst.left && x <= dst.right) {
                                        // Outside the handle but still within the view, e.g. x =
                                        // 250 in a view spanning 0 to 480, the drag follows the
                                        // finger.
                                        mLastMovePos = x;
                                    } else if (this.bV_orientation
                                            && this.slideState == SlideState.MOVING
                                            && y >= dst.top && y <= dst.bottom) {
                                        mLastMovePos = y;
                                    } else {
                                        // Beyond the view's edge along the slide axis the state
                                        // drops to RELEASE, so the handle is drawn at its start
                                        // while the pointer stays captured. The next move sets
                                        // MOVING again and resumes from the last in-range
                                        // position.
                                        this.slideState = SlideState.RELEASE;
                                    }
                                }
                            }
                            // The event is claimed whenever the captured pointer is found; a move
                            // without that pointer falls through to false.
                            return true;
                        }
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Draws the pressed image so its right edge (bottom when vertical) sits at mLastMovePos,
     * clamped between the start and end rects. E.g. with rectStart.left 20, rectEnd.left 320 and a
     * 60 px image, position 200 draws at x 140, position 50 clamps to 20, and position 500 clamps
     * to 320. Needs pressSrc and both rects non-null.
     */
    private void invalidateDragImg(Canvas canvas) {
        int drawX = 0;
        int drawY = 0;
        if (!this.bV_orientation) {
            drawX = mLastMovePos - this.pressSrc.getWidth();
            drawY = this.rectStart.top;
        } else {
            drawX = this.rectStart.left;
            drawY = mLastMovePos - this.pressSrc.getHeight();
        }

        // 控制不能超过两边
        if (drawX < this.rectStart.left) {
            drawX = this.rectStart.left;
        }
        if (drawX > this.rectEnd.left) {
            drawX = this.rectEnd.left;
        }
        // In horizontal mode rectStart.top equals rectEnd.top, so these clamps keep y fixed; the x
        // clamps do the same in vertical mode.
        if (drawY < this.rectStart.top) {
            drawY = this.rectStart.top;
        }
        if (drawY > this.rectEnd.top) {
            drawY = this.rectEnd.top;
        }

        LogManager.Debug(UISlideUnlock.class, "invalidateDragImg drawXCor " + drawX
                + " and drawYCor" + drawY);

        if (canvas != null) {
            canvas.drawBitmap(this.pressSrc, drawX, drawY, this.paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null || this.getVisibility() != View.VISIBLE) {
            return;
        }

        // Each rect's size comes from normalSrc, so that bitmap must be set before the first draw.
        // The order of these calls doesn't matter because each reads only the view rect and the
        // layout.
        this.calcStartRect();
        this.calcUnlockRect();
        this.calcEndRect();

        if (this.backgroundSrc != null) {
            // The background is scaled into the whole view rect.
            canvas.drawBitmap(this.backgroundSrc, null, this.calculateRect(this.backgroundSrc),
                    this.paint);
        }

        switch (this.slideState) {
            case PRESSED:
                invalidateDragImg(canvas);
                break;

            case MOVING:
                invalidateDragImg(canvas);
                break;

            case RELEASE:
                if (this.normalSrc != null) {
                    // rectStart has the normal image's own size, so the image is drawn unscaled.
                    canvas.drawBitmap(this.normalSrc, null, this.rectStart, this.paint);
                }
                break;
        }
    }

    public int getLaunchSceneId() {
        return this.layout.launchSceneId;
    }

    public void setBackground(Bitmap bitmap) {
        this.backgroundSrc = bitmap;
    }

    public void setNormalSrc(Bitmap bitmap) {
        this.normalSrc = bitmap;
    }

    public void setPressedSrc(Bitmap bitmap) {
        this.pressSrc = bitmap;
    }

    public String getSoundId() {
        return this.layout.soundId;
    }

    /**
     * Returns the view's rect whatever bitmap is passed.
     */
    private Rect calculateRect(Bitmap bitmap) {
        return this.getRect();
    }

    /**
     * Places a rect of the normal image's size at start_x/start_y from the view's top-left, e.g. a
     * view at (0, 100), offsets (20, 10) and a 60x40 image give (20, 110, 80, 150).
     */
    private void calcStartRect() {
        if (this.rectStart == null) {
            Rect dst = this.getRect();
            if (dst != null) {
                int startX1, startY1, startX2, startY2;
                startX1 = dst.left + this.layout.start_x;
                startY1 = dst.top + this.layout.start_y;
                startX2 = startX1 + normalSrc.getWidth();
                startY2 = startY1 + normalSrc.getHeight();

                this.rectStart = new Rect(startX1, startY1, startX2, startY2);
            }
        }
    }

    /**
     * The unlock rect begins unlockLength past the start rect's far edge along the slide axis.
     * E.g. horizontal with view left 0, start_x 20, a 60 px image and unlockLength 200 gives left
     * 280, the coordinate a drag must reach.
     */
    private void calcUnlockRect() {
        if (this.rectUnlock == null) {
            Rect dst = this.getRect();
            if (dst != null) {
                int left, top, right, bottom;
                if (!this.bV_orientation) {
                    left = dst.left + this.layout.start_x + normalSrc.getWidth()
                            + this.layout.unlockLength;
                    top = dst.top + this.layout.start_y;
                    right = left + normalSrc.getWidth();
                    bottom = top + normalSrc.getHeight();

                } else {
                    left = dst.left + this.layout.start_x;
                    top = dst.top + this.layout.start_y + normalSrc.getHeight()
                            + this.layout.unlockLength;
                    right = left + normalSrc.getWidth();
                    bottom = top + normalSrc.getHeight();
                }
                this.rectUnlock = new Rect(left, top, right, bottom);
            }
        }
    }

    /**
     * The end rect lies endLength from the start rect's near edge, and its left (or top) is the
     * furthest the pressed image may be drawn, e.g. start_x 20 and endLength 300 on a view at 0
     * give 320.
     */
    private void calcEndRect() {
        if (this.rectEnd == null) {
            Rect dst = this.getRect();
            if (dst != null) {
                int left, top, right, bottom;
                if (!this.bV_orientation) {
                    left = dst.left + this.layout.start_x + this.layout.endLength;
                    top = dst.top + this.layout.start_y;
                    right = left + normalSrc.getWidth();
                    bottom = top + normalSrc.getHeight();

                } else {
                    left = dst.left + this.layout.start_x;
                    top = dst.top + this.layout.start_y + this.layout.endLength;
                    right = left + normalSrc.getWidth();
                    bottom = top + normalSrc.getHeight();
                }

                this.rectEnd = new Rect(left, top, right, bottom);
            }
        }
    }

    // -----------------------------手势处理-----------------------------------//

    // 滑动释放，处理结果：完成滑动则回调解锁，否则滑动退回
    private void handleActionUpEvent(int iPos) {
        LogManager.Debug(UISlideUnlock.class, "handleActionUpEvent : mLastMovePos -->"
                + mLastMovePos + "   end = " + this.rectUnlock.left);

        // Success is judged from mLastMovePos, the last in-range drag position, not from the lift
        // point. E.g. with threshold 280, a last position of 300 unlocks even if the finger lifted
        // outside the view.
        boolean isSuccess = false;

        // 滑动到解锁位置
        if (!this.bV_orientation) {
            if (mLastMovePos - this.rectUnlock.left >= 0) {
                isSuccess = true;
            }
        } else {
            if (mLastMovePos - this.rectUnlock.top >= 0) {
                isSuccess = true;
            }
        }

        if (isSuccess) {
            // The callback runs before the reset, so during it slideState still holds its drag
            // value.
            this.onSlideUnlock(this);
            LogManager.Debug(UISlideUnlock.class, "handleActionUpEvent:unlock success!!!");
            this.resetViewState();
        } else {
            // On failure the animation starts from where the finger lifted.
            mLastMovePos = iPos; // 当前位置
            int distance = 0;

            if (!this.bV_orientation) {
                // distance is how far past the start handle's far edge the finger lifted. E.g.
                // with rectStart.right 80, a lift at 200 gives 120 and the handle slides back; a
                // lift at 50 gives -30 and it snaps back at once.
                distance = iPos - this.rectStart.right;
            } else {
                distance = iPos - this.rectStart.bottom;
            }

            LogManager.Debug(UISlideUnlock.class, "handleActionUpEvent : mLastMovePos -->"
                    + mLastMovePos + " distance -->" + distance);

            if (distance >= 0) {
                _handler.postDelayed(BackDragImgTask, BACK_DURATION);
            } else {
                this.resetViewState();
            }

        }
    }

    private static int BACK_DURATION = 20;// 20 millis

    /**
     * Each step moves back (int)(20 * 0.7) = 14 px, about 0.7 px per ms, on either axis.
     */
    private static float VE_HORIZONTAL = 0.7f;

    /**
     * Steps mLastMovePos back 14 px per tick and reposts itself until within 8 px of the start
     * handle's far edge. E.g. from 200 with rectStart.right 80 it takes 8 ticks, about 160 ms, and
     * ends at 88; a new press inside the handle removes it.
     */
    private Runnable BackDragImgTask = new Runnable() {

        @Override
        public void run() {
            mLastMovePos -= (int) (BACK_DURATION * VE_HORIZONTAL);

            boolean isArrivePos = false;

            // 判断是否到原始位置了
            if (!UISlideUnlock.this.bV_orientation) {
                // The animation only moves back, so it stops once within 8 px of the edge or past
                // it; a release just past the edge steps past the edge at once.
                if (mLastMovePos - rectStart.right <= 8) {
                    isArrivePos = true;
                }
            } else {
                if (mLastMovePos - rectStart.bottom <= 8) {
                    isArrivePos = true;
                }
            }

            if (isArrivePos) {
                resetViewState();
            } else {
                _handler.postDelayed(BackDragImgTask, BACK_DURATION);
            }
        }

    };

    /**
     * The marker position together with RELEASE makes onDraw show the normal image in the start
     * rect.
     */
    private void resetViewState() {
        // 重置视图状态(drag position and state)
        mLastMovePos = 10000;
        slideState = SlideState.RELEASE; // 恢复到正常状态
    }
}
