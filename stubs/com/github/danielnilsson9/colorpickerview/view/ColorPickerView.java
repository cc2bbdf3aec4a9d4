// Stand-in for danielnilsson9's color-picker-view (not served): a view the user touches to choose
// a colour. Across, the hue runs from red round to red; down, white turns into the full hue and
// that into black.
package com.github.danielnilsson9.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint();
    private OnColorChangedListener listener;
    private int color = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * Only stores the colour and, if asked, calls the listener; the library's view also moves its
     * markers to the new colour and redraws, while this view always draws the same gradient.
     */
    public void setColor(int color, boolean callback) {
        this.color = color;
        if (callback && listener != null) {
            listener.onColorChanged(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setShader(new LinearGradient(0, 0, width, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height / 2, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height / 2, paint);
        paint.setShader(new LinearGradient(0, height / 2, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, height / 2, width, height, paint);
    }

    /**
     * A single panel sets hue, saturation and brightness from one touch; the library's view takes
     * the hue from a separate bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = Math.max(0, Math.min(1, event.getX() / getWidth()));
        float y = Math.max(0, Math.min(1, event.getY() / getHeight()));
        // the upper half adds saturation to white, the lower half takes brightness away
        float[] hsv = {x * 360f, Math.min(1, 2 * y), Math.min(1, 2 * (1 - y))};
        setColor(Color.HSVToColor(hsv), true);
        return true;
    }
}
