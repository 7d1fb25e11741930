package com.dordero.android.idriveonline.cursorloader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.idriveonline.util.FileInfoDB;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * A loader that queries the offline files from the local SQLite database. The offline list is
 * kept on the device, so unlike ShortcutSQLiteCursorLoader it never asks the server.
 */
public class OfflineSQLiteCursorLoader extends AbstractCursorLoader {

  SQLiteOpenHelper db = null;

  String rawQuery = null;

  String[] args = null;

  String strDrivePath = null;

  String strResult = "";

  Context con = null;

  public OfflineSQLiteCursorLoader(final Context con, final SQLiteOpenHelper db, final String query,
      final String[] args, final String strPath) {

    super(con);
    this.con = con;
    this.db = db;
    this.rawQuery = query;
    this.args = args;
    this.strDrivePath = strPath;
  }

  @Override
  protected Cursor buildCursor() {

    Cursor contsCur = null;
    try {
      contsCur = db.getReadableDatabase().rawQuery(rawQuery, args);
      strResult = "SUCCESS";
    } catch (Exception e) {
      // The caller gets a null cursor and the error text as the result.
      e.printStackTrace();
      strResult = String.valueOf(e.getMessage());
    }
    return contsCur;
  }

  @Override
  protected FileInfoDB getDb() {

    return null;
  }

  @Override
  public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {

    super.dump(prefix, fd, writer, args);
    writer.print(prefix);
    writer.print("rawQuery=");
    writer.println(rawQuery);
    writer.print(prefix);
    writer.print("args=");
    writer.println(Arrays.toString(this.args));
  }

  public String getResult() {

    return strResult;
  }
}
