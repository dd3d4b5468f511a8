/*
 * Draws a filled bar that grows from the left across the view's height and animates its width to a
 * target. fill starts a ValueAnimator whose updates store the current width and redraw, and onDraw
 * paints the rectangle up to that width.
 */
package jp.co.talvito.rfmeister;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 電池残量ビュークラス
 */

public class BatteryView extends View {
    private static final String TAG = "BatteryView";

    private final Context mContext;
    private Paint mPaint;
    private ValueAnimator mAnimator;
    private int mWidth = 0;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        mPaint = new Paint();

        // The bar colour comes from a colour resource resolved against the context's theme.
        mPaint.setColor(mContext.getResources().getColor(R.color.colorBatteryBg, mContext.getTheme()));

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The fill style replaces the stroke style set just above, so the bar is drawn solid; the
        // stroke cap has no effect on a filled rectangle.
        mPaint.setStyle(Paint.Style.FILL);
        mAnimator = new ValueAnimator();
    }

    public void fill(int width) {
        // Animates from 1 to width - 1 over 2 seconds; for example fill(100) grows the bar from 1
        // to 99 pixels.
        startAnimator(1, width - 1, 2000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is inset by one pixel at the left, top and bottom.
        canvas.drawRect(1, 1, mWidth, getHeight() - 1, mPaint);
    }

    private void startAnimator(int start, int end, long duration) {
        // Each call makes a new animator and does not stop the previous one.
        mAnimator = ValueAnimator.ofInt(start, end);
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(valueAnimator -> {
            mWidth = (int) valueAnimator.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }
}
