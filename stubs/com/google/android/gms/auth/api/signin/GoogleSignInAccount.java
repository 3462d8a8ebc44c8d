// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): a signed-in Google
// account. The email is only known when the sign-in requested it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String accountName;
    private final boolean emailGranted;

    GoogleSignInAccount(String accountName, boolean emailGranted) {
        this.accountName = accountName;
        this.emailGranted = emailGranted;
    }

    public String getEmail() {
        return emailGranted ? accountName : null;
    }

    public Account getAccount() {
        return new Account(accountName, "com.google");
    }
}
