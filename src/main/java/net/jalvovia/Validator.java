/*
 * Declares checks on a name, and on a numeric code paired with a message.
 */
package net.jalvovia;

public interface Validator {
        public boolean  isValidName(String name);
        public boolean  isValidCode(int   code, String message);
}
