/*
 * Decodes bitmaps at a reduced sample size so each comes out near, but not below, a target width
 * and height. An instance holds the target size, square when set through setSide, and
 * processBitmap treats its data as a drawable resource id, while the static helpers do the same
 * for files and byte arrays. Every decode runs twice: a bounds-only pass reads the image size,
 * calculateInSampleSize picks a power-of-two factor from it, and a second pass decodes the pixels
 * at that factor.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Thumbnail loader that scales bitmaps down to the requested size while decoding. processBitmap
 * here decodes a drawable resource id.
 */
public class BaseCache extends ThumbnailLoader {

    /**
     * Target size used by processBitmap; a width or height of zero or less turns downsampling off.
     */
    protected int width;
    protected int height;

    public BaseCache(Context context, int smallSide) {
        super(context);
        setSide(smallSide);
    }

    public void setSide(int smallSide) {
        setDimensions(smallSide, smallSide);
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // The data's string form must be a decimal int, so an Integer or a numeric String both
        // work; anything else throws NumberFormatException.
        return decodeSampledBitmapFromResource(resources, Integer.parseInt(String.valueOf(data)), width, height);
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight, which the
        // sample size is computed from.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Cleared again so the second decode returns pixels rather than only bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Example: a 4000x3000 image requested at 400x300 has halves 2000x1500; the loop doubles 1
        // to 2, 4 and 8, then stops because 1500/8 = 187 is below 300, giving a 500x375 decode. An
        // image already within the request stays at 1.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
