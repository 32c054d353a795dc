package fi.oblenex.service;

import app.auth.LoginRequest;
import app.auth.ReversedPair;
import app.auth.TagInfo;

/**
 * Account information needed to log into the Oblenex services
 * and work with resources
 *
 */
public final class OblenexCredential {
    /**
     * build() compares the type against the literals 1 and 2 rather than these constants, so
     * changing either value here would make that type unbuildable.
     */
    public static final int TYPE_OAUTH2_AUTH_TOKEN = 2;
    public static final int TYPE_USERNAME_PASSWORD = 1;
    /**
     * The concrete class depends on type: ReversedPair for username/password, TagInfo for an
     * OAuth2 token.
     */
    private LoginRequest spec;
    private int type;

    private OblenexCredential(int type, LoginRequest spec) {
        this.type = type;
        this.spec = spec;
    }

    protected LoginRequest getSpec() {
        return this.spec;
    }

    /**
     * OblenexCredential builder
     *
     */
    public static final class Builder {
        /**
         * Every field defaults to null. build() checks only the required ones, so refresh token,
         * grant type and redirect URI may stay unset.
         */
        private String authenticationDomain = null;
        private String authenticationToken = null;
        private String grantType = null;
        private String password = null;
        private String redirectUri = null;
        private String refreshToken = null;
        private int type;
        private String username = null;

        /**
         * Initialize the builder to build a specific type of OblenexCredential
         *
         * @param credentialType type of the credential, must be one of the TYPE_ -constants
         */
        public Builder(int credentialType) {
            // The type is not checked here. An unknown value is rejected only when build() is
            // called.
            this.type = credentialType;
        }

        /**
         * Builds the {@link OblenexCredential} with set parameters.
         * This might throw an {@link OblenexException} in case the credential
         * specification was invalid.
         *
         * @return a new {@link OblenexCredential}
         * @throws OblenexException in case specification was invalid (inconsistent)
         */
        public OblenexCredential build() throws OblenexException {
            // The check order decides which error is reported first. For type 1 the username is
            // checked before the password. For type 2 the domain is checked before the token. Any
            // other type fails before any field is checked. Only null is rejected, so empty
            // strings pass. The builder keeps its values, so repeated calls build independent
            // credentials from the current settings.
            int credentialType = this.type;
            LoginRequest loginRequest;
            if (credentialType == 1) {
                String user = this.username;
                if (user == null) {
                    throw new OblenexException("Username is null");
                } else if (this.password != null) {
                    loginRequest = new ReversedPair(user, this.password);
                } else {
                    throw new OblenexException("Password is null");
                }
            } else if (credentialType != 2) {
                throw new OblenexException("Unknown credential type: " + this.type);
            } else if (this.authenticationDomain == null) {
                throw new OblenexException("Authentication domain is null");
            } else if (this.authenticationToken != null) {
                // The optional values are passed through as set and may be null.
                loginRequest = new TagInfo(this.authenticationDomain, this.authenticationToken).setLabel(this.refreshToken).setHint(this.grantType).setDetail(this.redirectUri);
            } else {
                throw new OblenexException("Authentication token is null");
            }
            return new OblenexCredential(this.type, loginRequest);
        }

        /**
         * Configures the domain to authenticate against
         *
         * @param domain domain
         * @return this
         */
        public Builder setAuthenticationDomain(String domain) {
            this.authenticationDomain = domain;
            return this;
        }

        /**
         * Configures the authentication token to access the authenticated domain
         *
         * @param token authentication token
         * @return this
         */
        public Builder setAuthenticationToken(String token) {
            this.authenticationToken = token;
            return this;
        }

        /**
         * Configures the refresh token to enable refreshing the authentication token
         *
         * @param refreshToken refresh token
         * @return this
         */
        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        /**
         * Configures the grant type used with the authentication token
         *
         * @param grantType grant type
         * @return this
         */
        public Builder setGrantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        /**
         * Configures the user's password
         *
         * @param password password
         * @return this
         */
        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Configures the redirect URI of the authentication service
         *
         * @param redirectUri redirect URI
         * @return this
         */
        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        /**
         * Configures the username to use in login. The term 'user' is used
         * in the most generic sense that can have varied interpretations
         * depending on the use-case
         *
         * @param username username
         * @return this
         */
        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }
    }
}
