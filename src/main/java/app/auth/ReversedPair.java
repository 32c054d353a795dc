package app.auth;

/**
 * User name and password, kept in reverse order: first() is the password, second() the user.
 */
public class ReversedPair extends LoginRequest {

    public ReversedPair(String user, String password) {
        super(password, user);
    }
}
