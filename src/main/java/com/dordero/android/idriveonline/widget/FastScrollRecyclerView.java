package com.dordero.android.idriveonline.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of the sectioned media lists (gallery, timeline, people). Its adapters name the
 * section of a position, for the fast-scroll indicator.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /** An adapter that names the section shown at an adapter position. */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    /**
     * The same under the names some adapters use: each implements one of the three methods, and
     * the others lead to it.
     */
    public interface FastScrollSections extends SectionedAdapter {
        @Override
        default String getSectionName(int position) {
            return getSectionTitle(position);
        }

        default String getSectionTitle(int position) {
            return getHeaderText(position);
        }

        default String getHeaderText(int position) {
            return "";
        }
    }

    public FastScrollRecyclerView(Context context) {
        super(context);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
