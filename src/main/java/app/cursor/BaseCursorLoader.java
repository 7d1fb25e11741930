package app.cursor;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Base for loaders that build a Cursor in queryCursor() and keep the last one delivered. Replaced,
 * canceled and reset cursors are closed here, so subclasses only open them.
 */
public abstract class BaseCursorLoader extends AsyncTaskLoader<Cursor>
{
	  Cursor cursor = null;

	  public BaseCursorLoader(Context context) {
	    super(context);
	  }

	  protected abstract Cursor queryCursor();

	  @Override
	  public Cursor loadInBackground() 
	  {
		 return queryCursor();
	  }

	  @Override
	  public void deliverResult(Cursor cursor) 
	  {
		  if (isReset()) {
			  /* The Loader has been reset; ignore the result and invalidate the data. */
			  if (cursor != null) {
				  cursor.close();
			  }
			  return;
		  }
		  /* Keep the old cursor until the new one has been delivered. */
		  Cursor oldCursor = this.cursor;
		  // The field is stored before delivery so the next load or the reset can close this
		  // cursor.
		  this.cursor = cursor;
		  if (isStarted()) 
		  {
			  /* The Loader is in a started state, so deliver the results to the
			     client. */
			  super.deliverResult(cursor);
		  }

		  /* Close the old cursor if it was replaced. */
		  if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			  oldCursor.close();
		  }
	  }

	  @Override
	  protected void onStartLoading() 
	  {
		  /* Deliver any previously loaded data immediately. */
		  if (cursor != null) 
		  {
			  // Handing over the same cursor again does not close it, because the close step skips
			  // a cursor equal to the new one.
			  deliverResult(cursor);
		  }

		  /* We should also start the Loader. */
		  if (takeContentChanged() || cursor == null) 
		  {
			  forceLoad();
		  }
	  }

	  @Override
	  protected void onStopLoading() 
	  {
		  /* The Loader has been put in a stopped state, so we should attempt to
		     cancel the current load. */
		  cancelLoad();
	  }

	  @Override
	  public void onCanceled(Cursor cursor) 
	  {
		  /* Close the cursor produced by the canceled load. */
		  if (cursor != null && !cursor.isClosed()) 
		  {
			  cursor.close();
		  }
	  }

	  @Override
	  protected void onReset() 
	  {
		  /* Ensure the Loader has been stopped. */
		  super.onReset();
		  onStopLoading();

		  /* Close the Cursor. */
		  if (cursor != null && !cursor.isClosed()) 
		  {
			  cursor.close();
		  }
		  // Clearing the field makes the next start run a fresh load rather than hand over a
		  // closed cursor.
		  cursor = null;
	  }
}
