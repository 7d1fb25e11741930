package chips;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Suggestions for RecipientEditTextView: the e-mail addresses of the phone's contacts that contain
 * the typed text. Without the contacts permission there are no suggestions.
 */
public class BaseRecipientAdapter extends ArrayAdapter<String> {

	/** Suggest e-mail addresses. */
	public static final int QUERY_TYPE_EMAIL = 0;

	private final Context context;
	private final int queryType;

	public BaseRecipientAdapter(int queryType, Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		this.context = context;
		this.queryType = queryType;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<String> found = new ArrayList<String>();
				if (constraint != null && queryType == QUERY_TYPE_EMAIL
						&& ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					Cursor cursor = null;
					try {
						cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS},
								ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?",
								new String[] {"%" + constraint + "%"}, null);
						while (cursor != null && cursor.moveToNext()) {
							String address = cursor.getString(0);
							if (address != null && !found.contains(address))
								found.add(address);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null)
							cursor.close();
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				clear();
				if (results.values != null)
					addAll((ArrayList<String>) results.values);
				notifyDataSetChanged();
			}
		};
	}
}
