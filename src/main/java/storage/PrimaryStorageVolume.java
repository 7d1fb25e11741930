package storage;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

class PrimaryStorageVolume extends BaseStorageVolume {
	private boolean removable;
	private String state;

	@SuppressLint("NewApi")
	PrimaryStorageVolume() {
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		setRemovable(Environment.isExternalStorageRemovable());
		refresh();
	}

	@Override
	protected void refresh() {
		state = Environment.getExternalStorageState();
		// When unmounted, space keeps its previous value, or null if it was never mounted.
		if (isMounted())
	        this.space = SpaceUsage.fromFile(new File(path));
	}

	protected final void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public boolean isMounted() {
		// Read-only media still counts as mounted.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public boolean isRemovable() {
		return removable;
	}
}
