package com.dordero.android.idriveonline.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * The album grid of the backup selection screens (LoadGalleryForBackupAllActivity,
 * LoadImagesFromSDCardActivity_new, which reads it as an AutofitRecyclerView with its grid layout).
 */
public class GalleryRecyclerView extends AutofitRecyclerView {

    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
