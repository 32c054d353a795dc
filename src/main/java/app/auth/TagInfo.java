package app.auth;

/**
 * OAuth2 login: first() is the authentication domain, second() the token; the label is the
 * refresh token, the hint the grant type and the detail the redirect URI.
 */
public class TagInfo extends LoginRequest {

    private String label;
    private String hint;
    private String detail;

    public TagInfo(String domain, String token) {
        super(domain, token);
    }

    public TagInfo setLabel(String label) {
        this.label = label;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public TagInfo setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public String getHint() {
        return hint;
    }

    public TagInfo setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getDetail() {
        return detail;
    }
}
