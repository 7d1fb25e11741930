package app.util;

/**
 * A container holding two string values.
 */
public class ResponsePair
{
	/**
	 * Plain holder for two strings; both public fields start null.
	 */
	public String	first;
	public String	second;
}
