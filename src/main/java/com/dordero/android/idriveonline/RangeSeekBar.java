package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A bar with two thumbs that pick a minimum and a maximum between fixed absolute bounds (the
 * battery saver level uses the minimum). Values are whole numbers of the bounds' type; a drag
 * moves the thumb nearest to the touch, and the listener hears every change while dragging when
 * notifyWhileDragging is set, otherwise when the finger lifts.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue, absoluteMaxValue;
    private final double absoluteMin, absoluteMax;
    private double selectedMin, selectedMax;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /** 0 = no thumb, 1 = minimum, 2 = maximum. */
    private int pressedThumb = 0;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        selectedMin = absoluteMin;
        selectedMax = absoluteMax;
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        trackPaint.setColor(ContextCompat.getColor(context, R.color.divider_grey));
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    /** Values outside the bounds are held at the nearest bound, and never above the maximum. */
    public void setSelectedMinValue(T value) {
        selectedMin = Math.max(absoluteMin, Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    /** The value rounded to a whole number, in the bounds' own type. */
    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        long rounded = Math.round(value);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) rounded);
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(rounded);
        } else if (absoluteMinValue instanceof Short) {
            return (T) Short.valueOf((short) rounded);
        } else if (absoluteMinValue instanceof Byte) {
            return (T) Byte.valueOf((byte) rounded);
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf(rounded);
        }
        return (T) Double.valueOf(rounded);
    }

    private float valueToX(double value) {
        float usable = getWidth() - 2 * thumbRadius;
        return (float) (thumbRadius + (value - absoluteMin) / (absoluteMax - absoluteMin) * usable);
    }

    private double xToValue(float x) {
        float usable = getWidth() - 2 * thumbRadius;
        if (usable <= 0) {
            return absoluteMin;
        }
        double fraction = Math.max(0, Math.min(1, (x - thumbRadius) / usable));
        return absoluteMin + fraction * (absoluteMax - absoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, trackPaint);
        float minX = valueToX(selectedMin), maxX = valueToX(selectedMax);
        canvas.drawLine(minX, y, maxX, y, rangePaint);
        canvas.drawCircle(minX, y, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, y, thumbRadius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                if (selectedMin == selectedMax) {
                    float thumbX = valueToX(selectedMin);
                    pressedThumb = x < thumbX || (x == thumbX && selectedMax >= absoluteMax) ? 1 : 2;
                } else {
                    pressedThumb = Math.abs(x - valueToX(selectedMin)) <= Math.abs(x - valueToX(selectedMax)) ? 1 : 2;
                }
                moveThumb(x);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != 0) {
                    moveThumb(event.getX());
                    pressedThumb = 0;
                    if (!notifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        double value = Math.round(xToValue(x));
        if (pressedThumb == 1) {
            selectedMin = Math.min(value, selectedMax);
        } else if (pressedThumb == 2) {
            selectedMax = Math.max(value, selectedMin);
        }
        invalidate();
        if (notifyWhileDragging) {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
