/*
 * Hosts a list of UIView children on a SurfaceView, repainting them from a DrawThread about every
 * 30 ms and sending touches to them topmost first. surfaceCreated starts the thread and, unless
 * the surface is returning from a pause, resets the touch flags and calls onSurfaceCreated.
 * surfaceDestroyed calls onSurfaceDestroyed, stops and joins the thread, and then calls release
 * unless paused. Calling setPause(true) before a destroy therefore keeps the children for the next
 * create. Subclasses supply the UISurfaceViewCallback hooks.
 */
package com.belbevo.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belbevo.Framework.LogManager;

import java.util.ArrayList;

public abstract class UISurfaceView extends SurfaceView implements SurfaceHolder.Callback, UISurfaceViewCallback, UISurfaceViewInterface {

    /**
     * Children in draw order: the last one added is drawn on top and gets touches first. Drawing,
     * adding, removing and clearing synchronize on this list because the draw thread walks it
     * while other code changes it.
     */
    private ArrayList<UIView> childViews = new ArrayList<UIView>();

    private boolean isTouchable = true;

    private int touchSensitivity = 0;

    /**
     * When true, touches are swallowed without reaching any child; surfaceCreated clears it on a
     * fresh start.
     */
    public boolean isReleased = false;

    private DrawThread _thread = null;

    private Bitmap m_BitmapBackground = null;

    /**
     * Set through setPause before the surface goes away to keep the children across a destroy and
     * create; surfaceCreated clears it.
     */
    private boolean m_bPause = false;

    Paint backgroundPaint = new Paint();

    /**
     * Surface bounds for the background. The constructor's value uses the pre-layout size, so
     * surfaceCreated and surfaceChanged replace it.
     */
    Rect rect = null;

    public UISurfaceView(Context context) {
        super(context);

        this.touchSensitivity = 0;
        this.getHolder().addCallback(this);
        this.m_bPause = false;
        this.rect = new Rect(0, 0, getWidth(), getHeight());
        // Opaque black fill, used when no background bitmap is set.
        backgroundPaint.setARGB(255, 0, 0, 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.rect = new Rect(0, 0, width, height);
        this.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.rect = new Rect(0, 0, getWidth(), getHeight());
        // A resumed surface skips the creation hook and keeps its flags, since its children were
        // never released.
        if (!this.m_bPause) {
            this.isReleased = false;
            this.isTouchable = true;
            this.onSurfaceCreated(holder);
        }
        m_bPause = false;
        // Only one draw thread runs per surface.
        if (this._thread == null) {
            this._thread = new DrawThread(holder, this);
            this._thread.setRunning(true);
            this._thread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogManager.Debug(UISurfaceView.class, "UISurfaceView:surfaceDestroyed -- Start");

        this.onSurfaceDestroyed(holder);

        if (this._thread != null) {
            // join is retried on interrupt so the thread has stopped drawing before the surface is
            // released.
            boolean retry = true;
            this._thread.setRunning(false);
            while (retry) {
                try {
                    this._thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }

            }
            this._thread = null;
        }
        // On pause the children stay; only a full destroy calls release.
        if (m_bPause) {
            LogManager.Debug(UISurfaceView.class, "UISurfaceView:surfaceDestroyed(Pause) -- End");
            return;
        }
        Canvas canvas = null;
        try {
            // release runs under the same holder lock the draw thread uses. lockCanvas may return
            // null here, and then nothing is posted.
            canvas = holder.lockCanvas();
            synchronized (holder) {
                this.release();
            }
        } finally {
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
        LogManager.Debug(UISurfaceView.class, "UISurfaceView:surfaceDestroyed -- End");
    }

    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            LogManager.ErrorLog(this.getClass(), "UISurfaceView::onDraw -- 1");
        } else if (rect == null) {
            LogManager.ErrorLog(this.getClass(), "UISurfaceView::onDraw -- 2");
        } else if (backgroundPaint == null) {
            LogManager.ErrorLog(this.getClass(), "UISurfaceView::onDraw -- 3");
        } else {
            // save and restore keep the background drawing from changing the canvas state the
            // children receive.
            int count = canvas.save();
            if (m_BitmapBackground != null) {
                canvas.drawBitmap(m_BitmapBackground, null, rect, backgroundPaint);
            } else {
                canvas.drawRect(rect, backgroundPaint);
            }
            canvas.restoreToCount(count);
            if (this.childViews == null) {
                super.onDraw(canvas);
            } else {
                synchronized (this.childViews) {
                    // Children draw in list order, and an exception from one skips the rest for
                    // this frame but not later frames. An empty list returns before super.onDraw.
                    if (this.childViews.size() > 0) {
                        try {
                            for (UIView childView : this.childViews) {
                                childView.onDraw(canvas);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        return;
                    }
                }
                super.onDraw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.childViews == null) {
            return false;
        }
        if (this.isReleased || !this.isTouchable) {
            return true;
        }

        int size = this.childViews.size();
        // Walks from the last child added, the topmost, and stops at the first that consumes the
        // event. True is always returned so the view keeps receiving the gesture.
        for (int i = size - 1; i >= 0; i--) {
            UIView childView = this.childViews.get(i);
            if (childView != null) {
                if (childView.onTouchEvent(event)) {
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void requestDraw() {

    }

    @Override
    public void release() {
        LogManager.ErrorLog(UISurfaceView.class, "UISurfaceView::release");
    }

    @Override
    public ArrayList<UIView> getChildViews() {
        // Returns the live list; callers that change it should hold its lock.
        return this.childViews;
    }

    @Override
    public void setTouchSensitivity(int touchSensitivity) {
        // Stored for children added later and pushed to each current one.
        this.touchSensitivity = touchSensitivity;

        if (this.childViews != null) {
            for (UIView childView : this.childViews) {
                if (childView != null) {
                    childView.setTouchSensitivity(touchSensitivity);
                }
            }
        }
    }

    @Override
    public void setTouchable(boolean touchable) {
        this.isTouchable = touchable;
    }

    @Override
    public void addView(UIView view) {
        if (view != null) {
            view.setTouchSensitivity(this.touchSensitivity);
            if (this.childViews != null) {
                synchronized (this.childViews) {
                    this.childViews.add(view);
                }
            }
            view.surfaceView = this;
        }
    }

    @Override
    public void removeView(UIView view) {
        if (this.childViews != null) {
            synchronized (this.childViews) {
                if (this.childViews != null) {
                    // Matches by identity, releases the child and returns at once, so the loop
                    // never continues over the changed list.
                    for (UIView childView : this.childViews) {
                        if (childView == view) {
                            childView.release();
                            this.childViews.remove(childView);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void removeAllView() {
        if (this.childViews != null) {
            synchronized (this.childViews) {
                if (this.childViews != null) {
                    for (UIView childView : this.childViews) {
                        if (childView != null) {
                            childView.release();
                        }
                    }

                    this.childViews.clear();
                    System.gc();
                }
            }
        }
    }

    @Override
    public void hideAllView() {
        if (this.childViews != null) {
            // The children stay in the list; only their visibility changes.
            for (UIView childView : this.childViews) {
                if (childView != null) {
                    childView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setPause(boolean bFlag) {
        this.m_bPause = bFlag;
    }

    /**
     * Repaints about every 30 ms plus draw time until setRunning(false). _run is volatile so the
     * thread sees the stop request from surfaceDestroyed.
     */
    class DrawThread extends Thread {
        private SurfaceHolder _surfaceHolder = null;
        private UISurfaceView _UISurfaceView = null;
        private volatile boolean _run = false;

        public DrawThread(SurfaceHolder surfaceHolder, UISurfaceView clsUISurfaceView) {
            this._surfaceHolder = surfaceHolder;
            this._UISurfaceView = clsUISurfaceView;
        }

        public void setRunning(boolean run) {
            this._run = run;
        }

        @Override
        public void run() {
            while (this._run) {
                Canvas canvas = null;
                try {
                    // Locks the whole surface. A null canvas is passed to onDraw, which logs it,
                    // and the finally block posts only a real canvas.
                    canvas = this._surfaceHolder.lockCanvas(null);
                    synchronized (this._surfaceHolder) {
                        this._UISurfaceView.onDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        this._surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
