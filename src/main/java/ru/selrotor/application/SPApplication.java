package ru.selrotor.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.flurry.android.FlurryAgent;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.util.UUID;

import ru.bossnote.R;
import ru.selrotor.application.visibility.SPAppVisibilityStateChangeNotifier;
import ru.selrotor.application.visibility.SPAppVisibilityStateCheckerActivity;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.connection.SPConnectionChangeNotifier;
import ru.selrotor.data.SPDM;
import ru.selrotor.data.SPDeviceInfo;
import ru.selrotor.data.SPDeviceInfoAware;
import ru.selrotor.files.SPFileManager;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.imageloader.SPImageLoaderImpl;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPRunInfoAware;
import ru.selrotor.newly.SPCPWrapper;
import ru.selrotor.newly.SPLogOutListener;
import ru.selrotor.note.view.SPEditorUpdater;
import ru.selrotor.settings.sound.SPSound;
import ru.selrotor.sync.SPSyncManager;
import ru.selrotor.sync.allow.SPSyncAllowListener;
import ru.selrotor.sync.allow.SPSyncAllowNotifier;
import ru.selrotor.ticket.SPCrashCatcher;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ticket.SPTicketManager;

import ruslan.research.access.SPAccessChangeListener;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.access.SPAccessManager;
import ruslan.research.sync.SPHeadersAttacher;

/**
 * Process-wide holder for the app's managers; any Context reaches it through getApp.
 */
public class SPApplication extends Application {

    public static final String TAG = SPApplication.class.getSimpleName();

    /**
     * Static, so the listeners registered on it stay in place for the whole process.
     */
    private static SPAppVisibilityStateChangeNotifier sAppVisibilityStateNotifier = new SPAppVisibilityStateChangeNotifier();

    private SPFontManager fontManager;
    private SPEditorUpdater editorUpdater;

    public SPDeviceInfoAware deviceInfoAware;
    private SPAppInfo appInfo;
    private SPRunInfoAware runInfoAware;
    public SPAuthManager authMgr;
    public SPSyncManager syncMgr;
    private SPAccessManager accessManager;
    public SPDM dataMgr;
    public SPConnectionChangeNotifier connectionNotifier;
    private LocationInfo location;
    public SPFileManager fileMgr;
    private SPImageLoader spImageLoader;
    private AppColors appColors;
    private SPHeadersAttacher ha;
    private SPCPWrapper cpWrapper;

    public SPSharedPreferences prefs;

    public SPSyncAllowNotifier syncAllowNotifier;

    public SPSound sound;

    @Override
    public void onCreate() {

        super.onCreate();

        // Wired first, so visibility changes are seen from the very start of the run.
        SPForegroundCheckActivity2_old.setAppStateChangeNotifier(sAppVisibilityStateNotifier);
        SPAppVisibilityStateCheckerActivity.setAppStateChangeNotifier(sAppVisibilityStateNotifier);

        SPLog.d(TAG, "onCreate( myPid: " + android.os.Process.myPid() + " myTid: " + android.os.Process.myTid() + " myUid: " + android.os.Process.myUid() + ") start: " + System.currentTimeMillis(), false);

        appInfo = new SPAppInfo(this);

        // Every process start gets a fresh run ID, which the run info, headers and ticket logging
        // all share.
        String runID = UUID.randomUUID().toString();

        runInfoAware = new SPRunInfoAware(this, runID);
        ha = new SPHeadersAttacher(this, appInfo, runInfoAware.getRunInfo(), null);

        SPLog.d(TAG, "appInfo:\n" + appInfo, false);


        prefs = new SPSharedPreferences(this);
        prefs.setRunID(runInfoAware.getRunInfo().getRunID());

        // The ticket manager has to exist before initManagers, which takes its web-socket manager
        // and adds it as an auth listener.
        SPTicketManager.create(getApplicationContext());

        SPTicketManager.getInstance().setRunInfo(runInfoAware.getRunInfo());
        // Made before init, because initManagers registers the device info listener on it.
        cpWrapper = new SPCPWrapper(this);

        // The image loader is built here first, since initManagers casts it to sync-allow and
        // access listener types.
        initUIcomponents();
        init();

        SPLog.d(TAG, "onCreate finish: " + System.currentTimeMillis(), false);

        initFlurry();
    }

    public void initUIcomponents() {
        SPLog.d(TAG, "initUIcomponents() start", false);

        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.currentTimeMillis();
                super.handleMessage(msg);
            }
        };

        SPLogOutListener logOutListener = new SPLogOutListener() {
            @Override
            public void logOut(boolean isFromServer) {
                // The isFromServer flag is ignored; the logout is always passed on with true.
                authMgr.logOut(true);
            }
        };
        // Built with the main-looper handler, so its messages are handled on the UI thread.
        spImageLoader = new SPImageLoaderImpl(mainHandler, appInfo, runInfoAware.getRunInfo(), null, getResources(), logOutListener, ha);

        fontManager = new SPFontManager(this);

        SPLog.d(TAG, "initUIcomponents() finish", false);

    }

    public void init() {
        SPLog.d(TAG, "init() start", false);

        memoryInfo();

        // uncaughtException Handler
        SPCrashCatcher catcher = new SPCrashCatcher(this);
        // Replaces the default handler for every thread, so uncaught crashes go to SPCrashCatcher.
        Thread.setDefaultUncaughtExceptionHandler(catcher);

        initLocationLibrary();

        initManagers();

        SPLog.d(TAG, "init() finish", false);
    }


    private void initFlurry() {
        // A return within 10 seconds continues the same Flurry session.
        FlurryAgent.setContinueSessionMillis(10 * 1000);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = getString(R.string.app_name) + " v" + pInfo.versionName;
            String build = "" + pInfo.versionCode;
            // Reported as "<app name> v<versionName>:<versionCode>".
            FlurryAgent.setVersionName(version + ":" + build);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initLocationLibrary() {
        SPLog.d(TAG, "initLocationLibrary start", false);
        // the app shouldn't try to find a location any more often than this as a fallback  - i.e. every 15min
        long thresholdTime = 15 * 60 * 1000L;

        // 15 minutes
        int thresholdAge = 15 * 60 * 1000;
        // Without location providers the field stays null, and getLocation then returns null.
        try {
            LocationLibrary.initialiseLibrary(this, thresholdTime, thresholdAge, "ru.bossnote");
            LocationLibrary.showDebugOutput(false);
            LocationLibrary.forceLocationUpdate(this);

            // Create a new LocationInfo object
            location = new LocationInfo(getBaseContext());
            SPLog.d(TAG, "First locationinfo: " + location, false);
        } catch (UnsupportedOperationException ex) {
            // Thrown if there are no location providers
            SPLog.x(TAG, "UnsupportedOperationException thrown - the device doesn't have any location providers", ex, false);
        }

        SPLog.d(TAG, "initLocationLibrary finish", false);
    }

    public static SPApplication getApp(Context ct) {
        return (SPApplication) ct.getApplicationContext();
    }

    // Logs the current memory usage
    private void memoryInfo() {

        SPLog.d(TAG, "memoryInfo start", false);

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        String memMessage = String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
                memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0,
                memoryInfo.getTotalSharedDirty() / 1024.0);

        SPLog.d(TAG, "memoryInfo finish (memoryUsage = " + memMessage + ")", false);
    }

    /**
     * The order matters: the listeners are wired and the managers cross-linked before tryAutoAuth
     * runs, so an auth change reaches the sync, image and ticket managers.
     */
    private void initManagers() {
        SPLog.d(TAG, "initManagers start", false);
        editorUpdater = new SPEditorUpdater(this, appInfo, runInfoAware.getRunInfo());

        dataMgr = new SPDM(this);

        deviceInfoAware = new SPDeviceInfoAware(this, appInfo, runInfoAware.getRunInfo());
        cpWrapper.addListener(deviceInfoAware);

        // The sync manager is handed null access info, and accessManager is never assigned, so
        // getAccessManager returns null.
        SPAccessInfo accessInfo = null;

        syncMgr = new SPSyncManager(this, dataMgr, appInfo.getDevID(), appInfo, runInfoAware.getRunInfo(), accessInfo, ha);
        sound = new SPSound(this, runInfoAware.getRunInfo());

        connectionNotifier = new SPConnectionChangeNotifier();
        connectionNotifier.addListener(SPTicketManager.getInstance().getWebSocketManager());

        syncAllowNotifier = new SPSyncAllowNotifier(this);
        sAppVisibilityStateNotifier.addListener(syncAllowNotifier);
        connectionNotifier.addListener(syncAllowNotifier);
        syncAllowNotifier.addListener(syncMgr);
        syncAllowNotifier.addListener((SPSyncAllowListener) spImageLoader);

        authMgr = new SPAuthManager(this, syncMgr, appInfo.getDevID(), deviceInfoAware, SPTicketManager.getInstance(), sound, syncAllowNotifier, cpWrapper, appInfo, runInfoAware.getRunInfo(), ha);

        authMgr.addListener((SPAccessChangeListener) spImageLoader);
        authMgr.addListener(syncMgr);
        authMgr.addListener(SPTicketManager.getInstance());

        syncMgr.setAuthManager(authMgr);

        dataMgr.setSyncManager(syncMgr);

        authMgr.tryAutoAuth();
        // Made after auto-auth starts, so it gets the manager instances that are already wired.
        fileMgr = new SPFileManager(this, authMgr, syncMgr);

        SPLog.d(TAG, "initManagers finish", false);
    }

    /**
     * Created on first call, not in onCreate.
     */
    public AppColors getAppColors() {
        if (appColors == null) {
            appColors = new AppColors(this);
        }
        return appColors;
    }

    public SPSharedPreferences getPrefs() {
        return prefs;
    }

    public SPFontManager getFontManager() {
        return fontManager;
    }

    public SPImageLoader getImageLoader() {
        return spImageLoader;
    }

    public SPDeviceInfo getDeviceInfo(String deviceID) {
        return deviceInfoAware.getDeviceInfo(deviceID);
    }

    public String getDeviceName(String deviceID) {
        return deviceInfoAware.getDeviceName(deviceID);
    }

    public SPAppInfo getAppInfo() {
        return appInfo;
    }

    public SPSyncManager getSyncManager() {
        return syncMgr;
    }

    public SPAuthManager getAuthManager() {
        return authMgr;
    }

    public SPAccessManager getAccessManager() {
        return accessManager;
    }

    public SPConnectionChangeNotifier getConnectionAware() {
        return connectionNotifier;
    }

    public SPRunInfoAware getRunInfoAware() {
        return runInfoAware;
    }

    public SPDM getDataMgr() {
        return dataMgr;
    }

    /**
     * Returns the object made at startup while asking the library for a new fix; the update may
     * not show in the value returned now.
     */
    public LocationInfo getLocation() {
        // Force an update to see if the user has moved
        LocationLibrary.forceLocationUpdate(this);
        return location;

    }


    public SPEditorUpdater getEditorUpdater() {
        return editorUpdater;
    }

    public SPSound getSound() {
        return sound;
    }
}
