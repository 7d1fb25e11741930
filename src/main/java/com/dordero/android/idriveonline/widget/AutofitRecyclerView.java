package com.dordero.android.idriveonline.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Photo grid of the gallery pickers (LoadGalleryForSelectiveBackupActivity,
 * LoadImagesFromSDCardActivity_new). It brings its own GridLayoutManager, which the screens read
 * back to set their span lookup, and fits as many columns of android:columnWidth as the width
 * allows (three when no column width is given).
 */
public class AutofitRecyclerView extends FastScrollRecyclerView {

    private static final int DEFAULT_SPAN_COUNT = 3;
    private int columnWidth = -1;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
        if (!(getLayoutManager() instanceof GridLayoutManager)) {
            setLayoutManager(new GridLayoutManager(context, DEFAULT_SPAN_COUNT));
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (columnWidth > 0 && getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
