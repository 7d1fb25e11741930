/*
 * Loads a cursor by passing the stored projection, selection, arguments and sort order to
 * UploadInfoDB.queryUploads along with the SQL string. Any exception from that call is printed and
 * the load yields a null cursor. dump adds the query text to the base loader's diagnostic output.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import app.util.UploadInfoDB;

public class QueryCursorLoader  extends BaseCursorLoader {
    SQLiteOpenHelper helper=null;
    String sql, sortOrder;
    UploadInfoDB source;
    String[] projection;
    String selection;
    String[] selectionArgs;

    public QueryCursorLoader(Context context, UploadInfoDB source, String sql, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context);
        this.sql = sql;
        this.source=source;
        this.projection=projection;
        this.selection=selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }
    @Override
    protected Cursor queryCursor() {
        // This stays null when queryUploads throws, so whoever receives the loaded cursor must
        // handle null.
        Cursor  currentCursor=null;
        try
        {   currentCursor = source.queryUploads( sql, projection, selection,selectionArgs, sortOrder);
        }catch(Exception e2){
            e2.printStackTrace();
        }
        return currentCursor;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // Prints the SQL string given to the constructor, under the base loader's own output.
        writer.print(prefix); writer.print("rawQuery="); writer.println(sql);
        writer.print(prefix); writer.print("args="); writer.println(Arrays.toString(args));
    }


}
