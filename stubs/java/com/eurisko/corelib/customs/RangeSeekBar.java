/*
 * Stand-in for com.eurisko.corelib (the maker's private library, which cannot be had),
 * written from this app's callers.
 */
package com.eurisko.corelib.customs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum.
 * The selection is changed by dragging a thumb; the listener hears of it when the thumb is let go,
 * and while it moves when notify-while-dragging is on. Setting the selection in code does not
 * call the listener.
 *
 * @param <T> the number type of the values (Integer, Long, Short, Byte, Float or Double)
 */
public class RangeSeekBar<T extends Number> extends View {

    /** Hears of a selection changed by the user. */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int LINE_COLOR = Color.parseColor("#D6D6D6");
    private static final int THUMB_BORDER_COLOR = Color.parseColor("#BDBDBD");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double absoluteMin;
    private double absoluteMax;
    /** Selection as fractions of the range, 0 to 1. */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private int activeColor;
    private float thumbRadius;
    private float lineHeight;
    /** 0 none, 1 the minimum thumb, 2 the maximum thumb, 3 both (together, until the first move). */
    private int pressedThumb = 0;
    private float downX;

    /**
     * @param absoluteMinValue the smallest value that can be selected
     * @param absoluteMaxValue the largest value that can be selected
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        init(absoluteMinValue, absoluteMaxValue);
    }

    /** A bar from 0 to 100 (Integer values). */
    public RangeSeekBar(Context context) {
        this(context, null);
    }

    /** A bar from 0 to 100 (Integer values), for layouts. */
    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((T) Integer.valueOf(0), (T) Integer.valueOf(100));
    }

    @SuppressWarnings("deprecation")
    private void init(T min, T max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        absoluteMin = min.doubleValue();
        absoluteMax = max.doubleValue();
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 3 * density;
        activeColor = getResources().getColor(com.eurisko.corelib.R.color.colorPrimary);
        setFocusable(true);
        setClickable(true);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    /** Selects the minimum (kept within the range); a maximum below it moves up to it. */
    public void setSelectedMinValue(T value) {
        normalizedMin = toNormalized(value);
        if (normalizedMax < normalizedMin)
            normalizedMax = normalizedMin;
        invalidate();
    }

    /** Selects the maximum (kept within the range); a minimum above it moves down to it. */
    public void setSelectedMaxValue(T value) {
        normalizedMax = toNormalized(value);
        if (normalizedMin > normalizedMax)
            normalizedMin = normalizedMax;
        invalidate();
    }

    private double toNormalized(T value) {
        if (absoluteMax == absoluteMin)
            return 0d;
        double fraction = (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.max(0d, Math.min(1d, fraction));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Double)
            return (T) Double.valueOf(value);
        if (absoluteMinValue instanceof Float)
            return (T) Float.valueOf((float) value);
        if (absoluteMinValue instanceof Long)
            return (T) Long.valueOf(Math.round(value));
        if (absoluteMinValue instanceof Short)
            return (T) Short.valueOf((short) Math.round(value));
        if (absoluteMinValue instanceof Byte)
            return (T) Byte.valueOf((byte) Math.round(value));
        return (T) Integer.valueOf((int) Math.round(value));
    }

    /** The selection rounded to whole values, so a thumb moves in steps for integer types. */
    private double snap(double normalized) {
        return toNormalized(toValue(normalized));
    }

    private float lineStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toScreenX(double normalized) {
        return (float) (lineStart() + normalized * (lineEnd() - lineStart()));
    }

    private double toNormalizedX(float x) {
        float width = lineEnd() - lineStart();
        if (width <= 0)
            return 0d;
        return Math.max(0d, Math.min(1d, (x - lineStart()) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : Math.round(200 * getResources().getDisplayMetrics().density);
        int height = Math.round(thumbRadius * 2 + lineHeight) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LINE_COLOR);
        canvas.drawRect(lineStart(), cy - lineHeight / 2f, lineEnd(), cy + lineHeight / 2f, paint);
        paint.setColor(activeColor);
        canvas.drawRect(minX, cy - lineHeight / 2f, maxX, cy + lineHeight / 2f, paint);

        drawThumb(canvas, minX, cy, pressedThumb == 1);
        drawThumb(canvas, maxX, cy, pressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? activeColor : Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius - 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, lineHeight / 2f));
        paint.setColor(pressed ? activeColor : THUMB_BORDER_COLOR);
        canvas.drawCircle(x, y, thumbRadius - 1, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == 0)
                    return false;
                downX = event.getX();
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                drag(event.getX());
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    drag(event.getX());
                    invalidate();
                    if (notifyWhileDragging)
                        notifyListener();
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (pressedThumb != 0) {
                    drag(event.getX());
                    pressedThumb = 0;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    pressedThumb = 0;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * @return the thumb under or nearest to x within twice its radius (1 minimum, 2 maximum), or 0;
     * when both thumbs sit together, the one toward the touch, or 3 when the touch is on them
     */
    private int thumbAt(float x) {
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        float minDistance = Math.abs(x - minX);
        float maxDistance = Math.abs(x - maxX);
        float reach = thumbRadius * 2;
        if (minDistance > reach && maxDistance > reach)
            return 0;
        if (minDistance == maxDistance)
            return x < minX ? 1 : x > maxX ? 2 : 3;
        return minDistance < maxDistance ? 1 : 2;
    }

    private void drag(float x) {
        if (pressedThumb == 3) {
            // Thumbs together: the first move picks the one going that way.
            if (x == downX)
                return;
            pressedThumb = x < downX ? 1 : 2;
        }
        double value = snap(toNormalizedX(x));
        if (pressedThumb == 1)
            normalizedMin = Math.min(value, normalizedMax);
        else if (pressedThumb == 2)
            normalizedMax = Math.max(value, normalizedMin);
    }

    private void notifyListener() {
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }
}
