package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (scopes, an ID token for a server). */
public final class GoogleSignInOptions implements Api.ApiOptions {
    /**
     * This default holds only the openid scope, while the real default also requests the profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new Builder().requestId().build();

    private final Set<Scope> mScopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        mScopes = scopes;
    }

    public Scope[] getScopeArray() {
        return mScopes.toArray(new Scope[0]);
    }

    /** Builds options, starting from other options. */
    public static final class Builder {
        private final Set<Scope> mScopes = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            mScopes.addAll(options.mScopes);
        }

        private Builder requestId() {
            mScopes.add(new Scope("openid"));
            return this;
        }

        public Builder requestEmail() {
            mScopes.add(new Scope("email"));
            return this;
        }

        public Builder requestProfile() {
            mScopes.add(new Scope("profile"));
            return this;
        }

        /** The ID token comes with the account (see GoogleSignInApi), so only the scope is recorded. */
        public Builder requestIdToken(String serverClientId) {
            return requestId();
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(mScopes));
        }
    }
}
