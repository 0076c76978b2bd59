/*
 * Moves and resizes this ImageView's own frame so the image keeps covering a crop box of clipWidth
 * by clipHeight centered in an area of screenW by screenH. onTouchEvent switches between DRAG and
 * ZOOM modes. Drags go through setPosition, which clamps the edges so the box stays covered. Zoom
 * steps go through setScale, which grows or shrinks each side by a fixed fraction and sets
 * isTooSmall when a shrink leaves the box uncovered. On finger up, restoreScale refits a too-small
 * image, the final bounds are recorded and the optional listener is told. setWidthHeight should be
 * called before touches, because the clamping is computed from it.
 */
package com.brireria.baby.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.LayoutUtil;

public class CutCoverImageView extends ImageView {
    /**
     * Optional listener; every call to it is guarded by a null check.
     */
    private CutActionEventListerner actionEventListerner;
    //触碰后的坐标
    private int moveTop = -1;
    private int moveLeft = -1;
    private int moveRight = -1;
    private int moveBottom = -1;
    //缩放后的坐标
    private int scaleTop = -1;
    private int scaleLeft = -1;
    private int scaleRight = -1;
    private int scaleBottom = -1;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    //放大和缩小常量
    static final int BIGGER = 3;
    static final int SMALLER = 4;
    private int mode = NONE;
    /**
     * Pixel distance between two fingers; beforeLenght advances only when a zoom step is applied,
     * so small changes add up across events.
     */
    private float beforeLenght, afterLenght;//两触点距离
    private float initLenght;//两触点距离
    /**
     * Fraction of the current size added to or removed from each side per step, e.g. width 1000
     * gains 40 px on each side and becomes 1080.
     */
    private float scale = 0.04f;
    private Canvas canvas;
    private TranslateAnimation trans;

    /**
     * Default crop box size of 240 dp in pixels; setClipArea replaces it.
     */
    private int clipWidth = LayoutUtil.GetPixelByDIP(getContext(),240);//剪切边框的宽度
    private int clipHeight = LayoutUtil.GetPixelByDIP(getContext(),240);//剪切边框的高度
    /**
     * Zero until setWidthHeight; the crop box is centered in this area, not in the parent's
     * measured size.
     */
    private int screenW;//屏幕宽度
    private int screenH;//屏幕高度


    /**
     * Set by a shrink step that uncovers the box; cleared by restoreScale.
     */
    private boolean isTooSmall = false;
    private boolean upLayout = false;

    public CutCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    public CutActionEventListerner getActionEventListerner() {
        return actionEventListerner;
    }

    public void setActionEventListerner(
            CutActionEventListerner actionEventListerner) {
        this.actionEventListerner = actionEventListerner;
    }

    /**
     * start_x/start_y hold where the finger grabbed the view; stop_x/stop_y hold the last raw
     * screen point. All default to 0.
     */
    private int start_x, start_y, stop_x, stop_y = 0;
    private int action;
    private Context context;


    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public void setWidthHeight(int w, int h) {
        this.screenH = h;
        this.screenW = w;
    }

    public void setClipArea(int width,int hight){
        clipWidth = width;
        clipHeight = hight;
    }

    /**
     * Euclidean distance between pointers 0 and 1; callers use it only when a second pointer is
     * down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        action = event.getAction();
        // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                stop_x = (int) event.getRawX();
                stop_y = (int) event.getRawY();
                start_x = (int) event.getX();
                // Raw y minus the view's top is the grab offset, e.g. raw 500 with top 200 gives
                // 300; a later raw y of 540 then yields a new top of 240.
                start_y = stop_y - this.getTop();
                if (event.getPointerCount() == 2) {
                    beforeLenght = spacing(event);
                    initLenght = beforeLenght;
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;

                // The image is refit before its bounds are recorded, so the recorded bounds are
                // the corrected frame.
                if (isTooSmall) {
                    restoreScale();
                }

                moveLeft = getLeft();
                moveRight = getRight();
                moveBottom = getBottom();
                moveTop = getTop();

                if (actionEventListerner != null) {
                    upLayout = true;
                    actionEventListerner.doActionUp();
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture; the remaining finger does nothing until
                // a new ACTION_DOWN.
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    int x = stop_x - start_x;
                    int y = stop_y - start_y;
                    setPosition(x, y);
                    // setPosition above used the previous event's raw point; the current point is
                    // stored only for the next move.
                    stop_x = (int) event.getRawX();
                    stop_y = (int) event.getRawY();
                } else if (mode == ZOOM) {
                    // Spacings of 10 px or less are ignored. A change of 5 px or less neither
                    // scales nor resets the baseline: with a baseline of 200, reaching 204 does
                    // nothing, and reaching 206 applies one step and sets the baseline to 206.
                    if (spacing(event) > 10f) {
                        afterLenght = spacing(event);
                        float gapLenght = afterLenght - beforeLenght;
                        if (gapLenght == 0) {
                            break;
                        } else if (Math.abs(gapLenght) > 5f) {

                            if (gapLenght > 0) {
                                // Each step has the same 4% size regardless of how far the fingers
                                // moved.
                                this.setScale(scale, BIGGER);
                            } else {
                                this.setScale(scale, SMALLER);
                            }
                            beforeLenght = afterLenght;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (spacing(event) > 10f) {
                    mode = ZOOM;
                    beforeLenght = spacing(event);
                    initLenght = beforeLenght;
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Fits the image so its shorter side matches the crop box, keeps the drawable's aspect ratio
     * and centers it. For a 800x600 bitmap, clipHeight 480 and a 1080x1920 area, the frame is 220,
     * 720, 860, 1200. Square images take the else branch.
     */
    public void restoreScale() {

        Bitmap bitmap = ImageUtils.drawableToBitmap(this.getDrawable());

        if (bitmap.getWidth() > bitmap.getHeight()) {
            int t = (screenH - clipHeight) / 2; //图片上下顶部
            int b = t + clipHeight; //图片上下底部
            int w = clipHeight * bitmap.getWidth() / bitmap.getHeight();
            int l = (screenW - w) / 2;
            int r = l + w;
            setFrame(l, t, r, b);
        } else {
            int l = (screenW - clipWidth) / 2;
            int r = l + clipWidth;

            // Multiplying before dividing keeps integer precision in the scaled height.
            int h = clipWidth * bitmap.getHeight() / bitmap.getWidth();
            int t = (screenH - h) / 2;
            int b = t + h;
            setFrame(l, t, r, b);
        }
        isTooSmall = false;
    }

    /**
     * The listener gets the raw step before any bounds change. BIGGER pushes every edge outward by
     * temp times the current width or height.
     */
    private void setScale(float temp, int flag) {
        if (actionEventListerner != null) {
            actionEventListerner.setScale(temp, flag);
        }
        if (flag == BIGGER) {// 用于改变左上和右下坐标，即放大
            scaleLeft = this.getLeft() - (int) (this.getWidth() * temp);
            scaleTop = this.getTop() - (int) (this.getHeight() * temp);
            scaleRight = this.getRight() + (int) (this.getWidth() * temp);
            scaleBottom = this.getBottom() + (int) (this.getHeight() * temp);
            // The offsets are computed from the size before setFrame changes it, so they match the
            // stored scale bounds.
            this.setFrame(this.getLeft() - (int) (this.getWidth() * temp),
                    this.getTop() - (int) (this.getHeight() * temp),
                    this.getRight() + (int) (this.getWidth() * temp),
                    this.getBottom() + (int) (this.getHeight() * temp));
        } else if (flag == SMALLER) {// 用于改变左上和右下坐标，即缩小
            // The shrunken frame is applied even when it uncovers the box; the flag only makes
            // restoreScale refit it on finger up.
            int l = this.getLeft() + (int) (this.getWidth() * temp);
            int t = this.getTop() + (int) (this.getHeight() * temp);
            int r = this.getRight() - (int) (this.getWidth() * temp);
            int b = this.getBottom() - (int) (this.getHeight() * temp);
            int w = r - l;
            int h = b - t;

            if (w < clipWidth) {
                isTooSmall = true;
            }
            if (h < clipHeight) {
                isTooSmall = true;
            }
            // The crop box's top edge is (screenH - clipHeight) / 2; an image top below it leaves
            // a strip of the box uncovered, and the other edge checks work the same way.
            if (t > (screenH - clipHeight) / 2) {
                isTooSmall = true;
            }
            if (l > (screenW - clipWidth) / 2) {
                isTooSmall = true;
            }
            if (b < (screenH - clipHeight) / 2 + clipHeight) {
                isTooSmall = true;
            }
            if (r < (screenW - clipWidth) / 2 + clipWidth) {
                isTooSmall = true;
            }
            scaleLeft = l;
            scaleTop = t;
            scaleRight = r;
            scaleBottom = b;
            this.setFrame(l, t, r, b);
        }

    }

    // x为左边界位置，y为上边界位置，限制图片始终覆盖剪切框
    private void setPosition(int x, int y) {
        // The listener receives x and y before clamping.
        if (actionEventListerner != null) {
            actionEventListerner.setPosition(x, y);
        }
        // Keeps the left edge at or left of the box and the right edge at or right of it, with the
        // same rule vertically. With screenW 1080, clipWidth 720 and width 900, x is limited to
        // the range 0 to 180. If the view is narrower than the box, the last clamp wins and aligns
        // the right edges.
        if (y > (screenH - clipHeight) / 2) {
            y = (screenH - clipHeight) / 2;
        }
        if (x > (screenW - clipWidth) / 2) {
            x = (screenW - clipWidth) / 2;
        }
        if (y < (screenH - clipHeight) / 2 + clipHeight - this.getHeight()) {
            y = (screenH - clipHeight) / 2 + clipHeight - this.getHeight();
        }
        if (x < (screenW - clipWidth) / 2 + clipWidth - this.getWidth()) {
            x = (screenW - clipWidth) / 2 + clipWidth - this.getWidth();
        }
        int r = x + this.getWidth();
        int b = y + this.getHeight();
        moveLeft = x;
        moveTop = y;
        moveRight = r;
        moveBottom = b;
        // Moves the view without changing its size.
        this.layout(x, y, r, b);
    }




    /**
     * Returns the view's drawing cache; the cache stays enabled after the call.
     */
    private Bitmap takeScreenShot() {
        this.setDrawingCacheEnabled(true);
        this.buildDrawingCache();
        Bitmap bitmap = this.getDrawingCache();

        return bitmap;
    }




    /**
     * Callbacks for raw drag positions, zoom steps and finger up.
     */
    public interface CutActionEventListerner {
        public void setScale(float temp, int flag);

        public void setPosition(int x, int y);

        public void doActionUp();
    }
}
