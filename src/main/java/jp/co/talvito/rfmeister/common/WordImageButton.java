/*
 * Draws the button's content description as centred text over the image. A word too wide for the
 * padded width is split into two lines, and if the first line still does not fit, the text is
 * shrunk to fit. The text is grey while the button is disabled.
 */
package jp.co.talvito.rfmeister.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * 画像ボタンの画像の上に、ボタンの語(contentDescription)を書く.
 * ボタン画像は仮の図形なので、何のボタンかは語で示す. 無効のときは灰色で書く.
 */
public class WordImageButton extends AppCompatImageButton {
    private static final float WORD_SIZE_SP = 16f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null) {
            return;
        }
        // 幅に収まらない語は二行に分け、それでも収まらなければ文字を小さくする
        String text = word.toString();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each draw starts again from the full size in pixels, so a shrink from an earlier draw is
        // not carried over.
        mPaint.setTextSize(WORD_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        // The split point is (length + 1) / 2, so a five-character word gives three then two
        // characters. The first line is never the shorter one, so it alone is measured for
        // shrinking. A one-character word is never split.
        String[] lines = (mPaint.measureText(text) <= width || text.length() < 2) ? new String[]{text}
                : new String[]{text.substring(0, (text.length() + 1) / 2), text.substring((text.length() + 1) / 2)};
        float wordWidth = mPaint.measureText(lines[0]);
        // The width > 0 check avoids scaling the text to zero or a negative size before layout has
        // given the view a width.
        if (wordWidth > width && width > 0) {
            mPaint.setTextSize(mPaint.getTextSize() * width / wordWidth);
        }
        mPaint.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
        float lineHeight = mPaint.descent() - mPaint.ascent();
        // Centres the whole block of lines vertically. Subtracting ascent, which is negative,
        // moves the first baseline down from the top of the block.
        float y = (getHeight() - lineHeight * lines.length) / 2f - mPaint.ascent();
        for (String line : lines) {
            canvas.drawText(line, getWidth() / 2f, y, mPaint);
            y += lineHeight;
        }
    }
}
