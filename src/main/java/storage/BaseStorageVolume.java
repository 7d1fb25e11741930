package storage;

import java.io.File;

/**
 * Subclasses set path and space. refresh is a no-op here.
 */
public abstract class BaseStorageVolume {
	protected String path;
	protected SpaceUsage space;

	public final File getFile() {
		return new File(path);
	}
	
	public final String getPath() {
        return path;
    }
	
	protected void refresh() {}

}
