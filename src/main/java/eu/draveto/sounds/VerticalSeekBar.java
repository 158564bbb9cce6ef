/*
 * Turns the standard SeekBar upright. Measurement and size changes reach the superclass with width
 * and height swapped, drawing rotates the canvas, and touches map the vertical position to
 * progress with the top as maximum.
 */
package eu.draveto.sounds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees sends the bar's x axis upward, and shifting by -height brings it
        // back into view, so progress 0 sits at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setSelected(true);
            setPressed(true);
            break;

        case MotionEvent.ACTION_MOVE:
            // For example, with max 100 and height 200, y 0 gives 100 and y 199 gives 100 - 100 =
            // 0. Drags below the bar would go negative, so they are held at 0.
            int newPos = getMax() - (int) ((getMax() + 1) * event.getY() / getHeight());
            setProgress(newPos < 0? 0 : newPos);
            break;

        case MotionEvent.ACTION_UP:
            setSelected(false);
            setPressed(false);
        }
        return true;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        // Repeats the swapped size pass after every change, so the superclass lays the thumb out
        // again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

}
