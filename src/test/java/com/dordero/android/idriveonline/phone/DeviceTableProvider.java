package com.dordero.android.idriveonline.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's call log, SMS, calendar and contacts providers: rows kept per URI path
 * (an id at the end selects one row), with equality selections ("a = ? AND b = 'x'").
 */
public class DeviceTableProvider extends ContentProvider {
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private long nextId = 1;

    public static DeviceTableProvider register(String authority) {
        return Robolectric.setupContentProvider(DeviceTableProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        int n = s.size();
        if (n > 0 && s.get(n - 1).matches("\\d+")) n--;
        return String.join("/", s.subList(0, n));
    }

    private static Long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    public synchronized List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private static final Pattern TERM = Pattern.compile("\\(?\\s*([\\w.]+)\\s*=\\s*(\\?|'[^']*'|\\d+)\\s*\\)?");

    private List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> out = new ArrayList<>();
        Long id = idOf(uri);
        Map<String, String> want = new HashMap<>();
        int arg = 0;
        if (selection != null && !selection.trim().isEmpty()) {
            for (String part : selection.split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(part.trim());
                if (!m.matches()) continue;
                String v = m.group(2);
                if (v.equals("?")) v = args != null && arg < args.length ? args[arg++] : null;
                else if (v.startsWith("'")) v = v.substring(1, v.length() - 1);
                want.put(m.group(1), v);
            }
        }
        for (Map<String, Object> row : rows(table(uri))) {
            if (id != null && !id.equals(row.get("_id"))) continue;
            boolean ok = true;
            for (Map.Entry<String, String> w : want.entrySet()) {
                Object have = row.get(w.getKey());
                if (have == null || !String.valueOf(have).equals(w.getValue())) ok = false;
            }
            if (ok) out.add(row);
        }
        return out;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Map<String, Object>> found = select(uri, selection, args);
        String[] cols = projection;
        if (cols == null) {
            LinkedHashSet<String> all = new LinkedHashSet<>();
            all.add("_id");
            for (Map<String, Object> r : found) all.addAll(r.keySet());
            cols = all.toArray(new String[0]);
        }
        MatrixCursor c = new MatrixCursor(cols);
        for (Map<String, Object> r : found) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) values[i] = r.get(cols[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<String, Object> row = new HashMap<>();
        for (String k : values.keySet()) row.put(k, values.get(k));
        long id = nextId++;
        row.put("_id", id);
        rows(table(uri)).add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Map<String, Object>> found = select(uri, selection, args);
        rows(table(uri)).removeAll(found);
        return found.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Map<String, Object>> found = select(uri, selection, args);
        for (Map<String, Object> r : found) for (String k : values.keySet()) r.put(k, values.get(k));
        return found.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
