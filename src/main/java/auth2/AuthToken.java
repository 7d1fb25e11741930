package auth2;

import v4.ObjectHelper;

/**
 * Value holder whose equality, hash and string form all depend on the token string alone.
 */
public class AuthToken {

    private String token;

    public AuthToken(String token) {
      this.token = token;
    }

    /**
     * Equal tokens give equal hashes, because both methods use only the token field.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof AuthToken)) {
        return false;
      }

      AuthToken other = (AuthToken)obj;
      return ObjectHelper.equal(token, other.token);
    }

    public int hashCode() {
      return ObjectHelper.hash(token);
    }

    public String toString() {
      return ObjectHelper.toStringHelper(this)
          .add("token", token)
          .toString();
    }
  }
