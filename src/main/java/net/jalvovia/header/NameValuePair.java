package net.jalvovia.header;

import java.io.Serializable;

import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;
import app.pair.NameValue;

/**
 * A simple class encapsulating an attribute/value pair.
 */
public class NameValuePair implements NameValue, Cloneable, Serializable {

	/**
	 * Must stay fixed for already serialized instances to deserialize.
	 */
	private static final long serialVersionUID = -6437800749411518984L;

	private final String name;
	private final String value;

	/**
	 * The name always goes through Args.notNull. The value may be null.
	 */
	public NameValuePair(final String name, final String value) {
		super();
		this.name = Args.notNull(name, "Name");
		this.value = value;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the value of this NameValuePair
	 *
	 * @return String value of this NameValuePair
	 */
	@Override
	public String getValue() {
		return this.value;
	}

	/**
	 * Get a String representation of this pair.
	 *
	 * @return A string representation.
	 */
	@Override
	public String toString() {
		// A null value prints only the name with no '='. An empty value prints "name=".
		if (this.value == null) {
			return this.name;
		}
		// Exact capacity. For example, "a" and "bc" give 1 + 1 + 2 = 4 for "a=bc".
		final int len = this.name.length() + 1 + this.value.length();
		final StringBuilder buffer = new StringBuilder(len);
		buffer.append(this.name);
		buffer.append("=");
		buffer.append(this.value);
		return buffer.toString();
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof NameValuePair) {
			final NameValuePair that = (NameValuePair) object;
			// The value comparison treats two nulls as equal, matching hashCode.
			return this.name.equals(that.name) && LangUtils.equals(this.value, that.value);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = LangUtils.hashCode(hash, this.name);
		hash = LangUtils.hashCode(hash, this.value);
		return hash;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
