/*
 * Hosts the account authenticator as a bound service: onCreate builds one authenticator per
 * service instance, and onBind hands its binder to each client that binds.
 */
package ruslan.research.sycnadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private SPAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new SPAuthenticator(this.getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
