package storage;

import android.text.TextUtils;

import java.io.File;

class MountPointVolume extends BaseStorageVolume {
	private boolean mounted;
	private boolean writable;
	private String device;

	private String name;

	/**
	 * The first token is taken as the device and the second as the path. refresh runs at once, so
	 * state is valid after construction.
	 */
	MountPointVolume(TextUtils.SimpleStringSplitter split) {
		device = split.next().trim();
		path = split.next().trim();
		refresh();
	}

	@Override
	protected void refresh() {
		File f = new File(path);
		setName(f.getName());
		mounted = f.isDirectory() && f.canRead();
		if (mounted) {
			this.space = SpaceUsage.fromFile(f);
			writable = f.canWrite();
			// a mount point that mirrors the primary storage is not treated as a separate volume
			if (this.path.startsWith(StorageHelper.primaryStorage.path) &&
				this.space.equals(StorageHelper.primaryStorage.space)) {
				writable = false;
		        mounted = false;
			}
		} else {
			writable = false;
		}
	}

	public String getName() {
		return name;
	}

	protected final void setName(String name) {
		this.name = name;
	}

	/**
	 * A relative path gets a leading slash. For example, "dcim/a.jpg" resolves to getPath() +
	 * "/dcim/a.jpg".
	 */
	public File resolveFile(String path) {
		if (path != null && !path.startsWith("/")) {
			path = "/" + path;
		}
		return new File(getPath() + path);
	}

	public String getState() {
		// Unmounted always reads "removed", even if the directory still exists.
		return mounted ? (writable ? "mounted" : "mounted_ro") : "removed";
	}

	public boolean isAvailable() {
		return mounted;
	}
}
