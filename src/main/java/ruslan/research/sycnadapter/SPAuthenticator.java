/*
 * An account authenticator whose addAccount answers with an intent to the app's launch screen,
 * carrying the response so that screen can finish the request. Every other operation throws
 * UnsupportedOperationException or returns null, except hasFeatures, which reports false. No auth
 * token is ever issued.
 */
package ruslan.research.sycnadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.selrotor.entry.SPLaunch;

/**
 * Authenticator of the app's account type: adding an account opens the app's sign-in screen;
 * the account carries no tokens of its own.
 */
public class SPAuthenticator extends AbstractAccountAuthenticator {

    private Context ct;

    public SPAuthenticator(Context ct) {
        super(ct);
        this.ct = ct;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // The system starts this intent for the caller, so the account is added on the launch
        // screen rather than here.
        Intent intent = new Intent(ct, SPLaunch.class);
        // Passing the response lets the launch screen report the result or an error back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Any feature list, even an empty one, is answered with false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
