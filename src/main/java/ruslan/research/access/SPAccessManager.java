/*
 * Holds the current login state and tells registered listeners whenever it is set. Three
 * synchronized entry points set it: serverAuth asks the server through SPAccessRequest and saves
 * any returned info via the save helper; localAuth loads stored info by email and accepts it only
 * on a matching hash; authFromReg builds info from a registration JSON object once its required
 * keys are present. Each of them ends in setAccessInfo, which stores the value and then notifies
 * listeners, even when the value is null.
 */
package ruslan.research.access;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.selrotor.ticket.SPLog;

import ruslan.research.sync.SPSyncContext;

public class SPAccessManager {

    public static final String TAG = SPAccessManager.class.getSimpleName();

    /**
     * The atomic reference lets getAccessInfo and isAuth read the state without taking the monitor
     * held by the synchronized login methods.
     */
    private AtomicReference<SPAccessInfo> refAccessInfo = new AtomicReference<>();

    private List<SPAccessChangeListener> listeners = new ArrayList<>();

    private SPSyncContext sync;
    private SPAccessInfoSaveHelper holder;


    public SPAccessManager(SPSyncContext sync, SPAccessInfoSaveHelper holder) {
        this.sync = sync;
        this.holder = holder;
    }

    public SPAccessInfo getAccessInfo() {
        SPAccessInfo accessInfo = refAccessInfo.get();
        return accessInfo;
    }

    public boolean isAuth(){
        return getAccessInfo() != null;
    }


    // server
    public synchronized int serverAuth(String email, String passHash) throws Throwable {

        Log.d(TAG, "serverAuth: " + email);


        // request to server
        SPAccessRequest request = new SPAccessRequest(sync);

        // The status goes back to the caller unchanged; the access info is read separately and may
        // be null.
        int authStatus = request.request(email, passHash);

        // save
        SPAccessInfo accessInfo = request.getAccessInfo();

        if(accessInfo != null){

            this.holder.save(accessInfo);

        }


        // A null result still passes through here, so a failed server login clears any earlier
        // login and listeners receive null.
        setAccessInfo(accessInfo);

        return authStatus;
    }


    // local
    public synchronized boolean localAuth(String email, String passHash) throws IOException {

        Log.d(TAG, "localAuth: " + email);


        SPAccessInfo accessInfo = this.holder.load(email);


        // A missing record and a hash mismatch both end logged out, with null fired to listeners.
        if (accessInfo == null) {

            setAccessInfo(null);

        } else {

            if(accessInfo.getPassHash().equals(passHash)){

                setAccessInfo(accessInfo);

            }else {

                setAccessInfo(null);

            }

        }


        // Reads back the value just set, so this is true only when a record was found and its hash
        // matched.
        return isAuth();

    }

    // registration
    public synchronized boolean authFromReg(JsonObject json) throws IOException {

        Log.d(TAG, "fromReg");


        boolean success = false;


        // Since success starts false, it now equals the key check.
        success |= checkForReg(json);

        if (success) {

            boolean savePass = false;

            if(json.has("auth_savePasswrd")){

                savePass = json.get("auth_savePasswrd").getAsBoolean();
            }

            SPAccessInfo accessInfo = SPAccessInfo.parse(json);
            // kept like a server login, so a later local login finds it
            this.holder.save(accessInfo);
            setAccessInfo(accessInfo);

            // True unless parse returned null.
            success = isAuth();
        }


        return success;
    }

    // change pass
    public synchronized boolean changePass(JsonObject json) {


        boolean success = false;



        return success;
    }

    public synchronized void upgradeAccount(JsonObject json){

    }



    /**
     * Only presence is tested, not value types; a missing key among the seven makes the result
     * false.
     */
    private boolean checkForReg(JsonObject json) {

        boolean success = true;

        success &= json.has("auth_email");
        success &= json.has("auth_passwrdHash");

        success &= json.has("ID");
        success &= json.has("auth_apiNode");
        success &= json.has("auth_fileNode");

        success &= json.has("auth_secretKey");
        success &= json.has("auth_algorithm");

        Log.d(TAG, "check = " + success);


        return success;
    }

    private void setAccessInfo(SPAccessInfo accessInfo){

        this.refAccessInfo.set(accessInfo);
        fire(accessInfo);
    }


    /**
     * Listeners
     */
    public void addListener(SPAccessChangeListener listener){

        // contains uses equals, so adding the same listener twice still notifies it once.
        if(! this.listeners.contains(listener)){

            this.listeners.add(listener);

        }
    }

    public void removeListener(SPAccessChangeListener listener){

        this.listeners.remove(listener);
    }

    void fire(SPAccessInfo accessInfo){

        SPLog.d(TAG, "fire", false);


        // Listeners run in insertion order on the caller's thread, inside the login method's lock
        // when reached from setAccessInfo; null entries are skipped.
        for(SPAccessChangeListener listener: listeners){

            if(listener != null){

                listener.accessChanged(accessInfo);

            }

        }

    }

}
