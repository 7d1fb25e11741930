package app.util;

import android.content.Context;

public class BaseCache extends ThumbnailLoader {

    protected int width;
    protected int height;

    public BaseCache(Context context, int smallSide) {
        super(context);
        setSide(smallSide);
    }

    /**
     * Square target: width and height get the same side.
     */
    public void setSide(int smallSide) {
        setDimensions(smallSide, smallSide);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
