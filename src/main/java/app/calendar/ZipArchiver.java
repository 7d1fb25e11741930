package app.calendar;

import com.dordero.android.idriveonline.phone.Compress;

import java.util.ArrayList;

/**
 * The zip step of the contacts, calendar, SMS and call log backups: Compress under the name the
 * app.* uploaders use.
 */
public class ZipArchiver extends Compress {

	public ZipArchiver(ArrayList<String> files, String zipFile) {
		super(files, zipFile);
	}

	public void writeZip() {
		zip();
	}
}
