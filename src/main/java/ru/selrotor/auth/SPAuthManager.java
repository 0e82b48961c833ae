/*
 * Holds the signed-in user's credentials and session, and switches between signed-in and
 * signed-out states. auth() is the main entry point: it checks a locally stored user record
 * (matching email and password hash), the auth server through SPSyncUtils.signIn, or data passed
 * in directly, and sets the shared mAuthStatus. When the result is SUCCESS it calls save() and
 * then logIn(). logIn() connects the per-user data wrapper, applies the sync mode from settings,
 * starts sync, notifies access listeners and fetches the user entity in the background. logOut()
 * reverses this: it resets mAuthStatus to FAIL, clears the credential fields and preferences, and
 * notifies listeners with null.
 */
package ru.selrotor.auth;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPHelper;
import ru.selrotor.data.SPDM;
import ru.selrotor.data.SPDeviceInfoAware;
import ru.selrotor.data.SPUser;
import ru.selrotor.data.parse.SPT;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.newly.SPCPWrapper;
import ru.selrotor.notifications.SPNotificationManager;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.settings.sound.SPSound;
import ru.selrotor.sync.SPSyncManager;
import ru.selrotor.sync.SPSyncUtils;
import ru.selrotor.sync.allow.SPSyncAllowNotifier;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ticket.SPTicketManager;
import ru.selrotor.widget.WidgetManager;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;
import ruslan.research.sync.SPUrlBuilder;

/**
 * Класс осуществляет делегирование методов авторизации и
 * регистрации а процессе их работы.
 *
 *
 */

public class SPAuthManager {

    private static final String TAG = SPAuthManager.class.getSimpleName();

    // поля статуса
    private static final String AUTH_STATUS = "auth_status";

    public static final String DISC_QUOTE = "discQuote";
    public static final String IS_REMIUM = "isPremium";

    // поля аутентификации
    public String mUserID;
    /**
     * Set by parseIn, tryAutoAuth, unpack and parseSoft, and cleared to null by logOut.
     */
    public String mEmail;
    public String mPassHash;
    /**
     * Decides whether parseIn and parseSoft keep the password hash in preferences or clear it
     * there.
     */
    public boolean mSavePass;

    public int[] alg;
    public String mSecretKey;
    public String mApiIP;
    public String mFileIP;
    /**
     * Built in logIn from the run root directory and the user ID, then handed to
     * soundMgr.cacheSounds.
     */
    public String userDir;

    public static final String LAST_COMMAND_TS = "last_syncTS";
    public static final String LAST_PRGRM_USE_TS = "lastProgrammUseTS";
    /**
     * Kept as a string with "0.0" as the empty value; setLastQTS and pack both turn null into
     * "0.0", because logOut sets this field to null.
     */
    public String mLastQTS = "0.0";
    /**
     * Only read by unpack and written by pack, so it survives in the stored record without being
     * changed here.
     */
    String mLastUseTS = "0.0";


    // состояние приложения в процессе аутентификации
    // пользователя

    protected int mAuthStatus = SPAuthStatus.FAIL;

    /**
     * One holder reused by every serverAuth call, passed to SPSyncUtils.signIn.
     */
    SPSyncUtils.ConnectionHolder ch = new SPSyncUtils.ConnectionHolder();


    private AtomicBoolean reauthStatus = new AtomicBoolean();


    /**
     * addListener keeps this free of duplicates; notifyChange skips null entries.
     */
    private List<SPAccessChangeListener> changeListeners = new ArrayList<SPAccessChangeListener>();
    public List<SPUserInfoChangeListener> listeners;

    Context ct;

    /**
     * The JSON form of alg is kept alongside the parsed array because pack writes it back into the
     * stored record.
     */
    JsonArray algJS;
    long discQuote;
    int isPremium;

    SPSyncManager syncMgr;

    String devID;
    SPDeviceInfoAware userMgr;
    SPTicketManager ticketManager;
    SPSound soundMgr;
    SPSyncAllowNotifier syncNotifier;
    SPCPWrapper cpWrapper;
    SPAppInfo appInfo;
    SPRunInfo runInfo;
    SPHeadersAttacher ha;



    /**
     * Only stores the collaborators; no authentication happens until tryAutoAuth or auth is
     * called.
     */
    public SPAuthManager(Context ct, SPSyncManager syncMgr, String devID,
                         SPDeviceInfoAware userMgr, SPTicketManager ticketManager,
                         SPSound soundMgr,SPSyncAllowNotifier syncNotifier,SPCPWrapper cpWrapper, SPAppInfo appInfo, SPRunInfo runInfo, SPHeadersAttacher ha) {

        SPLog.d(TAG,"SPAuthManager <init>",false);
        this.ct = ct;
        this.syncMgr = syncMgr;
        this.devID = devID;
        this.userMgr = userMgr;
        this.ticketManager = ticketManager;
        this.soundMgr = soundMgr;
        this.syncNotifier = syncNotifier;
        this.cpWrapper = cpWrapper;
        this.appInfo = appInfo;
        this.runInfo = runInfo;
        this.ha = ha;

    }



    /**
     * Returns null when the application object is not an SPApplication; the static isAuth(Context)
     * calls isAuth() on the result directly, so it needs an SPApplication.
     */
    public static SPAuthManager getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();

        if (application instanceof SPApplication) {
            return ((SPApplication) context.getApplicationContext())
                    .getAuthManager();
        } else {
            return null;
        }
    }


    /**
     * Signs in at startup from the email and hash saved in preferences. With no saved email the
     * status becomes NOT_FOUND; with no saved hash it becomes FAIL; in both cases nothing else
     * runs.
     */
    public void tryAutoAuth () {
        SPLog.d(TAG, "tryAutoAuth",false);

        mEmail = SPHelper.getApp(ct).getPrefs().getUserEmail();
        mPassHash = SPHelper.getApp(ct).getPrefs().getUserPassHash();

        SPLog.d(TAG,"tryAutoAuth mEmail = "+mEmail,false);
        SPLog.d(TAG,"tryAutoAuth mPassHash set = "+(mPassHash != null),false);

        // The returned status is ignored; the outcome is read back through mAuthStatus by
        // isAuth().
        localAuth(ct);
        if(isAuth()) {
            logIn();

            // logIn has already notified listeners with the same fields, so on this path each
            // listener receives the access info twice.
            SPAccessInfo accessInfo = new SPAccessInfo (mUserID,mSecretKey,alg,mApiIP,mFileIP,mEmail,mPassHash);
            notifyChange (accessInfo);

        }
        SPLog.d(TAG,"tryAutoAuth isAuth = "+isAuth(),false);
    }


    public int getAuthStatus () {
        SPLog.d(TAG,"getAuthStatus = "+mAuthStatus,false);
        return mAuthStatus;
    }


    /**
     * True only for SUCCESS; FAIL, NOT_FOUND and ERROR all count as not signed in.
     */
    public boolean isAuth() {
        boolean ret;
        if(mAuthStatus == SPAuthStatus.SUCCESS)
            ret = true;
        else
            ret = false;
        SPLog.d(TAG,"isAuth = "+ret,false);
        return ret;
    }


    public static boolean isAuth (Context context) {
        return getInstance(context).isAuth();
    }


    /**
     * Reads a record in the shape pack writes. Every key it reads must be present, because Gson's
     * get returns null for a missing key and the following getAsString then throws. The stored
     * auth_status is not read back; the caller sets mAuthStatus.
     */
    synchronized void unpack(JsonObject userInfo) {
        SPLog.d(TAG, "unpack authInfo", false);

        mUserID =userInfo.get("ID").getAsString();
        mSecretKey = userInfo.get("auth_secretKey").getAsString();
        JsonArray algArray = userInfo.get("auth_algorithm").getAsJsonArray();
        algJS = algArray;
        alg = SPAccessInfo.parseAlg(algJS);
        mApiIP = userInfo.get ("auth_apiNode").getAsString();
        mFileIP = userInfo.get("auth_fileNode").getAsString();
        mEmail = userInfo.get("auth_email").getAsString();
        mPassHash = userInfo.get("auth_passwrdHash").getAsString();

        mLastQTS = userInfo.get(LAST_COMMAND_TS).getAsString();
        mLastUseTS = userInfo.get(LAST_PRGRM_USE_TS).getAsString();

    }


    /**
     * Inverse of unpack, plus the current auth_status. The result is used both for persistence in
     * save and for toString.
     */
    public JsonObject pack() {
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty(AUTH_STATUS, mAuthStatus);
        userInfo.addProperty("ID", mUserID);
        userInfo.addProperty("auth_secretKey", mSecretKey);
        userInfo.add("auth_algorithm", algJS);
        userInfo.addProperty("auth_apiNode",mApiIP);
        userInfo.addProperty("auth_fileNode", mFileIP);
        userInfo.addProperty("auth_email", mEmail);
        userInfo.addProperty("auth_passwrdHash", mPassHash);


        // The null replacement is written back to the field, so later packs also see "0.0" and not
        // null.
        this.mLastQTS = this.mLastQTS==null?"0.0":this.mLastQTS;
        userInfo.addProperty(LAST_COMMAND_TS, mLastQTS);

        this.mLastUseTS = this.mLastUseTS==null?"0.0":this.mLastUseTS;
        userInfo.addProperty(LAST_PRGRM_USE_TS, mLastUseTS);

        SPLog.d(TAG, "pack authInfo", false);
        return userInfo;

    }


    /**
     * Every call rewrites the whole stored record through save, which keys it by mUserID, so it is
     * meant for use while a user is signed in.
     */
    public synchronized void setLastQTS (String lastTS) {
        SPLog.d(TAG,"setLastQTS "+lastTS,false);

        if (lastTS==null)
            mLastQTS = "0.0";
        else
            mLastQTS = lastTS;

        save();

    }


    /**
     * Функция сохранения данных пользователя
     */
    void save() {
        SPLog.d(TAG, "save", false);

        // The full record from pack is stored under the current user ID through SPAuthUtils.
        final JsonObject userInfo = pack();
        SPAuthUtils.save(ct, mUserID, userInfo);
    }


    /**
     * Вход пользователя в программу в данном случае вызывается только после
     * успешной аутентификации
     */
    public synchronized void logIn() {
        SPLog.l(TAG, "logIn", false);


        // userDir is assigned before initSettings because initSettings passes it to
        // soundMgr.cacheSounds.
        userDir = runInfo.getRootDir() + "/users/"+mUserID;
        cpWrapper.connect(mUserID);
        initSettings();
        syncMgr.logIn(mUserID);


        SPAccessInfo accessInfo = new SPAccessInfo(mUserID, mSecretKey, alg, mApiIP, mFileIP, mEmail, mPassHash);
        notifyChange(accessInfo);

        // Runs asynchronously, so logIn returns before the user entity has been fetched or
        // created.
        requestUser ();

        SPNotificationManager.setAllAlarms(ct);
        WidgetManager.updateAllWidgets(ct);
    }


    private void requestUser () {

        // Makes up to three attempts. Code 200 stores the parsed entity marked as synced. Code 404
        // creates a new SPUser whose create and modify sources are this context. Codes 401 and 403
        // trigger reauth. Any other code, or any thrown error, leads to the next attempt, and
        // after the third attempt the method gives up without reporting anything.
        AsyncTask <Void,Void,Void> aT = new AsyncTask<Void,Void,Void> () {

            @Override
            protected Void doInBackground(Void... params) {

                for (int i=0;i<3;i++) {
                    try{

                        // The sync manager's time delta is sent as the request timestamp.
                        long ts = syncMgr.deltaTS.get();


                        JsonObject resp =  SPSyncUtils.requestJson("GET",
                                ts, mUserID, null, mApiIP, mUserID, appInfo.getDevID(), runInfo.getRunID(),
                                alg,mSecretKey, appInfo, runInfo, ha);

                        SPLog.d(TAG,"requestUser response: "+resp,false);

                        int code = resp.get("srvMessageCode").getAsInt();
                        switch (code) {
                            case 200:
                                JsonObject data = resp.get("data").getAsJsonObject();
                                SPEntity entity = SPT.parse(data);
                                // Marked as synced because the data comes from the server, so the
                                // data manager does not treat it as a local change.
                                entity.sync = true;

                                SPApplication app = SPApplication.getApp(ct);
                                SPDM dataMgr = app.getDataMgr();
                                dataMgr.update(entity,false);

                                return null;

                            case 404:
                                SPUser user = new SPUser (mUserID);
                                user.create=user.modify = new SPActionSource(ct);
                                app = SPApplication.getApp(ct);
                                dataMgr = app.getDataMgr();
                                dataMgr.update(user,false);

                                return null;

                            case 401:
                            case 403:
                                // reauth runs a SERVER-mode auth; if that succeeds it calls logIn
                                // again, which starts another requestUser.
                                reauth();
                                return null;

                            default:
                        }
                    }
                    catch (Throwable t) {
                        SPLog.x(TAG,"User request exception",t,false);
                    }
                }
                return null;
            }

        };

        aT.execute();
    }


    /**
     * Caches the user's sounds first, then reads sync_type from the first settings row and applies
     * it through syncNotifier.
     */
    private void initSettings() {
        SPLog.l(TAG, "initSettings()", false);

        soundMgr.cacheSounds (userDir);

        Cursor cr = ct.getContentResolver().query(SettingSharedPreferences.CONTENT_URI,null,
                null,null,null);

        // When the provider returns no cursor, the sync mode is left unchanged, but the sounds
        // have already been cached.
        if (cr == null) {
            if (cr != null)
                cr.close();
            return;
        }

        try {
            int mode;
            cr.moveToFirst();
            mode = cr.getInt(cr.getColumnIndex("sync_type"));
            SPLog.l(TAG, "initSettings() mode = "+mode, false);
            syncNotifier.changeSyncMode(ct, mode);
        } finally {
            if (cr != null)
                cr.close();
        }
    }


    /**
     * Функция выхода пользователя из программы
     */
    public void close() {
        // With a saved password hash only the sync session is ended, so the stored credentials
        // still allow tryAutoAuth next time; without one a full logOut runs, without opening the
        // launch screen.
        SPLog.l(TAG, "close", false);

        String passHash = SPApplication.getApp(ct).getPrefs().getUserPassHash();

        if (passHash != null) {
            syncMgr.logOut();
        } else {
            logOut(false);
        }
    }


    /**
     * Функция выхода пользователя из приложения
     */
    public synchronized void logOut(boolean openAuth) {

        // Alarms are cleared and sync is stopped before the provider is closed; only after that
        // are the status and credential fields reset.
        SPNotificationManager.cleanAlarms(ct);
        syncMgr.logOut ();

        SPProvider.close(ct);
        mAuthStatus = SPAuthStatus.FAIL;

        mUserID = null;
        mSecretKey = null;
        alg = null;
        mEmail = null;
        mPassHash = null;
        mLastQTS = null;

        // Clearing the saved hash while keeping the saved email means the next tryAutoAuth ends in
        // FAIL, not NOT_FOUND.
        SPHelper.getApp(ct).getPrefs().setUserID(null);
        SPHelper.getApp(ct).getPrefs().setUserPassHash(null);

        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        // Other components are told about the logout through this broadcast action.
        ct.sendBroadcast(broadcastIntent);

        if (openAuth) {
            // The flags clear the back stack so the launch screen becomes the only task;
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, hence the version check.
            Intent i = new Intent(ct, SPLaunch.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT > 10){
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            ct.startActivity(i);
        }
        SPHelper.getApp(ct).getPrefs().setUserPassHash(null);

        // A null value tells listeners that no access data is available any more.
        notifyChange(null);
        WidgetManager.updateAllWidgets(ct);

    }

    /**
     * Процедура локальной авторизации, если сохранённые данные пользователя
     * найдены и хеш пароля совпадает, то авторизация считается успешной
     */
    private int localAuth(Context ct) {
        // Outcomes: an empty email gives NOT_FOUND; an empty hash gives FAIL; no stored record for
        // the email gives NOT_FOUND; a different stored hash gives FAIL; a matching hash gives
        // SUCCESS. Example: a hash "abc" against a stored "abc" unpacks the record and yields
        // SUCCESS.
        SPLog.l(TAG, "localAuth mEmail = "+mEmail, false);

        if (mEmail == null || mEmail.isEmpty()) {
            mAuthStatus = SPAuthStatus.NOT_FOUND;
        }

        else if (mPassHash == null || mPassHash.isEmpty()) {
            mAuthStatus = SPAuthStatus.FAIL;
        }
        else {
            JsonObject userInfo = SPAuthUtils.loadByEmail(ct, mEmail);

            if (userInfo != null) {
                String passHash = userInfo.get("auth_passwrdHash").getAsString();
                if (mPassHash.equals(passHash)) {
                    SPLog.l(TAG, "localAuth success", false);
                    // unpack replaces every credential field, including email and hash, the node
                    // addresses and the secret key, with the stored values.
                    unpack(userInfo);

                    mAuthStatus = SPAuthStatus.SUCCESS;
                }
                else {
                    mAuthStatus = SPAuthStatus.FAIL;
                }
            }
            else {
                mAuthStatus = SPAuthStatus.NOT_FOUND;
            }
        }
        return mAuthStatus;
    }


    /**
     * Метод серверной авторизации
     */
    private int serverAuth(Context ct) {
        // Sends the email and hash together with device, app, locale and geo data. Code 200 loads
        // the returned server fields through parseOut (SUCCESS); 404 gives NOT_FOUND; 401 and 403
        // give FAIL; any other code, or any exception (network or a missing field), gives ERROR.
        // auth relies on ERROR to tell failures to reach the server apart from rejections.
        SPLog.l(TAG, "serverAuth", false);
        JsonObject req = makeRequest(ct);
        SPLog.d(TAG, "server auth request", false);

        try {
            String devPlatform =  String.valueOf(appInfo.getDevPlatform());
            String devOS = appInfo.getDevOS();
            String buildNumber = appInfo.getBuildNumber();
            String devModel = appInfo.getDevModel();
            String appVersion = appInfo.getVersionName();
            String appType =  String.valueOf(appInfo.getDevType());
            String appCode = String.valueOf(appInfo.getAppCode());
            String devName = runInfo.getDevName();
            Locale loc = ct.getResources().getConfiguration().locale;
            // Locale.toString gives values such as "ru_RU".
            String lang = loc.toString();
            String authName = appInfo.getAppName();
            String geoData = SPUrlBuilder.makeGeoData(ct);

            JsonObject res = SPSyncUtils.signIn(req, appInfo.getAuthAddr(),
                    ch,runInfo.getRunID(), devID,devPlatform, devOS,buildNumber ,
                    devModel, appVersion, appType, appCode, devName, lang,appInfo, ha,authName,geoData);

            SPLog.d(TAG, "server auth response received", false);
            int code = res.get("srvMessageCode").getAsInt();
            switch (code) {
                case 200:
                    SPLog.l(TAG, "serverAuth success", false);
                    JsonObject data = res.get("data").getAsJsonObject();
                    parseOut(data);
                    mAuthStatus = SPAuthStatus.SUCCESS;
                    break;
                case 404:
                    mAuthStatus = SPAuthStatus.NOT_FOUND;
                    break;
                case 401:
                case 403:
                    mAuthStatus = SPAuthStatus.FAIL;
                    break;
                default:
                    mAuthStatus = SPAuthStatus.ERROR;
            }
        }
        catch (Exception e) {
            mAuthStatus =  SPAuthStatus.ERROR;
            SPLog.x(TAG,"SEVER AUTH ERROR",e,false);

        }
        return mAuthStatus;
    }


    /**
     * The context is not used; the body holds only the email and the password hash.
     */
    JsonObject makeRequest(Context ct) {
        JsonObject ret = new JsonObject();
        ret.addProperty("auth_email", mEmail);
        ret.addProperty("auth_passwrdHash", mPassHash);
        return ret;
    }


    @Override
    public String toString() {
        JsonObject userInfo = pack();
        return userInfo.toString();
    }


    /**
     * Counts the top-level entries returned by SPAuthUtils.loadAll; a null result counts as zero.
     */
    public int getUsersCount(Context ct) {
        int ret = 0;
        JsonObject allUsersInfo = SPAuthUtils.loadAll(ct);
        if (allUsersInfo == null) {
            ret = 0;
        } else {
            Set<Map.Entry<String, JsonElement>> allUsersInfoSet = allUsersInfo.entrySet();
            ret = allUsersInfoSet.size();
        }
        return ret;
    }


    public String nextNodeUrl() {
        SPLog.d(TAG, "nextNodeUrl: "+appInfo.getAuthAddr(), false);
        // Always returns the single configured auth address; there is no rotation between nodes.
        return appInfo.getAuthAddr();
    }


    /**
     * Returns true only for a 2xx response code, checked by integer division: 204/100 is 2, so
     * true; 301/100 is 3, so false. Any exception yields false, and the connection is always
     * disconnected.
     */
    public boolean pingNode(Context ct, String nodeUrl) {
        SPLog.d(TAG, "pingNode: "+nodeUrl, false);
        boolean ret = false;
        try  {
            URL url = new URL (nodeUrl);
            HttpURLConnection connection = SPSyncUtils.openConnection(url, ha);
            try {
                connection.connect();
                int code = SPSyncUtils.getCode(connection);
                ret = code/100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            SPLog.x(TAG, "pingNode: " + nodeUrl, e, false);
        } catch (Exception e) {
            SPLog.x(TAG, "pingNode: " + nodeUrl, e, false);
        }
        return ret;
    }


    /**
     * Комбинированная функция авторизации пользователя
     *
     * @param authInfo - JSON-строка с данными авторизации
     * @param mode     - режим авторизации (SPAuthMode)
     * @return статус авторизации (SPAuthStatus)
     */
    public int auth(String authInfo, int mode) {
        JsonParser parser = new JsonParser();
        // authInfo must be a JSON object string; malformed JSON, or JSON that is not an object,
        // throws here before any authentication.
        JsonObject authInfoJS = parser.parse(authInfo).getAsJsonObject();

        return auth(ct, authInfoJS, mode);
    }


    public int auth(Context ct, JsonObject authInfoJS, int mode) {
        // FROM_REG takes both the credentials and the server fields from the same object, with no
        // network call. CHANGE_PASSWRD applies only the keys present and always counts as SUCCESS.
        // An unknown mode leaves mAuthStatus as it was, so if it was already SUCCESS, save and
        // logIn run again.
        SPLog.d(TAG, "auth mode: " + mode, false);

        switch (mode) {
            case SPAuthMode.LOCAL:
                parseIn(authInfoJS);
                localAuth(ct);
                break;

            case SPAuthMode.SERVER:
                parseIn(authInfoJS);
                serverAuth(ct);
                // A server rejection drops the stored record for the signed-in email, so a
                // later local sign-in with the old hash returns NOT_FOUND instead of succeeding
                // offline.
                if(!isAuth() && mAuthStatus != SPAuthStatus.ERROR) {
                    JsonObject stored = SPAuthUtils.loadByEmail(ct, mEmail);
                    if (stored != null && stored.has("ID"))
                        SPAuthUtils.remove(ct, stored.get("ID").getAsString());
                }
                break;

            case SPAuthMode.COMBINATE:
                parseIn(authInfoJS);
                localAuth(ct);
                // The server is tried after any local result other than SUCCESS, whether FAIL or
                // NOT_FOUND.
                if (!isAuth())
                    serverAuth(ct);
                break;

            case SPAuthMode.FROM_REG:
                parseIn(authInfoJS);
                parseOut(authInfoJS);
                mAuthStatus = SPAuthStatus.SUCCESS;
                break;

            case SPAuthMode.CHANGE_PASSWRD:
                parseSoft(authInfoJS);
                mAuthStatus = SPAuthStatus.SUCCESS;
                break;

            default:
        }
        if (isAuth()) {
            // Saving comes before logIn so that the stored record already matches the new fields
            // when the session starts.
            save();
            logIn();
        }

        SPLog.d(TAG,"auth result = "+mAuthStatus,false);
        return mAuthStatus;
    }


    void parseIn(JsonObject obj) {
        SPLog.d(TAG, "parseIn",false);

        StringBuilder sb = new StringBuilder();
        // Input is first normalised through the authIn schema, so the three keys read below must
        // come out of that step.
        JsonObject obj1 = (JsonObject)SPT.updateJsonElement(null, obj, SPT.authIn, sb, false);

        mEmail = obj1.get("auth_email").getAsString();
        mPassHash = obj1.get("auth_passwrdHash")
                .getAsString();
        mSavePass = obj1.get("auth_savePasswrd").getAsInt() == 1 ? true:false;

        SPLog.d(TAG, "mEmail = "+mEmail, false);
        SPLog.d(TAG,"mPassHash set = " + (mPassHash != null), false);
        SPLog.d(TAG,"mSavePass = " + mSavePass, false);

        SPHelper.getPrefs(ct).setUserSavePass(mSavePass);
        SPHelper.getPrefs(ct).setUserEmail(mEmail);
        // The email is always written to preferences, but the hash only when auth_savePasswrd is
        // 1. With 0, the saved hash is cleared and a later tryAutoAuth ends in FAIL.
        if (mSavePass) {
            SPHelper.getPrefs(ct).setUserPassHash(mPassHash);
        }
        else {
            SPHelper.getPrefs(ct).setUserPassHash(null);
        }
    }


    void parseOut(JsonObject obj1) {
        SPLog.d(TAG, "parseOut",false);

        StringBuilder sb = new StringBuilder();
            // Server-side fields are normalised through the authOut schema, and alg is then
            // recomputed from the new algJS.
            JsonObject obj = (JsonObject)SPT.updateJsonElement(null, obj1, SPT.authOut, sb, false);

        mUserID = obj.get("ID").getAsString();
        mApiIP = obj.get("auth_apiNode").getAsString();
        mFileIP = obj.get("auth_fileNode").getAsString();
        mSecretKey = obj.get("auth_secretKey").getAsString();

        algJS = obj.get("auth_algorithm").getAsJsonArray();
        alg = SPAccessInfo.parseAlg(algJS);

    }

        /**
         * Updates only the keys present in obj, so a partial object leaves the other fields as
         * they were. The saved hash in preferences changes only when auth_savePasswrd is present,
         * and then it uses mPassHash as possibly updated earlier in the same call.
         */
        void parseSoft(JsonObject obj) {
            SPLog.d(TAG,"parseOut",false);

            if (obj.has("auth_email")) {
                mEmail = obj.get("auth_email").getAsString();
                SPHelper.getPrefs(ct).setUserEmail(mEmail);
            }

            if (obj.has("auth_passwrdHash"))
                mPassHash = obj.get("auth_passwrdHash").getAsString();

            if (obj.has("ID"))
                mUserID = obj.get("ID").getAsString();

            if (obj.has("auth_apiNode"))
                mApiIP = obj.get("auth_apiNode").getAsString();

            if (obj.has("auth_fileNode"))
                mFileIP = obj.get("auth_fileNode").getAsString();

            if (obj.has("auth_secretKey"))
                mSecretKey = obj.get("auth_secretKey").getAsString();

            if (obj.has("auth_algorithm")) {
                algJS = obj.get("auth_algorithm").getAsJsonArray();
                alg = SPAccessInfo.parseAlg (algJS);
            }

            if (obj.has("auth_savePasswrd")) {
                mSavePass = obj.get("auth_savePasswrd").getAsInt() == 1 ? true:false;
                if (mSavePass)
                    SPHelper.getPrefs(ct).setUserPassHash(mPassHash);
                else
                    SPHelper.getPrefs(ct).setUserPassHash(null);
            }
        }


    /**
     * Процедура переавторизации в случае если текущая авторизация не подошла
     * серверу или авторизации не было изначально
     */
    public synchronized int reauth () {
        SPLog.d(TAG,"reauth("+mAuthStatus+" )",false);
        // Rebuilds a credential object from the current fields. auth_savePasswrd is 1 exactly when
        // a hash is held, so a successful reauth keeps the hash in preferences. It runs a
        // SERVER-mode auth on the manager from SPHelper.getUser, and a rejection there also
        // removes the stored record.
        JsonObject obj = new JsonObject();
        obj.addProperty("auth_email",mEmail);
        obj.addProperty("auth_passwrdHash", mPassHash);
        int i = mPassHash!=null?1:0;
        obj.addProperty("auth_savePasswrd", i);
        return SPHelper.getUser(ct).auth(ct,obj,SPAuthMode.SERVER);

    }


    public void addListener(SPAccessChangeListener listener) {
        SPLog.d(TAG,"addListener",false);
        // Duplicate detection uses equals through contains.
        if (!changeListeners.contains(listener))
            changeListeners.add (listener);
    }


    public void removeListener(SPAccessChangeListener listener) {
        SPLog.d(TAG,"removeListener",false);
        changeListeners.remove (listener);
    }


    void notifyChange (SPAccessInfo accessInfo) {
        SPLog.d(TAG,"notifyChange:\n"+accessInfo,false);
        // Listeners are called synchronously on the caller's thread, in the order they were
        // registered.
        for (SPAccessChangeListener listener:changeListeners) {
            if (listener != null)
                listener.accessChanged(accessInfo);
        }
    }


    public void deleteAccount (String userID) {
        SPLog.d(TAG,"deleteAccount",false);
        // userID is passed in because logOut sets mUserID to null. logOut also closes the provider
        // and opens the launch screen before the account's data is removed.
        logOut(true);
        SPProvider.remove(ct,userID);
        SPAuthUtils.remove(ct, userID);
        SPHelper.getApp (ct).getPrefs().setUserID(null);
        SPHelper.getApp (ct).getPrefs().setUserEmail(null);
        SPHelper.getApp (ct).getPrefs().setUserPassHash(null);
        SPHelper.getApp (ct).getPrefs().setUserSavePass(false);
        // The directory is derived through SPInfoUtils.makeUserDir, not taken from the userDir
        // field.
        String userDir = SPInfoUtils.makeUserDir(ct,userID);
        File userFile = new File (userDir);
        SPFileUtils.delete(userFile);
    }
}
