// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): entry point. The device
// has one Google account, "user@example.com" unless a test sets another (or none).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.api.signin.ACCOUNT_NAME";
    static final String EXTRA_EMAIL_GRANTED = "com.google.android.gms.auth.api.signin.EMAIL_GRANTED";
    /** Status code of a sign-in that ended without an account. */
    static final int SIGN_IN_FAILED = 12500;
    private static final String DEFAULT_ACCOUNT = "user@example.com";

    private static String deviceAccount = DEFAULT_ACCOUNT;

    private GoogleSignIn() {
    }

    /** Test only: the Google account on the device; null means none, so sign-in fails. */
    public static synchronized void setDeviceAccountForTest(String email) {
        deviceAccount = email;
    }

    static synchronized String getDeviceAccount() {
        return deviceAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_FAILED, "Sign-in returned no account")));
        }
        return Tasks.forResult(new GoogleSignInAccount(account, data.getBooleanExtra(EXTRA_EMAIL_GRANTED, false)));
    }
}
