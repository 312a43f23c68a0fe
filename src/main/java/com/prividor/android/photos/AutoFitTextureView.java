package com.prividor.android.photos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview: a TextureView that keeps the aspect ratio it is given, as wide as its parent
 * and as tall as that ratio makes it; a parent lower than that shows the part the fragment moves
 * into it (translatePreview).
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, ratioWidth == 0 || ratioHeight == 0 ? height : width * ratioHeight / ratioWidth);
    }
}
