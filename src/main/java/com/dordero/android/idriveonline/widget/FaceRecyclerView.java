package com.dordero.android.idriveonline.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

/**
 * The sectioned photo grid of the timeline and of the gallery upload screen
 * (TimeLineViewActivity_new, LoadGalleryForRootListingUpload). It is an AutofitRecyclerView, as the
 * gallery pickers that share its layout (uploadgallerylocal) read it as one.
 */
public class FaceRecyclerView extends AutofitRecyclerView {

    public FaceRecyclerView(Context context) {
        super(context);
    }

    public FaceRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
