/*
 * Fills in human-readable place names for timeline rows by reverse geocoding their stored
 * coordinates. Each intent runs getPlaces, which queries rows whose place is "-1" and parses
 * "location" as latitude "x" longitude. It asks Geocoder for one address per row, writes back a
 * place name and a joined address line keyed by sourcepath, and sends a local timeline broadcast
 * after every 100 updates and once more for any remainder at the end of a pass. The preferences
 * opened in onCreate are read by setDeviceList, which turns a stored JSON device list into the
 * list handed to DeviceList.
 */
package com.dordero.android.idriveonline.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on the IntentService worker thread, so the geocoder's blocking calls stay off the main
 * thread.
 */
public class GetPlacesService extends IntentService {

    /**
     * Stays null until onCreate; setDeviceList must not run before that.
     */
    private SharedPreferences preferences = null;

    /**
     * The no-argument constructor lets the system create the service; the name given to super
     * names its worker thread.
     */
    public GetPlacesService() {
        super("GetPlaces Service");
    }

    public GetPlacesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's contents are ignored; every start runs the same full pass.
        getPlaces();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(
                "IDrivePrefFile", MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps re-querying until no row with place "-1" is left. The loop ends when the query
     * returns a null or empty cursor, or when a pass updates no row. Each processed row is given a
     * place value, even "", so it drops out of the next query.
     */
    private void getPlaces() {
        // Declared outside the loop but reset to "" for each row, so a row with no address never
        // inherits the previous row's name.
        String placeName  = "";
        while (true) {
            int entriesCount = 0;
            int updatedCount = 0;
            String[] columns = new String[]{"sourcepath", "location"};
            // The literal '-1' marks rows not yet processed; any value written below, even "",
            // removes the row from this selection.
            String selection = "place = " + DatabaseUtils.sqlEscapeString(
                    "-1");
            // Rows come newest first by capturedate, so the most recent items get names before
            // older ones.
            Cursor cursor = getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                    columns, selection, null, "capturedate DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String addressString = null;
                    String path = "";
                    try {
                        path = cursor.getString(0);
                        String location = cursor.getString(1);
                        // Expects "latitude x longitude", for example "12.5x77.6" gives ["12.5",
                        // "77.6"]. A null location throws here; the generic catch below skips the
                        // row, which then stays at "-1".
                        String[] values = location.split("x");
                        placeName = "";
                        String locality = "";
                        String sublocality = "";
                        // With fewer than two parts there is no lookup, but the row is still
                        // updated with place "" so it leaves the query.
                        if (values.length > 1) {
                            String latitude = values[0];
                            String longtude = values[1];
                            Geocoder geoCoder = new Geocoder(
                                    getApplicationContext(),
                                    Locale.getDefault());
                            // A non-numeric part throws NumberFormatException, caught below; that
                            // row is not updated in this pass.
                            double mLatitude = Double.parseDouble(latitude);
                            double mLongitude = Double.parseDouble(longtude);
                            List<Address> addressList = null;
                            // An exact 0 on either axis, or an out-of-range value, skips the
                            // lookup. For example "0x77.6" gets place "".
                            if (!latitude.equals("") && !longtude.equals("") && mLatitude != 0 && mLongitude != 0  &&  mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180) {
                                try {
                                    // Asks for at most one result. On an IOException, such as when
                                    // no network is available, addressList stays null and the row
                                    // is written with place "".
                                    addressList = geoCoder.getFromLocation(
                                            mLatitude, mLongitude, 1);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            Address address = null;
                            if (addressList != null && addressList.size() > 0) {
                                address = addressList.get(0);
                            }
                            if (address != null) {
                                locality = address.getLocality();
                                sublocality = address.getSubLocality();
                                // Falls back to the admin area when the address has no locality,
                                // and to "" if that is missing too.
                                if(locality == null){
                                    if(address.getAdminArea() != null){
                                        locality = address.getAdminArea();
                                    }else{
                                        locality = "";
                                    }
                                }
                                // Falls back to the thoroughfare when the address has no
                                // sublocality, so that neither part is null at the equals checks
                                // below.
                                if(sublocality == null){
                                    if(address.getThoroughfare() != null){
                                        sublocality = address.getThoroughfare();
                                    }else{
                                        sublocality = "";
                                    }
                                }

                                // Sublocality "Soho" with locality "London" gives "Soho, London".
                                // With only one part that part is used alone, and with neither
                                // placeName stays "".
                                if (!locality.equals("") && !sublocality.equals("")) {
                                    placeName = sublocality + ", " + locality;
                                } else if (!locality.equals("") && sublocality.equals("")) {
                                    placeName = locality;
                                } else if (locality.equals("") && !sublocality.equals("")) {
                                    placeName = sublocality;
                                }

                                // Joins lines 0 to getMaxAddressLineIndex() with ", ". When that
                                // index is -1, nothing is joined, addressString stays null and the
                                // addresslineone column is not written.
                                for (int i = 0; i <= address.getMaxAddressLineIndex();
                                     i++) {
                                    if(i == 0){
                                        addressString = address.getAddressLine(i);
                                    } else {
                                        addressString = addressString + ", " + address.getAddressLine(i);
                                    }
                                }
                            }
                        }
                        // place is always written, so the row drops out of the next "-1" query.
                        ContentValues cV = new ContentValues();
                        cV.put("place", placeName);
                        if (null != addressString) {
                            cV.put("addresslineone", addressString);
                        }
                        // Updates every row sharing this sourcepath, but a multi-row update still
                        // counts as one below.
                        String selectionCondition = "sourcepath = " +
                                DatabaseUtils.sqlEscapeString(path);

                        int resultCount = getContentResolver().update(
                                MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                cV, selectionCondition, null);
                        if (resultCount > 0) {
                            updatedCount++;
                            entriesCount = entriesCount + 1;
                            // Broadcasts after every 100th update in a pass, so listeners can
                            // refresh while work continues.
                            if (entriesCount == 100) {
                                entriesCount = 0;
                                Intent broadcastIntent = new Intent(
                                        "com.dordero.android.idriveonline.upload.timeline");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {

                    }
                } while (cursor.moveToNext());

                // Sends the remainder. For example, 250 updates give broadcasts at 100 and 200,
                // then this one for the last 50.
                if (entriesCount > 0) {
                    Intent broadcastIntent = new Intent(
                            "com.dordero.android.idriveonline.upload.timeline");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                }
                cursor.close();
                // A pass that updated nothing stops the loop. Otherwise the query runs again to
                // pick up rows that were added or still left.
                if (updatedCount == 0) {
                    break;
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                break;
            }
        }
        stopSelf();
    }

    /**
     * Parses preference "devicelist" as {"devices": {key: {Name, Type, ReferencingFolder,
     * Identifier, ...}}} into one Hashtable per device. An empty or invalid string, or a device
     * missing a required key, throws JSONException, which is swallowed, so DeviceList is left
     * unchanged.
     */
    private void setDeviceList() {

        String key = null;
        String deviceListString = preferences.getString("devicelist", "");
        try {
            JSONObject mainDevicesJSON = new JSONObject(deviceListString);
            ArrayList<Hashtable<String, String>> deviceInfoList = new ArrayList<Hashtable<String, String>>();
            if (mainDevicesJSON.has("devices")) {
                JSONObject devicesJSON = mainDevicesJSON
                        .getJSONObject("devices");
                // names() returns null for an empty "devices" object. The resulting exception is
                // swallowed, so no list is set.
                JSONArray names = devicesJSON.names();
                for (int i = 0; i < names.length(); i++) {
                    Hashtable<String, String> devicInfo = new Hashtable<String, String>();
                    key = names.getString(i);
                    JSONObject devInfoJson = devicesJSON.getJSONObject(key);
                    String deviceName = devInfoJson
                            .getString("Name");
                    String deviceType = devInfoJson
                            .getString("Type");
                    // Nickname is optional and is stored only when it is present and non-empty.
                    String nickName = "";
                    try {
                        if (devInfoJson.has("Nickname")) {
                            nickName = devInfoJson
                                    .getString("Nickname");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String refFolder = devInfoJson
                            .getString("ReferencingFolder");
                    String identier = devInfoJson
                            .getString("Identifier");
                    // BackupTime and FBStatus are read only for type FACEBOOK (compared
                    // case-insensitively) and default to "" when absent.
                    String backupTime = (deviceType
                            .equalsIgnoreCase("FACEBOOK") && devInfoJson
                            .has("BackupTime")) ? devInfoJson
                            .getString("BackupTime") : "";
                    String fbStatus = (deviceType
                            .equalsIgnoreCase("FACEBOOK") && devInfoJson
                            .has("FBStatus")) ? devInfoJson
                            .getString("FBStatus") : "";
                    devicInfo.put("Name", deviceName);
                    devicInfo.put("Type", deviceType);
                    if (nickName != null && !nickName.equalsIgnoreCase("")) {
                        devicInfo.put("Nickname", nickName);
                    }
                    devicInfo.put("ReferencingFolder", refFolder);
                    devicInfo.put("Identifier", identier);
                    if (deviceType
                            .equalsIgnoreCase("FACEBOOK")) {
                        devicInfo.put("BackupTime", backupTime);
                        devicInfo.put("FBStatus", fbStatus);
                    }
                    deviceInfoList.add(devicInfo);
                }

                // Runs only when "devices" exists, after every entry has parsed.
                DeviceList.setDeviceList(deviceInfoList);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; work arrives only through started intents.
        return null;
    }
}
