/*
 * Loads the default SharedPreferences on a background thread and keeps the instance, so later
 * starts hand it back at once. The static persist helper saves an editor's changes without
 * blocking the caller.
 */
package com.dordero.android.idriveonline.cursorloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

public class SharedPreferencesLoader extends AsyncTaskLoader<SharedPreferences> {
  private SharedPreferences prefs = null;

  public SharedPreferencesLoader(Context context) {
    super(context);
  }

  public static void persist(final SharedPreferences.Editor editor) {
    // Platforms older than API level 9 lack apply(), so commit() runs on its own thread instead.
    if (Build.VERSION.SDK_INT >= 9) {
      editor.apply();
    } else {
      (new Thread() {
        @Override
        public void run() {
          editor.commit();
        }
      }).start();
    }
  }

  @Override
  public SharedPreferences loadInBackground() {
    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    return (prefs);
  }

  @Override
  protected void onStartLoading() {
    if (prefs != null) {
      deliverResult(prefs);
    }

    // The first start has nothing cached and always loads; later starts reload only if a content
    // change was flagged.
    if (takeContentChanged() || prefs == null) {
      forceLoad();
    }
  }
}
