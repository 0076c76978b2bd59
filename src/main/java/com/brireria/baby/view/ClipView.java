/*
 * Draws a translucent black mask over everything except a centered crop frame, then outlines that
 * frame with white lines. Each onDraw recomputes the left, right and top paddings from the view's
 * current size and the clip width and height. The padding getters therefore return the values from
 * the last draw.
 */
package com.brireria.baby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brireria.baby.util.ComUtil;

public class ClipView extends View {
//截取padding
    public int clipPaddingLeft = 150;
    public int clipPaddingRight = 150;

    public int clipPaddingTop = 50;
    //剪切边框的高度
    public int clipHeight = ComUtil.convertDip2Px(getContext(),240);
    //剪切边框的宽度
    public int clipWidth = ComUtil.convertDip2Px(getContext(),240);

    public ClipView(Context context) {
        super(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getClipPaddingLeft() {
        return clipPaddingLeft;
    }

    public int getClipPaddingTop() {
        return clipPaddingTop;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public void setClipWidth(int clipWidth) {
        this.clipWidth = clipWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        // Integer division rounds down, e.g. width 1080 and clipWidth 720 give 180 on each side.
        clipPaddingLeft = (screenWidth - clipWidth) / 2;
        clipPaddingRight = clipPaddingLeft;
        clipPaddingTop = (screenHeight-clipHeight)/2;
        Paint p = new Paint();
        // In ARGB this is black with alpha 0xAA (170 of 255), so the image stays partly visible
        // under the mask.
        p.setColor(0xAA000000);
        //四边形处理
        canvas.drawRect(0, 0, screenWidth, clipPaddingTop, p);
        canvas.drawRect(0, clipPaddingTop, clipPaddingLeft, screenHeight - clipPaddingTop, p);
        // clipPaddingRight always equals clipPaddingLeft at this point, so the right strip mirrors the left one.
        canvas.drawRect(screenWidth - clipPaddingRight, clipPaddingTop, screenWidth, screenHeight - clipPaddingTop, p);
        // The bottom band starts at screenHeight minus the top padding, which is the frame's
        // bottom edge when the leftover height is even.
        canvas.drawRect(0, screenHeight - clipPaddingTop, screenWidth, screenHeight, p);

        Paint line = new Paint();
        line.setColor(Color.WHITE);
        // The four lines are the frame's top, bottom, left and right edges; a fresh Paint has
        // stroke width 0, which draws a one-pixel hairline.
        canvas.drawLine(clipPaddingLeft, clipPaddingTop, clipWidth + clipPaddingLeft, clipPaddingTop, line);
        canvas.drawLine(clipPaddingLeft, clipPaddingTop + clipHeight, clipWidth + clipPaddingLeft, clipPaddingTop + clipHeight, line);
        canvas.drawLine(clipPaddingLeft, clipPaddingTop, clipPaddingLeft, clipPaddingTop + clipHeight, line);
        canvas.drawLine(clipPaddingLeft + clipWidth, clipPaddingTop, clipPaddingLeft + clipWidth, clipPaddingTop + clipHeight, line);

    }
}
