/*
 * Holds one file's descriptive fields as public strings. Equality and hashing use only checksum
 * and path, so two entries with the same checksum and path match in sets and maps even when their
 * name, size or date differ.
 */
package app.util;

import java.util.Objects;

public class FileEntry
{
	public String path;
	public String checksum;
	/**
	 * The constructor never sets this, so it stays null until assigned.
	 */
	public String tag;
	public String commonPath;
	public String name;
	public String size;
	public String date;
	public String version;
	
	public FileEntry(String path, String checksum, String commonPath, String name, String size, String date, String version)
	{
		this.checksum = checksum;
		this.path = path;
		this.commonPath = commonPath;
		this.name = name;
		this.size = size;
		this.date = date;
		this.version = version;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FileEntry))
			return false;
		FileEntry other = (FileEntry)o;
		return  other.checksum.equals(this.checksum) && other.path.equals(this.path);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(checksum, path);
	}
}
