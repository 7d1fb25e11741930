/*
 * Wraps a token string as a value object whose equality, hash and string form all come from the
 * token alone.
 */
package auth2;

import com.google.android.gms.common.internal.Objects;

public class AuthToken {

    private String token;

    public AuthToken(String token) {
      this.token = token;
    }

    /**
     * Two tokens that both hold null count as equal.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof AuthToken)) {
        return false;
      }

      AuthToken other = (AuthToken)obj;
      return Objects.equal(token, other.token);
    }

    public int hashCode() {
      return Objects.hashCode(token);
    }

    public String toString() {
      return Objects.toStringHelper(this)
          .add("token", token)
          .toString();
    }
  }
