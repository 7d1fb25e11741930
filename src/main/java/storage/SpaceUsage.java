package storage;

import android.annotation.SuppressLint;
import android.util.Pair;

import java.io.File;

/**
 * first is usable (free) bytes and second is total bytes.
 */
public class SpaceUsage extends Pair<Long, Long> {
	private SpaceUsage(long free, long total) {
		super(free, total);
	}

	@SuppressLint("NewApi")
	public static SpaceUsage fromFile(File f) {
		if (f != null) {
			try {
				
				return new SpaceUsage(f.getUsableSpace(), f.getTotalSpace());
			} catch (Exception e) {
				
			}
		}
		// A null file or a failed read gives (0, 0). Pair equality then treats any two such
		// results as equal.
		return new SpaceUsage(0, 0);
	}

}
