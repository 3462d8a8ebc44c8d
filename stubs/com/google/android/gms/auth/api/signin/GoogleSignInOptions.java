// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, Collections.singletonList(new Scope("profile")));

    private final boolean emailRequested;
    private final List<Scope> scopes;

    private GoogleSignInOptions(boolean emailRequested, List<Scope> scopes) {
        this.emailRequested = emailRequested;
        this.scopes = Collections.unmodifiableList(scopes);
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public static final class Builder {
        private boolean emailRequested;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
            scopes.addAll(options.scopes);
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            // Built options wrap this builder's list without copying it, so later requestScopes
            // calls on the same Builder change them; the library's built options keep their own
            // copy of the scopes.
            return new GoogleSignInOptions(emailRequested, scopes);
        }
    }
}
