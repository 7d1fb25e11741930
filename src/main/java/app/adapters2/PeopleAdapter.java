/*
 * Binds a cursor of photos to a RecyclerView grid through SectionCursorAdapter, with no sections.
 * Each row reads the filename, sourcepath and tagname columns, loads the image from sourcepath
 * with Glide, shows a caption for any tag other than "NA", and marks video files. In normal mode a
 * tap opens the item through the hosting activity, which must implement PeopleActionListener. In
 * select mode a tap toggles the row in selectedItems, redraws its checkbox and reports the change.
 * setViewMode switches between the two modes, and rows read the mode when bound to decide whether
 * checkboxes show.
 */
package app.adapters2;

import app.adapters.SectionCursorAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.UploadColumns;
import android.graphics.drawable.Drawable;

public class PeopleAdapter extends SectionCursorAdapter<PeopleAdapter.PeopleViewHolder> implements FastScrollRecyclerView.FastScrollSections {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    private String password;
    private HashMap<String, Long> dateSavedMap = new HashMap<>();
    private SimpleDateFormat dateFormat = null;
    private SharedPreferences prefs = null;
    private PeopleActionListener listener = null;
    private int viewMode = UploadColumns.VIEW_MODE_NORMAL;
    private HashMap<Long, Integer> positionsByDate = null;
    /**
     * Maps cursor position to file name for selected rows. Within this class, only taps in select
     * mode add or remove entries.
     */
    public HashMap<Integer, String> selectedItems = null;
    /**
     * This map is static, so all instances share it, and each new adapter replaces it with an
     * empty map.
     */
    public static HashMap<String, String> selectedFaces;
    String todayText = "", yesterdayText = "";

    public PeopleAdapter(Context context, Activity activity, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        // The activity must implement PeopleActionListener, or this cast throws
        // ClassCastException.
        listener = (PeopleActionListener) activity;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat("d MMMM yyyy");

        Date today = new Date();
        todayText = dateFormat.format(new Date());
        // Yesterday is now minus 1000*60*60*24 = 86,400,000 ms, which fits in an int. It is
        // formatted with the same pattern so that dates can be compared as text.
        yesterdayText = dateFormat.format(new Date(today.getTime() - (1000 * 60 * 60 * 24)));

        prefs = AppPrefs.getPreferences();
        password = prefs.getString("encpassword", "");

        // A non-empty stored value is passed through AppUtils.encryptPassword, while an empty one
        // stays empty.
        if (password != null && !password.equalsIgnoreCase("")) {
            password = AppUtils.encryptPassword(context.getApplicationContext(), password);
        }

        selectedItems = new HashMap<>();
        selectedFaces = new HashMap<>();
    }

    @Override
    protected List<Integer> computeSections(Cursor cursor, boolean showHeaders) {
        // this list has no section headers
        List<Integer> sectionCursorPos = new ArrayList<>(1);

        // The list is returned empty; the capacity of one is only an allocation hint.
        return sectionCursorPos;
    }

    @Override
	protected void bindViewHolder(PeopleViewHolder vh, Cursor cursor, int cursorPos, boolean isItem) {
		// This position is converted with toCursorPosition, as onClick does, and serves as the
		// selectedItems key.
		int cPos = toCursorPosition(cursorPos);

		String fileName = cursor.getString(cursor.getColumnIndex("filename"));
		String sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
		String tagnameTemp = cursor.getString(cursor.getColumnIndex("tagname"));

		// When isItem is true, only the three date texts are hidden. The image, caption, video
		// icon and checkbox are set only in the other branch.
		if (isItem) {
			vh.dateOnlyText.setVisibility(View.INVISIBLE);
			vh.dateHeaderText.setVisibility(View.INVISIBLE);
			vh.placeHeaderText.setVisibility(View.INVISIBLE);
		} else {
			String password = prefs.getString("password", "");
			String servername = prefs.getString("servername", "");
			String dedupStatus = prefs.getString("dedup", "no");

			RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
					.load(sourcePath)
					.centerCrop()
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.placeholder(R.drawable.placeholder_bg);
			// The image loads straight from the sourcepath column, with the placeholder shown
			// until it arrives.
			requestBuilder.into(vh.photoImage);

			// Any tag other than "NA", in any case, shows the caption over the gradient. "NA"
			// hides both and clears the text, so a recycled row keeps no old caption.
			if(!tagnameTemp.equalsIgnoreCase("NA")){
                vh.gradientView.setVisibility(View.VISIBLE);
                vh.captionText.setVisibility(View.VISIBLE);
                vh.captionText.setText(tagnameTemp);
            }else {
                vh.gradientView.setVisibility(View.GONE);
                vh.captionText.setVisibility(View.GONE);
                vh.captionText.setText("");
            }

			// The icon is set in both branches because holders are reused, and a reused holder
			// would otherwise keep the last row's icon.
			if (AppUtils.isVideoFile(fileName)) {
				vh.videoIcon.setVisibility(View.VISIBLE);
			} else {
				vh.videoIcon.setVisibility(View.GONE);
			}

			// In select mode, the checkbox background reflects whether this position is in
			// selectedItems; in any other mode the checkbox is hidden.
			if (getViewMode() == UploadColumns.VIEW_MODE_SELECT.intValue()) {
				vh.checkBox.setVisibility(View.VISIBLE);

				if (selectedItems.containsKey(cPos)) {
					vh.checkBox.setBackgroundResource(R.drawable.checkbox_selected_bg);
				} else {
					vh.checkBox.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
				}
			} else {
				vh.checkBox.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		// View type 0 gets the header layout and any other type gets the thumbnail layout. One
		// holder class serves both, so views whose ids a layout lacks are left null.
		if (viewType == 0) {
			view = layoutInflater.inflate(R.layout.people_header_item, parent, false);
		} else {
            view = layoutInflater.inflate(R.layout.people_thumbnails, parent, false);
		}

		final PeopleViewHolder vh = new PeopleViewHolder(view);
		return vh;
	}

	@Override
	public String getSectionTitle(int position) {
		// Every position gets an empty fast-scroll title.
		return "";
	}

	public class PeopleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private ImageView photoImage = null;
		private ImageView videoIcon = null;
		private TextView dateHeaderText = null;
		private TextView placeHeaderText = null;
		private TextView dateOnlyText = null;
		private ImageView checkBox = null;
		private TextView captionText = null;
		private View gradientView;

		public PeopleViewHolder(View itemView) {
			super(itemView);
            photoImage = (ImageView) itemView.findViewById(R.id.photo_imageView);
			videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
			captionText = (TextView) itemView.findViewById(R.id.myImageViewText);
			dateHeaderText = (TextView) itemView.findViewById(R.id.date_header_text);
			placeHeaderText = (TextView) itemView.findViewById(R.id.place_header_text);
			dateOnlyText = (TextView) itemView.findViewById(R.id.date_only_text);
			checkBox = (ImageView) itemView.findViewById(R.id.id_checkbox_image);
			gradientView = (View) itemView.findViewById(R.id.gradient_view);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			
			int adapterPosition = getAdapterPosition();
			// Taps on header positions are ignored.
			if (isHeaderPosition(adapterPosition)) {
				return;
			}

			int cPos = toCursorPosition(adapterPosition);
			// The method returns early if there is no cursor, the position is past its end, or the
			// move fails. Moving the shared cursor is what makes the reads below return this row.
			if (getCursor() == null || cPos >= getCursor().getCount() || !getCursor().moveToPosition(cPos)) {
				return;
			}

			String fileName = getCursor().getString(getCursor().getColumnIndex("filename"));
			String sourcePath = getCursor().getString(getCursor().getColumnIndex("sourcepath"));
			String tagname = getCursor().getString(getCursor().getColumnIndex("tagname"));

			// Normal mode hands the row to the listener. Any other mode toggles the selection,
			// updates this holder's checkbox at once without a rebind, and then reports the
			// change.
			if (viewMode == UploadColumns.VIEW_MODE_NORMAL.intValue()) {
				listener.onItemOpened(cPos, fileName, sourcePath, tagname);
			} else {
				if (selectedItems.containsKey(cPos)) {
					selectedItems.remove(cPos);
					checkBox.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
				} else {
					selectedItems.put(cPos, fileName);
					checkBox.setBackgroundResource(R.drawable.checkbox_selected_bg);
				}

				listener.onSelectionChanged();
			}
		}
	}

	/**
	 * Setting the mode does not rebind anything, so visible checkboxes change only when rows are
	 * bound again.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public int getViewMode() {
		return viewMode;
	}

	public interface PeopleActionListener {
		void onItemOpened(int cursorPos, String fileName, String sourcePath, String tagname);
		void onSelectionChanged();
	}
}
