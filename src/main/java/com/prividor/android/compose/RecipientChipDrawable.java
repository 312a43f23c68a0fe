/*
 * Paints one recipient as a filled rounded rectangle with its name in a second color, for use as
 * an image inside composer text. All sizes are fixed at construction from dp paddings and the
 * measured text. getIntrinsicWidth and getIntrinsicHeight report sums of those sizes so a hosting
 * span can set bounds. draw shifts the canvas down by a top margin, a fixed base offset and an
 * adjustable vertical offset, which callers change through setVerticalOffset between draws.
 */
package com.prividor.android.compose;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import com.prividor.android.R;

import app.core.AccountManager;
import app.util.DisplayUtils;
import app.util.PrimitiveUtils;

class RecipientChipDrawable extends Drawable {

    /**
     * Pixel sizes fixed at construction; paddingEnd and paddingBottom only enter the intrinsic
     * size, not the drawn rectangle.
     */
    private final float paddingStart, paddingEnd, paddingBottom, textGapStart, textGapEnd,
            textBottomInset, textTop, marginTop, baseOffset;

    private final String address;
    private final TextPaint textPaint;
    private final Paint backgroundPaint;
    private float verticalOffset;

    private final float textWidth;

    private final float textHeight;

    public RecipientChipDrawable(String address, TextPaint textPaint, int foreground, int background, float offset) {
        this.address = address;
        this.baseOffset = offset;
        paddingStart = DisplayUtils.dpToPx(3);
        textTop = DisplayUtils.dpToPx(0);
        paddingEnd = DisplayUtils.dpToPx(3);
        paddingBottom = DisplayUtils.dpToPx(0);
        textGapStart = DisplayUtils.dpToPx(6);
        textBottomInset = DisplayUtils.dpToPx(0);
        textGapEnd = DisplayUtils.dpToPx(6);
        marginTop = DisplayUtils.dpToPx(6);

        // Working on a copy means setting the chip's text color leaves the caller's paint
        // unchanged.
        this.textPaint = new TextPaint(textPaint);
        this.textPaint.setColor(foreground);
        // Full line height from the font's top to its bottom, not just the glyphs of this address.
        textHeight = this.textPaint.getFontMetrics().bottom - this.textPaint.getFontMetrics().top;
        textWidth = this.textPaint.measureText(address);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(background);
    }

    /**
     * White text on the app's dark gray, with the color resolved through the account manager's
     * context.
     */
    public static RecipientChipDrawable create(String address, TextPaint textPaint, float offset) {
        AccountManager account = AccountManager.getInstance();
        int bg = ContextCompat.getColor(account.getContext(), R.color.prividor_darkGray);
        return new RecipientChipDrawable(address, textPaint, Color.WHITE, bg, offset);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.translate(0, marginTop + baseOffset + verticalOffset);
        RectF bounds = new RectF();
        // Width runs from paddingStart across both text gaps and the text; e.g. padding 6, gaps 12
        // and text 100 pixels give a rectangle from 6 to 130.
        bounds.set(paddingStart, textTop, paddingStart + textGapStart + textWidth + textGapEnd,
                textTop + textBottomInset + textHeight + marginTop);

        canvas.drawRoundRect(bounds, 4, 4, backgroundPaint);
        // The baseline sits a full text height below textTop, cut to a whole pixel.
        canvas.drawText(address, paddingStart + textGapStart, (int) (textTop + textBottomInset + textHeight), textPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        float h = textTop + textBottomInset + textHeight + marginTop + paddingBottom;
        return PrimitiveUtils.roundToInt(h);
    }

    @Override
    public int getIntrinsicWidth() {
        // Same example plus paddingEnd 6: 6 + 12 + 100 + 12 + 6 = 136 pixels, rounded to an int.
        float w = paddingStart + textGapStart + textWidth + textGapEnd + paddingEnd;
        return PrimitiveUtils.roundToInt(w);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        // Alpha and filters go to both paints so text and background change together.
        backgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        textPaint.setColorFilter(filter);
        backgroundPaint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setVerticalOffset(float verticalOffset) {
        // Only read by draw, so it takes effect on the next redraw.
        this.verticalOffset = verticalOffset;
    }
}
