package net.jalvovia.header;

import java.util.BitSet;

import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Low level parser for header tokens.
 */
public class HeaderTokenParser {

	public final static HeaderTokenParser INSTANCE = new HeaderTokenParser();

	public HeaderTokenParser() {
		super();
	}

	/**
	 * Only space, tab, CR and LF count as whitespace.
	 */
	public static boolean isWhitespace(final char ch) {
		if ((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies characters into {@code dst} until a delimiter or whitespace is
	 * reached and moves the cursor past the copied characters.
	 */
	public void copyContent(final CharArrayBuffer buf, final ParserCursor cursor, final BitSet delimiters,
			final StringBuilder dst) {
		// Leaves the cursor on the stopping character, not past it, so the caller can see the
		// delimiter or whitespace.
		int pos = cursor.getPos();
		final int indexFrom = cursor.getPos();
		final int indexTo = cursor.getUpperBound();

		for (int i = indexFrom; i < indexTo; i++) {
			final char current = buf.charAt(i);
			if ((delimiters != null && delimiters.get(current)) || HeaderTokenParser.isWhitespace(current)) {
				// Delimiter found, stop here
				break;
			}
			pos++;
			dst.append(current);
		}
		cursor.updatePos(pos);
	}

	/**
	 * Parses a token until any of the given delimiters is encountered
	 * ignoring any preceding whitespace.
	 *
	 * @param buf
	 *            buffer holding the data to be parsed
	 * @param cursor
	 *            the bounds for parsing
	 * @param delimiters
	 *            set of delimiting characters. Can be {@code null} if no
	 *            delimiters are to be recognized.
	 */
	public String parseToken(final CharArrayBuffer buf, final ParserCursor cursor, final BitSet delimiters) {
		// Leading and trailing whitespace is dropped, and each inner run becomes one space. With
		// ';' as delimiter, "  foo   bar ;x" gives "foo bar" with the cursor on ';'. The delimiter
		// is never consumed. With null delimiters, parsing runs to the upper bound.
		final StringBuilder dst = new StringBuilder();
		boolean white = false;
		while (!cursor.atEnd()) {
			final char current = buf.charAt(cursor.getPos());
			if (delimiters != null && delimiters.get(current)) {
				break;
			} else if (HeaderTokenParser.isWhitespace(current)) {
				skipWhitespace(buf, cursor);
				white = true;
			} else {
				// Adds a space only between words, never before the first one.
				if (white && (dst.length() > 0)) {
					dst.append(' ');
				}
				copyContent(buf, cursor, delimiters, dst);
				white = false;
			}
		}
		return dst.toString();
	}

	/**
	 * Skips semantically insignificant whitespace characters and moves the
	 * cursor position to the closest non-whitespace character.
	 *
	 * @param buf
	 *            buffer holding the data to be parsed
	 * @param cursor
	 *            the bounds for parsing
	 */
	public void skipWhitespace(final CharArrayBuffer buf, final ParserCursor cursor) {
		// Stops at the first non-whitespace character or at the upper bound.
		int pos = cursor.getPos();

		final int indexFrom = cursor.getPos();
		final int indexTo = cursor.getUpperBound();

		for (int i = indexFrom; i < indexTo; i++) {
			final char current = buf.charAt(i);
			if (HeaderTokenParser.isWhitespace(current)) {
				pos++;
			} else {
				break;
			}
		}
		cursor.updatePos(pos);
	}

}
