package com.dordero.android.idriveonline.cursorloader;

import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.util.AsyncTask;

/**
 * Background write of a loader's data: when it is done, the loader is told that its content
 * changed, so it loads again.
 */
public abstract class ContentChangingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private Loader<?> loader = null;

	ContentChangingTask(Loader<?> loader) {
		this.loader = loader;
	}

	@Override
	protected void onPostExecute(Result result) {
		loader.onContentChanged();
	}
}
