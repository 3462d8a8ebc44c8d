// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): starts a sign-in. There
// is no account picker: the sign-in Intent already carries the device account (see
// GoogleSignIn.setDeviceAccountForTest), and the same Intent given back as the activity result
// signs that account in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String account = GoogleSignIn.getDeviceAccount();
        if (account != null) {
            intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account);
            intent.putExtra(GoogleSignIn.EXTRA_EMAIL_GRANTED, options.isEmailRequested());
        }
        return intent;
    }
}
