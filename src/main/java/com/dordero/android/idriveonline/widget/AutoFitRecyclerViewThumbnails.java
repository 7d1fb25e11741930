package com.dordero.android.idriveonline.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The thumbnail grid of the photo and video screens. It lays its items out with a
 * GridLayoutManager (the grid fragments read it back through getLayoutManager) and fits as many
 * columns as the width holds, one per android:columnWidth (100dp when not set).
 */
public class AutoFitRecyclerViewThumbnails extends RecyclerView {

    private GridLayoutManager manager;
    private int columnWidth = -1;

    public AutoFitRecyclerViewThumbnails(Context context) {
        super(context);
        init(context, null);
    }

    public AutoFitRecyclerViewThumbnails(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoFitRecyclerViewThumbnails(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] attrsArray = {android.R.attr.columnWidth};
            android.content.res.TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        if (columnWidth <= 0) {
            columnWidth = (int) (100 * context.getResources().getDisplayMetrics().density);
        }
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0) {
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            manager.setSpanCount(spanCount);
        }
    }
}
