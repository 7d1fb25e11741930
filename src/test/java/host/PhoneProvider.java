package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host part: the phone's own content providers, which Robolectric lacks: MediaStore (images, video, audio, files),
 * contacts, calendar, SMS/MMS conversations and the call log, kept in one in-memory SQLite store that answers the
 * platform's URIs with the projections, selections and sort orders the app passes, as the platform's providers do.
 * A column that no row has set yet is added empty when asked for.
 */
public class PhoneProvider extends ContentProvider {
    static final String[] AUTHORITIES = {"media", "com.android.contacts", "com.android.calendar", "sms", "mms", "mms-sms", "call_log"};
    private static final String NAME = "'vnd.android.cursor.item/name'", PHONE = "'vnd.android.cursor.item/phone_v2'";

    /** authority/path (the media volume and a row id left out): the table or view read, the table written, a column and the value it fixes. */
    private static final String[][] PATHS = {
            {"media/images/media", "files", "files", "media_type", "1"},
            {"media/audio/media", "files", "files", "media_type", "2"},
            {"media/video/media", "files", "files", "media_type", "3"},
            {"media/file", "files", "files"},
            {"com.android.contacts/contacts", "contacts", "contacts"},
            {"com.android.contacts/raw_contacts", "raw_contacts", "raw_contacts"},
            {"com.android.contacts/data", "data", "data_rows"},
            {"com.android.contacts/data/phones", "data", "data_rows", "mimetype", "vnd.android.cursor.item/phone_v2"},
            {"com.android.contacts/data/emails", "data", "data_rows", "mimetype", "vnd.android.cursor.item/email_v2"},
            {"com.android.calendar/calendars", "calendars", "calendars"},
            {"com.android.calendar/events", "events", "event_rows"},
            {"sms/", "sms", "sms"},
            {"sms/inbox", "sms", "sms", "type", "1"},
            {"sms/sent", "sms", "sms", "type", "2"},
            {"sms/draft", "sms", "sms", "type", "3"},
            {"sms/outbox", "sms", "sms", "type", "4"},
            {"sms/conversations", "threads", "sms"},
            {"mms-sms/conversations", "threads", "sms"},
            {"call_log/calls", "calls", "calls"},
    };

    private static final String CONTACT_OF = "(SELECT contact_id FROM raw_contacts WHERE _id = %1$s.raw_contact_id)";
    /** A contact's name (from its structured name) and whether it has a number, kept as the platform aggregates them. */
    private static final String SUMMARY = "UPDATE contacts SET display_name = (SELECT coalesce(nullif(data1, ''),"
            + " nullif(trim(ifnull(data2, '') || ' ' || ifnull(data3, '')), '')) FROM data WHERE contact_id = contacts._id AND mimetype = " + NAME + "),"
            + " has_phone_number = EXISTS (SELECT 1 FROM data WHERE contact_id = contacts._id AND mimetype = " + PHONE + ")"
            + " WHERE _id = " + CONTACT_OF + "; END";

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                    + " media_type INTEGER DEFAULT 0, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, volume_name TEXT DEFAULT 'external', width INTEGER,"
                    + " height INTEGER, orientation INTEGER DEFAULT 0, duration INTEGER, latitude REAL, longitude REAL, album TEXT,"
                    + " album_id INTEGER, album_key TEXT, artist TEXT, is_music INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER DEFAULT 0,"
                    + " photo_id INTEGER, photo_uri TEXT, lookup TEXT, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                    + " in_visible_group INTEGER DEFAULT 1)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                    + " account_type TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, version INTEGER DEFAULT 1)",
            "CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                    + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                    + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,"
                    + " data14 TEXT, data15 BLOB)",
            "CREATE VIEW data AS SELECT r.contact_id AS contact_id, c.display_name AS display_name, c.photo_id AS photo_id,"
                    + " c.lookup AS lookup, c.starred AS starred, c.has_phone_number AS has_phone_number, r.account_name AS account_name,"
                    + " r.account_type AS account_type, d.* FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                    + " LEFT JOIN contacts c ON c._id = r.contact_id",
            "CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
                    + " photo_id, lookup FROM data WHERE mimetype = " + PHONE,
            "CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL BEGIN"
                    + " INSERT OR IGNORE INTO contacts (_id) VALUES (new._id); UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END",
            "CREATE TRIGGER contact_deleted AFTER DELETE ON contacts BEGIN DELETE FROM raw_contacts WHERE contact_id = old._id; END",
            "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN DELETE FROM data_rows WHERE raw_contact_id = old._id;"
                    + " DELETE FROM contacts WHERE _id = old.contact_id AND NOT EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = old.contact_id); END",
            "CREATE TRIGGER data_added AFTER INSERT ON data_rows BEGIN " + String.format(SUMMARY, "new"),
            "CREATE TRIGGER data_changed AFTER UPDATE ON data_rows BEGIN " + String.format(SUMMARY, "new"),
            "CREATE TRIGGER data_deleted AFTER DELETE ON data_rows BEGIN " + String.format(SUMMARY, "old"),
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,"
                    + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1,"
                    + " sync_events INTEGER DEFAULT 1, ownerAccount TEXT, isPrimary INTEGER, calendar_timezone TEXT, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE event_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                    + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT,"
                    + " rrule TEXT, hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, eventStatus INTEGER, organizer TEXT)",
            "CREATE VIEW events AS SELECT c.account_name AS account_name, c.account_type AS account_type, c.calendar_displayName AS"
                    + " calendar_displayName, c.calendar_color AS calendar_color, c.ownerAccount AS ownerAccount, c.calendar_access_level AS"
                    + " calendar_access_level, e.* FROM event_rows e LEFT JOIN calendars c ON c._id = e.calendar_id",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                    + " type INTEGER DEFAULT 1, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)",
            // a message joins the thread of its address, else a new thread, as the platform's threads do
            "CREATE TRIGGER sms_added AFTER INSERT ON sms WHEN new.thread_id IS NULL BEGIN UPDATE sms SET thread_id = coalesce("
                    + "(SELECT thread_id FROM sms WHERE address = new.address AND thread_id IS NOT NULL),"
                    + " (SELECT ifnull(max(thread_id), 0) + 1 FROM sms)) WHERE _id = new._id; END",
            "CREATE VIEW threads AS SELECT thread_id AS _id, thread_id, count(*) AS msg_count, count(*) AS message_count,"
                    + " max(date) AS date, address, min(read) AS read, (SELECT body FROM sms b WHERE b.thread_id = s.thread_id"
                    + " ORDER BY date DESC LIMIT 1) AS snippet FROM sms s GROUP BY thread_id",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                    + " new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, is_read INTEGER,"
                    + " presentation INTEGER DEFAULT 1)",
    };
    private static final Pattern MISSING = Pattern.compile("(?:no such column: |has no column named )(\\w+)");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        return true;
    }

    /** {read, write, fixed column, its value, row id} for a URI; a path the platform serves beyond these gets a table of its own. */
    private String[] route(Uri uri) {
        List<String> s = new ArrayList<>(uri.getPathSegments());
        String authority = uri.getAuthority();
        if (authority.equals("com.android.contacts") && s.size() > 1 && s.get(0).equals("phone_lookup")) {
            return new String[] {"phone_lookup", "data_rows", "number", s.get(1), null};
        }
        // the media volume: the phone's own sounds (internal) are none here
        if (authority.equals("media") && !s.isEmpty() && s.remove(0).equals("internal")) authority = "media_internal";
        String id = !s.isEmpty() && s.get(s.size() - 1).matches("\\d+") ? s.remove(s.size() - 1) : null;
        String key = authority + "/" + String.join("/", s);
        for (String[] p : PATHS) {
            if (p[0].equals(key)) return new String[] {p[1], p[2], p.length > 3 ? p[3] : null, p.length > 3 ? p[4] : null, id};
        }
        String table = key.replaceAll("\\W", "_");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return new String[] {table, table, null, null, id};
    }

    private static String where(String[] r, String selection, String[] args, List<String> bind) {
        List<String> terms = new ArrayList<>();
        if (r[2] != null) {
            terms.add(r[2] + " = ?");
            bind.add(r[3]);
        }
        if (r[4] != null) {
            terms.add("_id = ?");
            bind.add(r[4]);
        }
        if (selection != null && !selection.trim().isEmpty()) {
            terms.add("(" + selection + ")");
            if (args != null) bind.addAll(Arrays.asList(args));
        }
        return terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms);
    }

    /** Runs a statement, adding to the table each column it names that no row has set yet. */
    private <T> T withColumns(String table, Supplier<T> statement) {
        for (int added = 0; ; added++) {
            try {
                return statement.get();
            } catch (SQLiteException e) {
                Matcher m = MISSING.matcher(String.valueOf(e.getMessage()));
                if (added > 100 || !m.find()) throw e;
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + m.group(1));
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] r = route(uri);
        List<String> bind = new ArrayList<>();
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + r[0]
                + where(r, selection, args, bind) + (sortOrder == null || sortOrder.trim().isEmpty() ? "" : " ORDER BY " + sortOrder);
        Cursor c = withColumns(r[1], () -> db.rawQuery(sql, bind.toArray(new String[0])));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] r = route(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (r[2] != null) v.put(r[2], r[3]);
        long id = withColumns(r[1], () -> db.insertOrThrow(r[1], "_id", v));
        Uri added = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(added, null);
        return added;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] r = route(uri);
        List<String> bind = new ArrayList<>();
        String rows = "_id IN (SELECT _id FROM " + r[0] + where(r, selection, args, bind) + ")";
        int n = withColumns(r[1], () -> db.update(r[1], values, rows, bind.toArray(new String[0])));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String[] r = route(uri);
        List<String> bind = new ArrayList<>();
        String rows = "_id IN (SELECT _id FROM " + r[0] + where(r, selection, args, bind) + ")";
        int n = withColumns(r[1], () -> db.delete(r[1], rows, bind.toArray(new String[0])));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        if (!uri.getAuthority().equals("media")) return null;
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (SQLiteException e) {
            return null;
        }
    }

    /** A media item's content, read from its file in shared storage. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
