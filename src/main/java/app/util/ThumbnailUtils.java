/*
 * Computes an MD5 hex fingerprint of a media item's micro thumbnail. getThumbnailHash fetches the
 * thumbnail from the MediaStore by numeric id, and md5Hex hashes its JPEG encoding through
 * computeMd5. Any failure yields an empty string.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ThumbnailUtils {

	/**
	 * Stays 1 when the image fits both limits. Otherwise the ratio is rounded: a 600x400 image
	 * with a 150x150 request gives 400/150 = 2.67, rounded to 3.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Scale by the ratio of the shorter side to its requested size
			final float ratio;

			if (width > height) {
				ratio = (float) height / (float) reqHeight;
			} else {
				ratio = (float) width / (float) reqWidth;
			}

			inSampleSize = Math.round(ratio);
		}
		return inSampleSize;
	}

	private static byte[] computeMd5(Context context, Bitmap bmp, String fid)
			throws IOException, NoSuchAlgorithmException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The hash covers the JPEG bytes at quality 100, not raw pixels, so it depends on the
		// encoder's output.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		InputStream bais = new ByteArrayInputStream(bos.toByteArray());
		bos.close();
		int sz = 1024;
		byte[] buffer = new byte[sz];
		int n;
		MessageDigest digester = MessageDigest.getInstance("MD5");

		do {
			n = bais.read(buffer);
			if (n > 0) {
				digester.update(buffer, 0, n);
			}
		} while (n != -1);
		bais.close();
		return digester.digest();
	}

	/**
	 * Fetches the media store thumbnail for a video or an image and returns it
	 * as a bitmap
	 */
	private static Bitmap createThumbnail(Context context, String _id, String filepath, int width, int height, String mimeType, int kind) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		int pos = mimeType.indexOf("video");
		ContentResolver cr = context.getContentResolver();
		// A non-numeric id throws NumberFormatException, which getThumbnailHash turns into an
		// empty string.
		int id = Integer.parseInt(_id);
		// Any MIME type containing "video" uses the video store; all others use the image store.
		if (pos != -1)// Video
		{
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, null);
		} else {
			// Image
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, null);
		}
		return bitmap;
	}

	/**
	 * Returns the MD5 hex hash of the media's micro thumbnail; in case of
	 * exception an empty string is returned
	 */
	public static String getThumbnailHash(Context context, String filePath,
			String id, String mType) {
		String thumbHashMD5 = "";
		try {
			// If no thumbnail comes back, compressing the null bitmap throws and the catch returns
			// an empty string.
			Bitmap thumb = createThumbnail(context, id, filePath, 150, 150,
					mType, MediaStore.Images.Thumbnails.MICRO_KIND);
			thumbHashMD5 = md5Hex(context, thumb, null);
			if (thumbHashMD5 == null)
				thumbHashMD5 = "";
		} catch (Exception e) {
			thumbHashMD5 = "";
		}
		return thumbHashMD5;
	}

	private static String md5Hex(Context context, Bitmap bmp, String file)
			throws IOException, NoSuchAlgorithmException {
		byte[] b = computeMd5(context, bmp, file);
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) keeps two with a leading
			// zero: byte 0x0a gives 266, "10a", then "0a". The 16 digest bytes give 32 characters.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
}
