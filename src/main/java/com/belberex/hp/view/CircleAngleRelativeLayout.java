/*
 * Draws a RelativeLayout with all four corners cut round. init sets the corner radii and two
 * paints once; each draw renders the layout and its children into a bitmap, has the four corner
 * helpers erase the area outside each quarter ellipse, then copies the bitmap to the real canvas.
 * The corner helpers read roundWidth, roundHeight and the current view size, and must run on the
 * offscreen canvas after super.draw so they cut what was drawn.
 */
package com.belberex.hp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.belberex.hp.R;

/**
 * 继承自RelativeLayout的带圆角效果的RelativeLayout，实现原理是通过覆盖其draw方法，
 * 先将视图绘制到离屏Bitmap上，再通过drawPath在视图的四个角
 * 擦除出圆角，最后将Bitmap绘制到画布上。
 */
public class CircleAngleRelativeLayout extends RelativeLayout {
    private Paint paint;
    private Paint bitmapPaint;
    /**
     * Horizontal and vertical corner radii in pixels; 20 is only a starting value that init
     * replaces, either as the XML fallback or scaled by density.
     */
    private int roundWidth = 20;// 圆角的默认宽度
    private int roundHeight = 20;// 圆角的默认高度

    public CircleAngleRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CircleAngleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleAngleRelativeLayout(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressLint("Recycle")
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleAngleRelativeLayout);
            // From XML the size is read in pixels, and when an attribute is absent the unscaled 20
            // pixels is the fallback.
            roundWidth = a.getDimensionPixelSize(R.styleable.CircleAngleRelativeLayout_roundWidth, roundWidth);
            roundHeight = a.getDimensionPixelSize(R.styleable.CircleAngleRelativeLayout_roundHeight, roundHeight);
        } else {
            // Without attributes the 20 is treated as dp: at density 2.0 each radius becomes 40
            // pixels.
            float density = context.getResources().getDisplayMetrics().density;
            roundWidth = (int) (roundWidth * density);
            roundHeight = (int) (roundHeight * density);
        }
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // DST_OUT clears the destination wherever this paint draws, in proportion to its alpha;
        // opaque white clears fully, so the colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapPaint = new Paint();
        // No xfermode means the default source-over, so the transparent corners of the bitmap let
        // whatever is behind the view show through.
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing offscreen first means the erased corners become transparent pixels in this
        // bitmap rather than holes in the target canvas. ARGB_8888 keeps the alpha they need.
        // createBitmap throws for a zero width or height, so such a layout, which has no corners
        // to cut, draws as it is. A fresh bitmap is made and recycled on every draw.
        if (getWidth() == 0 || getHeight() == 0) {
            super.draw(canvas);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The bitmap holds the background and all children, so the corner cuts below apply to
        // children as well.
        super.draw(bitmapCanvas);
        drawLeftUp(bitmapCanvas);
        drawRightUp(bitmapCanvas);
        drawLeftDown(bitmapCanvas);
        drawRightDown(bitmapCanvas);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        bitmap.recycle();
    }

    // 绘制左上角
    private void drawLeftUp(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, roundHeight);
        path.lineTo(0, 0);
        path.lineTo(roundWidth, 0);
        // The path goes from the left edge to the corner, along the top to (roundWidth, 0), then
        // along the oval from its top point at -90 degrees counterclockwise to its left point (0,
        // roundHeight); closing it leaves the sliver between corner and curve. With both radii 40
        // the oval is 80 by 80 at the origin.
        path.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
        path.close();
        canvas.drawPath(path, paint);
    }

    // 绘制左下角
    private void drawLeftDown(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - roundHeight);
        path.lineTo(0, getHeight());
        path.lineTo(roundWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - roundHeight * 2, 0 + roundWidth
                * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    // 绘制右下角
    private void drawRightDown(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - roundWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - roundHeight);
        path.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight()
                - roundHeight * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    // 绘制右上角
    private void drawRightUp(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), roundHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - roundWidth, 0);
        path.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(),
                0 + roundHeight * 2), -90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }
}
