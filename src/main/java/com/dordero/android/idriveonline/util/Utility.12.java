package com.dordero.android.idriveonline.util;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.ssl.CustomTrust;
import com.dordero.android.idriveonline.ssl.TLSSocketFactory;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class Utility {

	/**
	 * Returns the from-module of the first row for this category, or -1 when there is no row, the
	 * cursor is null or the query throws.
	 */
	public static int getCurrentUploadingModule(Context context, int categoryId) {
		int uploadModuleId = -1;

		try {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " = " + categoryId;

			Cursor cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, whereClause, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					uploadModuleId = cursor.getInt(cursor
							.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uploadModuleId;
	}

	/**
	 * True only when the table has rows and none of them has the current-upload flag set to 1. An
	 * empty table or a failed first query gives false, while a failed second query counts as zero
	 * rows and gives true.
	 */
	public static boolean checkUnProcessedCategoriesExist(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
			String[] whereArgs = new String[]{String.valueOf(1)};

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, whereArgs
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}

			if (count == 0) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public enum ScheduleBackupDays {
		Sunday,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saturday
	}

	/**
	 * valueOf is case-sensitive and throws IllegalArgumentException for any other name and
	 * NullPointerException for null. Ids run 1 to 7 from Sunday, so "Wednesday" gives 4; this is
	 * the same numbering as Calendar.SUNDAY to Calendar.SATURDAY.
	 */
	public static int getIdForScheduleBackupDays(String stringEnumValue) {
		int value = 0;

		switch (ScheduleBackupDays.valueOf(stringEnumValue)) {
			case Sunday:
				value = 1;
				break;
			case Monday:
				value = 2;
				break;
			case Tuesday:
				value = 3;
				break;
			case Wednesday:
				value = 4;
				break;
			case Thursday:
				value = 5;
				break;
			case Friday:
				value = 6;
				break;
			case Saturday:
				value = 7;
				break;
		}
		return value;
	}

	//region Orientation lock code

	public static boolean isDeviceMarshmallow() {
		// VERSION_CODES.M is API 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static void setDialogStyleThemeForTablet(Activity context) {
		context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Sizes are fractions of the full display and are truncated by the casts below: a
		// 1200x1920 screen gives an 840x1728 window.
		double width = 0.7 * context.getResources().getDisplayMetrics().widthPixels;
		double height = 0.9 * context.getResources().getDisplayMetrics().heightPixels;
		WindowManager.LayoutParams params = context.getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.75f; //0.0 for no darken, 1.0 is completely black
		context.getWindow().setAttributes(params);

		context.getWindow().setLayout((int) width, (int) height);
	}

	public static void setBackOrientationToSensor(Activity context) {
		try {
			// SENSOR lets the activity rotate freely again after one of the locks below.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationToPortrait(Activity context) {
		try {
			// The sensor variants still allow a 180 degree flip within the locked orientation.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationToLandscape(Activity context) {
		try {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOrientationBasedOnDeviceCurrentOrientation(Activity context) {
		try {
			// Any value other than landscape, including undefined, locks to portrait.
			if (context.getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//endregion

	public static void updateStausForNoInternet(Context context, int module) {
		String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = ?" + " AND " +
				Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";

		String[] arguments = new String[]{String.valueOf(module), String.valueOf(1)};

		ContentValues values = new ContentValues();
		values.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 4);

		context.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
				values,
				selection,
				arguments);
	}

	/**
	 * True when at least one row has status 4; an empty table or any query failure gives false.
	 */
	public static boolean checkUnProcessedCategoriesNoInternet(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS +
					" = " + String.valueOf(4); // Awaiting for internet connection

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, null
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same checks as checkUnProcessedCategoriesNoInternet, but counting rows with status 5.
	 */
	public static boolean checkUnProcessedCategoriesLowBattery(Context context) {
		Cursor cursor1 = null;
		Cursor cursor2 = null;
		int count = 0;

		try {

			cursor1 = context.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
							, null
							, null
							, null
							, null);

			count = 0;

			if (cursor1 != null) {
				count = cursor1.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		} finally {
			if (cursor1 != null) {
				cursor1.close();
			}
		}

		if (count > 0) {

			String whereClause = Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS +
					" = " + String.valueOf(5);

			try {

				cursor2 = context.getContentResolver()
						.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE
								, null
								, whereClause
								, null
								, null);

				count = 0;

				if (cursor2 != null) {
					count = cursor2.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}

		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void hideSoftKeyboard(Activity context) {
		try {

			if (context != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);

				if (inputMethodManager != null) {
					// With no focused view getCurrentFocus returns null, and the resulting
					// exception is caught, so the call does nothing.
					inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void hideNumericKeyboard(Activity context, ClearableEditText editText) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext().
					getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null) {
				// Using the field's own window token hides the keyboard even when that field does
				// not have focus.
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//region TLS Handling

	public static SSLSocketFactory getTLSContext() {
		SSLSocketFactory sSLSocketFactory = null;
		try {

			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make JSSE use the default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);
			// Below API 21 the platform factory is wrapped in TLSSocketFactory; from API 21 on it
			// is returned as is.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				sSLSocketFactory = new TLSSocketFactory(sslContext.getSocketFactory());
			} else {
				sSLSocketFactory = sslContext.getSocketFactory();
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		// Returns null if the TLS context could not be built, so callers must handle null.
		return sSLSocketFactory;
	}

	public static SSLSocketFactory getSSLSocketFactory_Certificate1(Context context) throws CertificateException, KeyStoreException, IOException,
			NoSuchAlgorithmException, KeyManagementException {
		String encCertificate = "hNfkariD2Tf2ZH1H7wrkTOnuYhV9jL2a7wm/gMyO4uz73K2ScAV3AkR9gIVAp2e1AePvEkcSqn8S\n2z+rr7sIFoc20usDesK2Rcy90IvH4/3KFw8kUBJ+hdydW7gvZRGkckXcCWAxBVLsCTR+rLKdXmYU\nPRIJtASbyMfPY4vhIJEJugGik4m1D3C4YPmmJABAxS/JeIV+8eHbazn1nGsVzvAmmXAOj0Sm21jZ\n/1p4eLIsZ+HH7Vv4cgEtAloIBN7+AvktGOSro3jBnRDokUf4oH2DKqI/u/emu+B+ilIfDglNBpTU\neg6a/glP6vhqET7j1zef8ETV9invhCe1X1oaNTtDx8pvUsrAK38ofjwIrLDt8ITCGXp0S8hLAu/5\nGb1RUNiu9z3CJy6U8f4DFGvmNjPOZ0QxNA8p/F5sJJNgIRyCIM+K8tJboCuCDvkMaZvhMhPNZsJO\njRlYElZxvN+d2+tgOyyMuS3FVPslLMqgedzOTu1Ri+WHMQqhhflQUMQ+1w3dw+7pieD2APHn87xW\npTYPEjLoCHkmrjT+uAP8L1HdBSMnnAPwsJQl7GcAZI2lw41I5MktdeQVuOYp8YAarqfbULD8PVh6\n4VZ7kZp3kA1J8PXh/5QvckFeErdEa0Qzah4eiTSLHUpr4qW1bY5+yVHgp1RcOz8Rxr+mQtAD7l9p\nJjrtSegt4K1zWthTPlCnKu5ge7ApEeYo7axUcHaT82xCSb9pfzlP/XrtgcvUtwH3Rp4v+qr7das6\n1qgQROhPjgTEoPFR/kYL24t/ZuLrFECTQ7LWw+hiDVbWlp5JwmogMkDHnUtwHkFgeYdn7a/FOKXq\nrV/V85kyYEky++3rOiHHAAc79Eglkh7+PdujjQIQa/okpuKXYrupZcUUJeZPaUaNNZ0hhEl45myH\nRvZOjRJF2lpdbz0sNAncnswh01s8rOXp+WoWFzUoqIYz70k4pXW+uM9ACsT4T4qfcsIrKbZDcV6X\n+Dj0pEKljqb7idlaQTqFwysueOl5dExc7Mp+iNdf8a5Wm3sEBRpgrFz99Q2uuTHUKZFVheW9pFWu\ntZVgsMyTwsR21rgjofF+UfPtcaZuDkXS7oRqfcGsQv14+rmwuz/5ZrhLVVPp+bMWcDVrs9ee/YJQ\nC7111WtJpGTDMKooMKzLzo1y+OCdjAPg51hYLXrDXHVxgnKyHRFoPbL25C8tPA20UbVh8gmkE0xf\nGitwqOULKk42/Fs7UBLDkJjgZB41pFgt0V1YIECnpUb4EKbJNni4Cc0qCl3q8kJNDPj1834svkIL\nDCVRssgYkkmMQnWa5UD4hBy+CIycaAZ6Yo/5mSOfXsHOc9wVfy3fcmyDTpR7oWn3BeLVo8yudzjU\ncvDygzhZ7NZzetSP1qMTfq7/S37OnbisLXc9agXwCEwSP/98jn4NYb7NILw/FO1ey1tdedm9Yi86\nG5x1osTxwB0OL0WLfaGl+L9FE2qZB+czBVrfm+iQKWNGAc8MNn9UPL0eJ8h6SrsWJSK+5ZyXHnf+\n7iWGJBgW6JPsJMy4ZoGsqGH9GPdQbPLQmDo0dukxaOAAV3hocSZYLa5vhrByGZgKbtVNYbi0eDAR\n/0jyX72P/2S3zxbKGghy6hX4EJg41zv/SsYGZ4EULdRM5eX4/45BKv9s1pyyiaDLBD9PvVgMwkoc\naHUICdsokRyve2fHLPUM4wCVE0AB0E8lIy2imjdOM/hiCrHYW0diTCyi1SwlbJIqXYcOXHEBjXWN\nC6XNjyxWzHBPCHbCv/jvIaHLHdyo5LxmhCudTeKacl05f/nCQ2Ug3UrJknD1VR0ndGqhdgtDWtS3\n1LgStKmOSp3kwHf6aUKEKZY3aQp0Sfadgf0z6j1/9gd67dlKxZRWbrnv67pCE9QFOCwKRUkFbYr5\nKXrf0mXkTW1jj5DQPOX7MYR3RMao0nhly7vfDVUXOvPgUR7TkAjMhC8VwGBSmg50y//qXKY2YEkl\nWknvu+n9UkvGeem6mTEsNgAoFptBpnlQSKCWzhGW8dO/J/shrC2VA+B0Z/FYZG7OQcc8y/e7XCwm\nEnm4/UQoUfyeLIRZsA91R/3pEOEzgxjzO/xtoo4p3Ps6Zkpdw+IhkqGWpD9RB06l93AjVoQZMaVZ\nkW6dRmE7ic2uVwD1e8H4N0cHHr4kWKXv5E2sfi35ibMQztM3e1+QgbJT8Cp4s6C1sT9j0JN45O4Y\nO7BKIF+ZzxmRguce2Rb99DCqfSYQTsDVrDAS4/uuIlYQ/aiCp7Ls7ZwoAo4r6urOdiTfO/tmzL95\njlVA1436k1w5mD+dnXqElbq1Jz5fpgTJRC/GphgosYg+P5CU1+JBzNZx4tb9nvq5WWgMxY3vGPNU\nSd0gGQGiJykQ/H6+AkD38Gpj7T1LCLubn58TmBp0Ks7TuaMvfqvOM9FjQuBODdnMnrfcHpydx9se\nlg4t4vr0btAnTegjCrVazspjzRArpdnl8SUJhBjW2Jrml+munKENFFNiejMn1oJpFn7iwcQ+8CsF\nGJE28ddFkkOd6ABSZsHRcoxqDrC1R4TUvlZFWClommIqIVwKGauimzvc7nxCsY72580AlXrwDGBU\nVCxcQoA1WhQBcklBk940f1ANVhCf7dLmSYjub7Nqlkr7GQWmohAbM1ZovvljzbZXtl0tljwLXXzW\nzv+iZfgXddRKpTKJni104ieJlEfnArLR4y9ZDu2EkNuO7Qbw7i7SvF5SV4BsA2qs3ijE1/ImwQW2\nzU0IaISLyuaQZTfcNuTNI0o2rMYmOfQE98YzB4cfPQooR03f9C0F3uU3Alsp6rtc68yA2LJ4lRUV\ntuNd/0FhaOygaAqM3Qaidx5JCQu81TWKCfRiZbj57C2RvtemD/vRiBg+wEi2hZe2mtvPvkcyqhvG\nczwbZlTylhhjdlF8OQlSK3e7g/pLm7KpjxOpeVyVQTf5mDzYyRhAOZ8dW2L14kv+pyak1C09R1lj\nsbfnsk38g18rBuaSMO1LFeY78uQYuqvS5byNmiUp0g0mh+VaHxxZXwi270+IEY7sISj9XOuMr02d\nDZkF2rWEIIzoPn25T5lg+ToWgMOXoBHsaxNYNCBVAGSA7pVrNg9PgZk8CBLl/gZyNmBGZXl6inQL\n1vtW4bvkwPUxx1XI29zguWO5kBkGnszrtzsYBJki1OVcs77YQoEWSCsZ2ptGdjizDGW42TVQoOXn\ntOe4K69IMqHut056LA/Ru3rLHUTkJkMQp4UCw691Ee34odkDzNnF+7KMFJbZ7xdd5FOd1iuOobg+\nr24zubIv8SEpANkpnD8XHtRg3ddc2T4vJunzcXoQA/hBNtNnU6KQfbw1QiQ/kqyrESt/wPNLuyC5\n61QmRjRk6AFIetofNGbzfAjC6C+q99q4GTZsuIANy8CkV8DgpTBBBCk=\n/*/?*zodhl4bExOCsC0Oe\n";

		// The certificate is kept encrypted in source and only becomes a stream through
		// decryptText at call time; loadPKCS12KeyStore below reads that stream as a PKCS12 store.
		InputStream certificateStream = com.dordero.android.idriveonline.ssl.Utility.decryptText(context, encCertificate);

		KeyStore keyStore = null;
		try {
			// If loading fails, the exception is only printed and keyStore stays null, and that
			// null is what reaches kmf.init and CustomTrust.
			keyStore = loadPKCS12KeyStore(certificateStream, "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");

		try {
			// The key password given here is the same one given to loadPKCS12KeyStore above;
			// change both together.
			kmf.init(keyStore, "".toCharArray());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		KeyManager[] keyManagers = kmf.getKeyManagers();

		// trustManagerCollection holds the keystore.
		TrustManager[] trustManagerCollection = new TrustManager[]{new CustomTrust(keyStore)};
		SSLContext sslContext;
		sslContext =
				SSLContext.getInstance("TLS");

		// Client keys and trust both come from the one keystore, and the null third argument
		// leaves the platform's default SecureRandom in place.
		sslContext.init(keyManagers, trustManagerCollection, null);

		try {

			return sslContext.getSocketFactory();

		} catch (Exception e) {
			// Any failure here becomes an IOException carrying only the localized message, so the
			// original cause is lost to callers.
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}
	//endregion
}
