// Stand-in for the Google API client's Android credential
// (com.google.api.client.googleapis.extensions.android.gms.auth): OAuth 2.0 for a device account.
// There is no token service, so the access token is made from the account name and scope.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final String scope;
    private Account selectedAccount;

    /**
     * The context is ignored in this stub, while the library keeps it so that it can ask Google
     * Play services for tokens.
     */
    public GoogleAccountCredential(Context context, String scope) {
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        StringBuilder scope = new StringBuilder("oauth2:");
        for (String s : scopes) {
            scope.append(' ').append(s);
        }
        return new GoogleAccountCredential(context, scope.toString());
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    public String getSelectedAccountName() {
        return selectedAccount == null ? null : selectedAccount.name;
    }

    /** An access token for the selected account and scope. */
    public String getToken() throws IOException {
        if (selectedAccount == null) {
            throw new IOException("No account selected");
        }
        // This stub builds the token locally from the account name and scope, while the library
        // fetches a real OAuth 2.0 access token from Google Play services.
        byte[] raw = (selectedAccount.name + "|" + scope).getBytes(Charset.forName("UTF-8"));
        return "ya29." + Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
    }
}
