package app.util;

/**
 * What the list's selection holds, for the delete confirmation: several items or one, and the
 * file type of a single one ("" otherwise). The rewritten lists' name for SelectionDescription.
 */
public class SelectionInfo {
	public boolean isMultiple;
	public String fileType = "";
}
