/*
 * Stands in for the sign-in servers of the app: the campus Azure AD B2C tenant and the e-mail
 * (university) OpenID Connect provider, which the app reaches through AppAuth. Per tenant (seed
 * "tenants", which also gives each tenant's paths: issuer, authorize, token, logout, keys; the
 * discovery document is at issuer + ".well-known/openid-configuration"): an authorize step that
 * signs the user in at once and redirects
 * back with a code, a token endpoint (authorization_code with PKCE, refresh_token) answering with an
 * unsigned JWT id_token, and a logout redirect. The e-mail tenant's token answer also carries
 * middleware_token (an API token of this backend) and phone_number.
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class Oidc {

    static final long TOKEN_SECONDS = 3600;

    private final Backend backend;

    private record Grant(String tenant, String userId, String clientId, String redirectUri, String nonce, String challenge,
                         String challengeMethod, String scope) { }

    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    /** id_token → tenant and user, for POST /api/auth/openid_connect/{tenant}. */
    private final Map<String, Grant> idTokens = new HashMap<>();

    Oidc(Backend backend) {
        this.backend = backend;
    }

    JsonObject tenant(String name) {
        return backend.seed.getAsJsonObject("tenants").getAsJsonObject(name);
    }

    /** The tenant and endpoint ("discovery", "authorize", "token", "logout", "keys") a path names, or null. */
    String[] route(String path) {
        for (Map.Entry<String, JsonElement> t : backend.seed.getAsJsonObject("tenants").entrySet()) {
            JsonObject tenant = t.getValue().getAsJsonObject();
            if (path.equals(discoveryPath(tenant))) return new String[]{t.getKey(), "discovery"};
            for (String what : new String[]{"authorize", "token", "logout", "keys"}) {
                if (path.equals(Backend.str(tenant, what))) return new String[]{t.getKey(), what};
            }
        }
        return null;
    }

    private static String discoveryPath(JsonObject tenant) {
        String issuer = Backend.str(tenant, "issuer");
        return issuer + (issuer.endsWith("/") ? "" : "/") + ".well-known/openid-configuration";
    }

    String issuer(String baseUrl, String tenant) {
        return baseUrl + Backend.str(tenant(tenant), "issuer");
    }

    JsonObject discovery(String baseUrl, String tenant) {
        JsonObject t = tenant(tenant);
        JsonObject o = new JsonObject();
        o.addProperty("issuer", issuer(baseUrl, tenant));
        o.addProperty("authorization_endpoint", baseUrl + Backend.str(t, "authorize"));
        o.addProperty("token_endpoint", baseUrl + Backend.str(t, "token"));
        o.addProperty("end_session_endpoint", baseUrl + Backend.str(t, "logout"));
        o.addProperty("jwks_uri", baseUrl + Backend.str(t, "keys"));
        o.add("response_types_supported", JsonParser.parseString("[\"code\"]"));
        o.add("subject_types_supported", JsonParser.parseString("[\"public\"]"));
        o.add("id_token_signing_alg_values_supported", JsonParser.parseString("[\"none\"]"));
        o.add("scopes_supported", JsonParser.parseString("[\"openid\",\"profile\",\"email\",\"phone\",\"offline_access\"]"));
        o.add("grant_types_supported", JsonParser.parseString("[\"authorization_code\",\"refresh_token\"]"));
        o.add("code_challenge_methods_supported", JsonParser.parseString("[\"S256\",\"plain\"]"));
        o.add("token_endpoint_auth_methods_supported", JsonParser.parseString("[\"none\"]"));
        return o;
    }

    /**
     * The browser step: signs in the user named by login_hint (e-mail or phone), else the tenant's
     * default user, and answers with the redirect URI carrying a code (or an error) and the state.
     */
    synchronized String authorize(String tenantName, Map<String, String> q) {
        JsonObject tenant = tenant(tenantName);
        String redirect = q.get("redirect_uri");
        if (redirect == null) throw new Backend.Fail(400, "redirect_uri missing");
        String state = q.get("state");
        String error = null;
        JsonObject user = null;
        if (!Backend.str(tenant, "clientId").equals(q.get("client_id"))) {
            error = "unauthorized_client";
        } else if (!"code".equals(q.get("response_type"))) {
            error = "unsupported_response_type";
        } else {
            String hint = q.get("login_hint");
            user = hint == null ? backend.users.get(Backend.str(tenant, "defaultUser"))
                    : backend.userBy(u -> hint.equals(Backend.str(u, "email")) || hint.equals(Backend.str(u, "phone")));
            if (user == null) error = "access_denied";
        }
        StringBuilder to = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?');
        if (error != null) {
            to.append("error=").append(error);
        } else {
            String code = backend.randomHex(16);
            codes.put(code, new Grant(tenantName, Backend.str(user, "id"), q.get("client_id"), redirect, q.get("nonce"),
                    q.get("code_challenge"), q.getOrDefault("code_challenge_method", "plain"), q.getOrDefault("scope", "openid")));
            to.append("code=").append(code);
        }
        if (state != null) to.append("&state=").append(BackendServer.encode(state));
        return to.toString();
    }

    /** The token endpoint; an OAuth error answers 400 with {"error": …}. */
    synchronized JsonObject token(String baseUrl, String tenantName, Map<String, String> form) {
        JsonObject tenant = tenant(tenantName);
        String grantType = form.get("grant_type");
        Grant grant;
        boolean fromCode = "authorization_code".equals(grantType);
        if (fromCode) {
            grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.tenant.equals(tenantName) || !grant.redirectUri.equals(form.get("redirect_uri"))
                    || !grant.clientId.equals(form.get("client_id")) || !pkceMatches(grant, form.get("code_verifier"))) {
                throw oauthError("invalid_grant");
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            if (grant == null || !grant.tenant.equals(tenantName)) throw oauthError("invalid_grant");
        } else {
            throw oauthError("unsupported_grant_type");
        }
        JsonObject user = backend.users.get(grant.userId);
        boolean middleware = tenant.has("middlewareToken") && tenant.get("middlewareToken").getAsBoolean();
        if (middleware && Backend.str(user, "email") == null) throw oauthError("invalid_scope");

        long now = Instant.now().getEpochSecond();
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer(baseUrl, tenantName));
        claims.addProperty("sub", grant.userId);
        claims.addProperty("aud", grant.clientId);
        claims.addProperty("iat", now);
        claims.addProperty("auth_time", now);
        claims.addProperty("exp", now + TOKEN_SECONDS);
        if (fromCode && grant.nonce != null) claims.addProperty("nonce", grant.nonce);
        if (tenant.has("policy")) claims.addProperty("tfp", Backend.str(tenant, "policy"));
        claims.addProperty("name", Backend.str(user, "name"));
        if (Backend.str(user, "email") != null) claims.addProperty("email", Backend.str(user, "email"));
        if (Backend.str(user, "phone") != null) claims.addProperty("phone_number", Backend.str(user, "phone"));
        String idToken = jwt(claims);
        idTokens.put(idToken, grant);
        String refresh = backend.randomHex(24);
        refreshTokens.put(refresh, grant);

        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("access_token", backend.randomHex(24));
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refresh);
        o.addProperty("id_token", idToken);
        o.addProperty("scope", grant.scope);
        if (middleware) {
            o.addProperty("middleware_token", backend.issueToken(grant.userId));
            if (Backend.str(user, "phone") != null) o.addProperty("phone_number", Backend.str(user, "phone"));
        }
        return o;
    }

    /**
     * POST /api/auth/openid_connect/{tenant} (the tenant's "apiTenant" name): an id_token this
     * server issued for that tenant, not expired.
     */
    synchronized JsonObject authenticate(String apiTenant, JsonObject body) {
        String idToken = Backend.str(body, "token");
        Grant grant = idToken == null ? null : idTokens.get(idToken);
        if (grant == null || !apiTenant.equals(Backend.str(tenant(grant.tenant), "apiTenant"))
                || claims(idToken).get("exp").getAsLong() <= Instant.now().getEpochSecond()) {
            throw new Backend.Fail(401, "Token not accepted");
        }
        return Backend.tokenAnswer(backend.issueToken(grant.userId));
    }

    /** Logout: ends nothing kept here but the redirect, back to post_logout_redirect_uri. */
    String logout(Map<String, String> q) {
        return q.get("post_logout_redirect_uri");
    }

    private static boolean pkceMatches(Grant grant, String verifier) {
        if (grant.challenge == null) return true;
        if (verifier == null) return false;
        if ("plain".equals(grant.challengeMethod)) return grant.challenge.equals(verifier);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return grant.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Backend.Fail oauthError(String error) {
        return new Backend.Fail(400, error);
    }

    /** An unsigned JWT: header {"alg":"none"}, the claims, and an empty signature. */
    static String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The claims of a JWT (its signature is not looked at). */
    static JsonObject claims(String jwt) {
        String[] parts = jwt.split("\\.");
        JsonElement e = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return e.getAsJsonObject();
    }
}
