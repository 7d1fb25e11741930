/*
 * Fills in place names for timeline photos whose place is still "-1". Each intent runs
 * updatePlaceNames on the IntentService worker thread, which queries those rows newest first and
 * parses each location string into latitude and longitude. It asks Geocoder for one address,
 * builds a place from the sub-locality and locality with fallbacks, and writes the place and the
 * joined address lines back. A row is written even when no address is found, with an empty place,
 * so it no longer matches the query. The UI is notified by broadcast after every 100 updates and
 * once at the end of each pass.
 */
package app.upload2;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.util.AppPrefs;
import app.util.AppUtils;

public class GetPlacesService extends IntentService {
    private SharedPreferences prefs = null;

    /**
     * Creates the service with a name for the worker thread.
     */
    public GetPlacesService() {
        super("GetPlaces Service");
    }

    /**
     * Resolves place names for photos until none is left with an unresolved place
     */
    private void updatePlaceNames() {
        // Re-queries after each pass because every updated row leaves the place = '-1' set. The
        // loop ends when a query returns no rows or a pass updates no row.
        do {
            // Counts updates since the last broadcast; it is reset after each broadcast at 100.
            int sendIntentCtrl = 0;
            // Counts updates in this pass; a pass with zero updates ends the outer loop, so rows
            // that keep failing do not repeat forever.
            int updatedCount = 0;
            // sqlEscapeString quotes the value, so this selects rows whose place is '-1', newest
            // capture first.
            Cursor photos = getContentResolver().query(MyIDriveOnlineProvider.timelineViewInfoUri,
                    new String[]{"sourcepath", "location"},
                    "place = " + DatabaseUtils.sqlEscapeString("-1"),
                    null, "capturedate DESC");
            if (photos != null) {
                if (photos.moveToFirst()) {
                    do {
                        try {
                            String sourcepath = photos.getString(0);
                            // A location like "40.7x-74.0" splits into latitude and longitude,
                            // while a value without an x gives one part and the row just gets an
                            // empty place. A null location throws, so the row is skipped and stays
                            // "-1".
                            String[] latlng = photos.getString(1).split("x");
                            String latitude, longitude, place = "";
                            String addressLine = null;
                            double mLat = 0, mLng = 0;
                            if (latlng.length > 1) {
                                latitude = latlng[0];
                                longitude = latlng[1];

                                Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                                List<Address> addresses = null;
                                mLat = Double.parseDouble(latitude);
                                mLng = Double.parseDouble(longitude);
                                // A zero or out-of-range coordinate skips the geocoder, which
                                // leaves place empty.
                                if (latitude.equals("") || longitude.equals("")
                                        || mLat == 0
                                        || mLng == 0
                                        || mLat < -90 || mLat > 90
                                        || mLng < -180 || mLng > 180) {
                                    //Do nothing if location in EXIF data is not set
                                } else {
                                    try {
                                        // getFromLocation does a blocking lookup; an IOException
                                        // leaves addresses null and the place empty.
                                        addresses = gcd.getFromLocation(mLat, mLng, 1);
                                    } catch (IllegalArgumentException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Address add = null;
                                if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
                                    add = addresses.get(0);
                                }
                                if (add != null) {
                                    String locality = add.getLocality();
                                    String subLocality = add.getSubLocality();
                                    // Locality falls back to the admin area and sub-locality to
                                    // the thoroughfare. With no locality, the admin area "State"
                                    // and the sub-locality "Park" give "Park, State".
                                    if (locality == null) {
                                        if (add.getAdminArea() != null) {
                                            locality = add.getAdminArea();
                                        } else
                                            locality = "";
                                    }
                                    if (subLocality == null) {
                                        if (add.getThoroughfare() != null) {
                                            subLocality = add.getThoroughfare();
                                        } else
                                            subLocality = "";
                                    }
                                    // Joins the parts as "sub-locality, locality", or uses
                                    // whichever one is non-empty; if both are empty, place stays
                                    // empty.
                                    if (!locality.equals("") && !subLocality.equals("")) {
                                        place = subLocality + ", " + locality;
                                    } else if (!locality.equals("") && subLocality.equals("")) {
                                        place = locality;
                                    } else if (locality.equals("") && !subLocality.equals("")) {
                                        place = subLocality;
                                    }
                                    // getMaxAddressLineIndex is -1 when there are no lines, so
                                    // addressLine stays null and the addresslineone column is not
                                    // written.
                                    for (int i = 0; i <= add.getMaxAddressLineIndex(); i++) {
                                        if (i == 0) {
                                            addressLine = add.getAddressLine(i);
                                        } else {
                                            addressLine += ", " + add.getAddressLine(i);
                                        }
                                    }
                                }
                            }
                            ContentResolver cr = getContentResolver();
                            ContentValues cv = new ContentValues();
                            cv.put("place", place);
                            if (addressLine != null) {
                                cv.put("addresslineone", addressLine);
                            }
                            // Rows are matched by sourcepath, so all rows sharing it are updated
                            // together and counted as one.
                            String where = "sourcepath = " + DatabaseUtils.sqlEscapeString(sourcepath);
                            if (cr.update(MyIDriveOnlineProvider.timelineViewInfoUri,
                                    cv, where, null) > 0) {
                                updatedCount++;
                                // Every 100th updated row sends the timeline broadcast so the UI
                                // refreshes during long passes.
                                if (++sendIntentCtrl == 100) {
                                    //Alerts the UI for timeline date column
                                    Intent intent = new Intent("com.dordero." +
                                            "android.idriveonline.upload.timeline");
                                    AppUtils.broadcastIntent(getApplicationContext(),
                                            intent);
                                    sendIntentCtrl = 0;
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            //Error occurred
                        }
                    } while (photos.moveToNext());
                    // Sends one more broadcast for the updates made since the last one.
                    if (sendIntentCtrl > 0) {
                        Intent intent = new Intent("com.dordero.android.idriveonline.upload.timeline");
                        AppUtils.broadcastIntent(getApplicationContext(), intent);
                    }
                    photos.close();
                    // A new query runs only if this pass changed something; updated rows no longer
                    // match, so it returns only the rows still left.
                    if (updatedCount > 0) {
                        continue;
                    }
                    break;
                }
                // Reached when the query returns no rows.
                photos.close();
            }
            break;
        } while (true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = AppPrefs.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        updatePlaceNames();

    }
}
