/*
 * Fills in place names and address lines for timeline rows whose place is still "-1", by reverse
 * geocoding each row's stored coordinates. enqueueWork queues an intent for this JobIntentService,
 * and onHandleWork then runs updatePlaceNames. That method repeats query-and-update passes over
 * the timeline view until nothing is left to fix. Each row is matched back by its sourcepath. A
 * local broadcast of the timeline action tells listeners that rows changed, every 100 updates and
 * once at the end of a pass.
 */
package com.dordero.android.idriveonline.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;

import androidx.core.app.JobIntentService;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import util.AppUtils;

public class GetPlacesJobIntentService extends JobIntentService {


    public static void enqueueWork(Context context, Intent work, int JOB_ID) {
        JobIntentService.enqueueWork(context, GetPlacesJobIntentService.class, JOB_ID, work);
    }

    /**
     * A place is written for every row that reaches the update, as an empty string when geocoding
     * gives nothing, so such rows leave the "-1" set for good. Rows that throw before the update
     * keep "-1" and are retried only while other rows in the same pass still update.
     */
    private void updatePlaceNames() {
        boolean hasData = true;
        // Queries again after each pass, since updated rows no longer match "-1". Stops when a
        // query returns no rows or a pass updates no row.
        while (hasData) {
            int counterForIntentExecution = 0;
            int updatedCount = 0;
            Cursor timelineCursor = null;
            try {

                String[] columns = {
                        "sourcepath",
                        "location"

                };
                String selection =
                        "place" + " = " + DatabaseUtils.sqlEscapeString("-1");
                timelineCursor = getContentResolver().query(MyIDriveOnlineProvider.timelineViewInfoUri, columns, selection,
                        null, "capturedate DESC");


            if (timelineCursor != null && timelineCursor.moveToFirst()) {
                do {
                    try {

                        double latFirst = 0, lngFirst = 0;
                        String path = null;
                        String address = null;
                        String place = "";

                        path = timelineCursor.getString(0);
                        String[] latLngArray = null;

                        List<Address> addresses = null;
                        Address addressZeroLocat = null;
                        final String loc = timelineCursor.getString(1);
                        // The location text holds latitude and longitude separated by "x". A value
                        // with no "x" skips geocoding, and the row is still written with an empty
                        // place.
                        latLngArray = loc.split("x");
                        if (latLngArray.length > 1) {
                            final String lati = latLngArray[0];
                            final String longti = latLngArray[1];
                            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                            // A non-numeric part throws NumberFormatException here, which skips
                            // the update, so the row stays "-1".
                            latFirst = Double.parseDouble(lati);
                            lngFirst = Double.parseDouble(longti);
                            // Geocoding is tried only for in-range coordinates where neither value
                            // is exactly 0. For example, latitude 0 with longitude 45 is written
                            // with an empty place.
                            if ((!lati.equals("") && !longti.equals("")) && (latFirst != 0 && lngFirst != 0) && (latFirst >= -90 && latFirst <= 90) && (lngFirst >= -180 && lngFirst <= 180)) {
                                try {
                                    // Only the first match is requested. This lookup can block,
                                    // which is acceptable because onHandleWork runs off the main
                                    // thread. An IOException or IllegalArgumentException leaves
                                    // addresses null, so the row gets an empty place.
                                    addresses = gcd.getFromLocation(latFirst, lngFirst, 1);

                                } catch (IllegalArgumentException iae) {
                                    iae.printStackTrace();
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                            if (addresses != null && addresses.size() > 0) {
                                if (addresses.get(0) != null) {
                                    addressZeroLocat = addresses.get(0);
                                }

                            }


                            if (addressZeroLocat != null) {
                                // subLocality holds the locality, falling back to the admin area,
                                // and cityName holds the sub-locality, falling back to the
                                // thoroughfare. A value missing along with its fallback ends as an
                                // empty string.
                                String subLocality = addressZeroLocat.getLocality();
                                String cityName = addressZeroLocat.getSubLocality();

                                if (subLocality == null) {
                                    if (addressZeroLocat.getAdminArea() != null) {
                                        subLocality = addressZeroLocat.getAdminArea();
                                    } else {
                                        subLocality = "";
                                    }
                                }
                                if (cityName == null) {
                                    if (addressZeroLocat.getThoroughfare() != null) {
                                        cityName = addressZeroLocat.getThoroughfare();
                                    } else {
                                        cityName = "";
                                    }
                                }

                                // If both are present, the place is "cityName, subLocality":
                                // sub-locality "Midtown" and locality "Rivertown" give "Midtown,
                                // Rivertown". If only one is present, that one is used alone; if
                                // neither is, the place stays empty.
                                if (!subLocality.equals("") && !cityName.equals("")) {
                                    subLocality = cityName + "," + " " + subLocality;
                                    place = subLocality;

                                } else if (!subLocality.equals("") && cityName.equals("")) {

                                    place = subLocality;
                                } else if (subLocality.equals("") && !cityName.equals("")) {

                                    place = cityName;
                                }
                                String addressLineFirst = null;
                                for (int i = 0; i <= addressZeroLocat.getMaxAddressLineIndex(); i++) {
                                    if (i == 0) {
                                        addressLineFirst = addressZeroLocat.getAddressLine(i);
                                    } else {
                                        addressLineFirst = addressLineFirst + "," + " " + addressZeroLocat.getAddressLine(i);
                                    }

                                }
                                address = addressLineFirst;

                            }
                        }


                        ContentValues values = new ContentValues();
                        values.put("place", place);   // Name of geo location place
                        if (address != null)
                            values.put("addresslineone", address);   // Name of geo location address

                        // Rows are matched by sourcepath, which sqlEscapeString quotes, doubling
                        // any single quotes inside. Every row with that path gets the same values.
                        final String selectionUpdate = "sourcepath" + " = " + DatabaseUtils.sqlEscapeString(path);
                        // Update values in the ContentProvider
                        int updCount = getContentResolver().update(MyIDriveOnlineProvider.timelineViewInfoUri, values,
                                selectionUpdate, null);


                        if (updCount > 0) {
                            updatedCount++;
                            counterForIntentExecution = counterForIntentExecution + 1;
                            // The counter resets after each broadcast. So 250 updates in one pass
                            // broadcast at the 100th and 200th update, and the check after the
                            // loop sends one more for the last 50.
                            if (counterForIntentExecution == 100) {
                                counterForIntentExecution = 0;
                                Intent intentChanged = new Intent("com.dordero.android.idriveonline.upload.timeline");
                                AppUtils.sendLocalBroadcast(getApplicationContext(), intentChanged);
                            }

                        }

                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    } catch (Exception e) {
                        // Rows that cannot be read are skipped
                    }

                } while (timelineCursor.moveToNext());

                if (counterForIntentExecution > 0) {
                    Intent intentChanged = new Intent("com.dordero.android.idriveonline.upload.timeline");
                    AppUtils.sendLocalBroadcast(getApplicationContext(), intentChanged);
                }
                hasData = updatedCount > 0;
            } else {
                hasData = false;
            }

            } finally {
                if (timelineCursor != null) {
                    timelineCursor.close();
                }
            }
        }
        // Ends the service once a pass finds no rows or updates none.
        stopSelf();
    }


    /**
     * Runs on JobIntentService's background thread, one intent at a time. Each intent triggers a
     * full sweep, whatever it contains.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        updatePlaceNames();
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
