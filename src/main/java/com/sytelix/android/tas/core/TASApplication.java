package com.sytelix.android.tas.core;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.sytelix.android.tas.R;
import com.sytelix.android.tas.eo.database.TASDatabaseUtil;

import org.codehaus.jackson.map.ObjectMapper;

import nz.co.meldavia.android.database.JSATypedDbHelper;
import nz.co.meldavia.android.media.JSASoundBox;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The application: holds the application model, the database helper, the JSON mapper and the
 * sound box for the app's lifetime.
 */
public class TASApplication extends Application {

    private static TASApplication sInstance;

    private TASApplicationModel mApplicationModel;
    private JSATypedDbHelper mDbHelper;
    private final ObjectMapper mObjectMapper = new ObjectMapper();
    private final JSASoundBox mSoundBox = new JSASoundBox();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mApplicationModel = new TASApplicationModel(this);
        mDbHelper = new TASDatabaseUtil.TASDbHelper(this);
    }

    public static TASApplication getInstance() {
        return sInstance;
    }

    public static TASApplicationModel getApplicationModel() {
        return sInstance.mApplicationModel;
    }

    /**
     * The helper every database access of the app goes through.
     */
    public static JSATypedDbHelper getDbHelper() {
        return sInstance.mDbHelper;
    }

    /**
     * Whether this build is the paid version; set by the build's R.bool.paid_version.
     */
    public static boolean isPaidVersion() {
        return sInstance.getResources().getBoolean(R.bool.paid_version);
    }

    /**
     * Whether the app runs as a debuggable build.
     */
    public static boolean isDebugging() {
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static ObjectMapper getObjectMapper() {
        return sInstance.mObjectMapper;
    }

    /**
     * Plays the raw sound resource; a sound that cannot be played is only logged.
     */
    public static void playSound(int rawId) {
        try {
            sInstance.mSoundBox.start(sInstance, rawId);
        } catch (Exception e) {
            JSALogUtil.e("sound could not be played: " + rawId, e, TASApplication.class);
        }
    }
}
