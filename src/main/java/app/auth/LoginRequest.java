package app.auth;

/**
 * The login data of a credential: a user name and password (ReversedPair) or an authentication
 * domain and token (TagInfo).
 */
public abstract class LoginRequest {

    private final String first;
    private final String second;

    protected LoginRequest(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String first() {
        return first;
    }

    public String second() {
        return second;
    }
}
