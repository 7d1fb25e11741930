package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host part: the phone the app runs on, for README's start command and the tests. At start it has the platform's
 * providers (PhoneProvider) and Wi-Fi whose DHCP names the local drive's router 10.10.10.254 as the gateway.
 * "phone" steps put the user's things on it through those providers, as the phone's camera, music,
 * contacts, calendar, messages and dialer apps do; "device" steps give the app what the platform gives when a
 * camera photo is taken, power is connected, the phone has started or its Wi-Fi is lost or back. A photo or video may hold where it was taken,
 * and the phone's geocoder ({@link Places}) knows the places that "phone place" steps name.
 */
public final class Phone {
    /** kind, MediaStore collection, default folder, MIME type */
    private static final String[][] KINDS = {{"photo", "images/media", "DCIM/Camera", "image/jpeg"},
            {"video", "video/media", "DCIM/Camera", "video/mp4"}, {"music", "audio/media", "Music", "audio/mpeg"},
            {"document", "file", "Documents", "application/octet-stream"}};

    /** The places the phone's geocoder knows, by their point ("lat,lng" to four decimals, some 10 m). */
    private static final Map<String, Address> PLACES = new HashMap<>();

    private Phone() {
    }

    /** The phone as it starts: its providers, on Wi-Fi with DHCP from the drive's router. */
    public static void install(Application app) {
        PLACES.clear();
        PhoneProvider provider = new PhoneProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = String.join(";", PhoneProvider.AUTHORITIES);
        provider.attachInfo(app, info);
        for (String authority : PhoneProvider.AUTHORITIES) ShadowContentResolver.registerProviderInternal(authority, provider);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0xFE0A0A0A; // 10.10.10.254, its first number in the lowest byte
        dhcp.ipAddress = 0x640A0A0A;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * A start step: {@code phone photo|video|music|document <name> [folder] [at <lat>,<lng>]},
     * {@code phone place <lat>,<lng> <locality>, <admin area>, <country>}, {@code phone contact <name> <number> [e-mail]},
     * {@code phone sms|sent <address> <text>}, {@code phone call <number> in|out|missed <seconds>},
     * {@code phone event <title> <yyyy-mm-dd> <hh:mm>}, {@code device camera <name> [at <lat>,<lng>]}, {@code device power}, {@code device boot},
     * {@code device offline}, {@code device wifi}, {@code device new}.
     */
    public static void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        List<String> rest = new ArrayList<>(Arrays.asList(w).subList(Math.min(2, w.length), w.length));
        Object added;
        switch (w[0] + " " + (w.length > 1 ? w[1] : "")) {
            case "phone photo": case "phone video": case "phone music": case "phone document":
                int at = rest.indexOf("at");
                added = media(w[1], at == 1 || rest.size() < 2 ? null : rest.get(1), rest.get(0), at < 0 ? null : rest.get(at + 1));
                break;
            case "phone place":
                String names = line.trim().split("\\s+", 4)[3];
                place(w[2], names.split(",\\s*"));
                added = w[2] + " is " + names;
                break;
            case "phone contact":
                String email = rest.get(rest.size() - 1).contains("@") ? rest.remove(rest.size() - 1) : null;
                String number = rest.remove(rest.size() - 1);
                added = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact(String.join(" ", rest), number, email));
                break;
            case "phone sms": case "phone sent":
                added = sms(w[2], line.trim().split("\\s+", 4)[3], w[1].equals("sms") ? 1 : 2, System.currentTimeMillis());
                break;
            case "phone call":
                int type = Arrays.asList("", "in", "out", "missed").indexOf(w[3]);
                added = call(w[2], type, Integer.parseInt(w[4]), System.currentTimeMillis());
                break;
            case "phone event":
                String when = rest.remove(rest.size() - 2) + " " + rest.remove(rest.size() - 1);
                added = event(String.join(" ", rest), new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(when).getTime());
                break;
            case "device camera": added = insertMedia("photo", null, w[2], w.length > 4 ? w[4] : null); break;
            case "device power": added = power(); break;
            case "device boot": added = boot(); break;
            case "device offline": case "device wifi": added = network(w[1].equals("wifi")); break;
            case "device new": added = newPhone(); break;
            default: added = "unknown step";
        }
        System.out.println(w[0] + ": " + added);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A file of a kind (photo, video, music, document) in a folder of shared storage, with its MediaStore row. */
    public static File media(String kind, String folder, String name) throws IOException {
        return media(kind, folder, name, null);
    }

    /** The same, taken at a point ("lat,lng"): its MediaStore row holds the point's latitude and longitude. */
    public static File media(String kind, String folder, String name, String at) throws IOException {
        try (Cursor c = resolver().query(insertMedia(kind, folder, name, at), new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    private static Uri insertMedia(String kind, String folder, String name, String at) throws IOException {
        String[] k = Arrays.stream(KINDS).filter(x -> x[0].equals(kind)).findFirst().get();
        File dir = new File(Environment.getExternalStorageDirectory(), folder == null ? k[2] : folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content(kind, name));
        long now = System.currentTimeMillis();
        String mime = name.toLowerCase().endsWith(".png") ? "image/png" : URLConnection.guessContentTypeFromName(name);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.TITLE, name.replaceAll("\\.[^.]*$", ""));
        v.put(MediaStore.MediaColumns.MIME_TYPE, kind.equals("document") && mime != null ? mime : k[3]);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        v.put(MediaStore.MediaColumns.BUCKET_ID, dir.getAbsolutePath().toLowerCase().hashCode());
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, (folder == null ? k[2] : folder) + "/");
        if (at != null) {
            v.put(MediaStore.Images.ImageColumns.LATITUDE, Double.parseDouble(at.split(",")[0]));
            v.put(MediaStore.Images.ImageColumns.LONGITUDE, Double.parseDouble(at.split(",")[1]));
        }
        if (kind.equals("photo")) {
            v.put(MediaStore.MediaColumns.WIDTH, 64);
            v.put(MediaStore.MediaColumns.HEIGHT, 48);
        } else if (!kind.equals("document")) {
            v.put(MediaStore.MediaColumns.DURATION, 1000);
        }
        if (kind.equals("music")) {
            v.put(MediaStore.Audio.AudioColumns.ALBUM, dir.getName());
            v.put(MediaStore.Audio.AudioColumns.ALBUM_ID, dir.getAbsolutePath().toLowerCase().hashCode());
            v.put(MediaStore.Audio.AudioColumns.ALBUM_KEY, dir.getName().toLowerCase());
            v.put(MediaStore.Audio.AudioColumns.ARTIST, "<unknown>");
            v.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        }
        return resolver().insert(Uri.parse("content://media/external/" + k[1]), v);
    }

    /**
     * Small real content of a kind: a photo of one colour (JPEG, or PNG by its name), a video that holds an MP4 file
     * type box, music with an ID3 header, each with its name, so that files differ.
     */
    private static byte[] content(String kind, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (kind.equals("photo")) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, name.hashCode());
            ImageIO.write(image, name.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        byte[] text = (name + "\n").getBytes(StandardCharsets.UTF_8);
        if (kind.equals("video")) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            out.write(new byte[] {0, 0, 0, (byte) (8 + text.length), 'm', 'd', 'a', 't'});
        } else if (kind.equals("music")) {
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        out.write(text);
        return out.toByteArray();
    }

    /** A contact as the phone's contacts app saves one: a raw contact with its name, number and e-mail rows; returns the contact's id. */
    public static long contact(String name, String number, String email) {
        long raw = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        if (!name.isEmpty()) {
            String[] parts = name.split(" ", 2);
            data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts.length > 1 ? parts[1] : null);
        }
        if (number != null) data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, CommonDataKinds.Phone.TYPE_MOBILE, null);
        if (email != null) data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_HOME, null);
        try (Cursor c = resolver().query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static void data(long rawContact, String mime, String data1, Object data2, String data3) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, rawContact);
        v.put(ContactsContract.Data.MIMETYPE, mime);
        v.put(ContactsContract.Data.DATA1, data1);
        v.put(ContactsContract.Data.DATA2, String.valueOf(data2));
        v.put(ContactsContract.Data.DATA3, data3);
        resolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** A message in the thread of its address: received (type 1) or sent (type 2). */
    public static Uri sms(String address, String body, int type, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("type", type);
        v.put("date", date);
        v.put("read", 1);
        v.put("status", -1);
        return resolver().insert(Uri.parse("content://sms"), v);
    }

    /** A call log entry: incoming (1), outgoing (2) or missed (3). */
    public static Uri call(String number, int type, int seconds, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, seconds);
        v.put(CallLog.Calls.NEW, 1);
        return resolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** An hour's event in the phone's first calendar (the phone's own calendar when it has none yet). */
    public static Uri event(String title, long start) {
        long calendar;
        try (Cursor c = resolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID}, null, null, null)) {
            if (c.moveToFirst()) {
                calendar = c.getLong(0);
            } else {
                ContentValues phone = new ContentValues();
                phone.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
                phone.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
                phone.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
                calendar = ContentUris.parseId(resolver().insert(CalendarContract.Calendars.CONTENT_URI, phone));
            }
        }
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendar);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, start + 3600000L);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return resolver().insert(CalendarContract.Events.CONTENT_URI, v);
    }

    /** The rows a URI of the phone's providers holds, each column by name. */
    public static List<Map<String, Object>> rows(Uri uri) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int t = c.getType(i);
                    row.put(c.getColumnName(i), t == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : t == Cursor.FIELD_TYPE_NULL ? null : c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * A photo taken with the camera: its file in DCIM/Camera and its MediaStore row, whose change the provider tells
     * the observers, the content-trigger jobs waiting for it among them (the phone's job scheduler, host.Background).
     */
    public static Uri camera(String name) throws Exception {
        return insertMedia("photo", null, name, null);
    }

    /** The battery's state, as the platform keeps it in the sticky ACTION_BATTERY_CHANGED broadcast. */
    public static void battery(int plugged, int status) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIsCharging(plugged != 0);
    }

    /** The charger plugged in: the battery charges and ACTION_POWER_CONNECTED goes to the app's receivers. */
    public static String power() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        return "power connected, charging";
    }

    /** The phone has started: ACTION_BOOT_COMPLETED goes to the app's receivers. */
    public static String boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return "boot completed";
    }

    /**
     * The phone's Wi-Fi lost or back: its active network gone or back, its capabilities not validated or validated
     * (the network callbacks, WorkManager's network constraint and the job scheduler's condition follow) and
     * CONNECTIVITY_ACTION to the app's receivers.
     */
    public static String network(boolean wifi) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        if (wifi) shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        HostApplication.wifiValidated(wifi);
        if (!wifi) shadowOf(cm).setActiveNetworkInfo(null); // after: wifiValidated tells the active network
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        return wifi ? "on Wi-Fi" : "offline";
    }

    /** Another phone with the app installed anew: a new advertising id (the phone's identity), none of the app's data or notifications. */
    public static String newPhone() {
        Application app = RuntimeEnvironment.getApplication();
        PlayServicesAdvertisingId.id = java.util.UUID.randomUUID().toString();
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String f : prefs == null ? new String[0] : prefs) app.getSharedPreferences(f.replace(".xml", ""), 0).edit().clear().commit();
        for (String db : app.databaseList()) app.deleteDatabase(db);
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        return "another phone, the app's data and notifications cleared";
    }

    /** A place the phone's geocoder knows at a point ("lat,lng"): its locality, admin area and country. */
    private static void place(String at, String... names) {
        Address a = new Address(Locale.getDefault());
        a.setLocality(names[0]);
        if (names.length > 1) a.setAdminArea(names[1]);
        if (names.length > 2) a.setCountryName(names[2]);
        PLACES.put(point(Double.parseDouble(at.split(",")[0]), Double.parseDouble(at.split(",")[1])), a);
    }

    private static String point(double latitude, double longitude) {
        return String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude);
    }

    /**
     * The phone's geocoder (the platform's location service's lookup, which Robolectric's answers empty): the address
     * of a place that the phone knows at that point, none elsewhere. Hooked in by robolectric.properties.
     */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = PLACES.get(point(latitude, longitude));
            return a == null ? new ArrayList<>() : new ArrayList<>(List.of(a));
        }
    }
}
