/*
 * Keeps the running Application instance and its application context in static fields, which are
 * set in onCreate and read through getInstance() and getAppContext(). Both accessors return null
 * until onCreate has run. Each tracking method fetches the FirebaseAnalytics instance from the
 * application context and forwards screen names, user properties, the user id or events to it.
 * Startup also asks the SportApp singleton to download the countries list.
 */
package org.velvolor.sportapp.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SportAppApplication extends MultiDexApplication {

    /**
     * Enum used to identify the tracker.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
       }

    private static SportAppApplication mThis ;
    private static Context context;

    public void trackScreenName(Activity activity, String screenName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.setCurrentScreen( activity, screenName, null );
    }

    public void trackUserProperty( String key, String value ) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.setUserProperty( key, value );
    }

    public void trackUserID(String userID) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.setUserId( userID );
    }

    /**
     * The category becomes the Firebase event name, and action and label go into the bundle under
     * "action" and "label". For example, trackEvent("entry", "submit", "x") logs event "entry"
     * with action=submit and label=x.
     */
    public void trackEvent(String category, String action, String label) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString( "action", action );
        bundle.putString( "label", label );
        mFirebaseAnalytics.logEvent(category, bundle);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are assigned before the download starts, so the accessors are non-null for
        // anything that runs from this point on.
        context = getApplicationContext();
        mThis = this;

        // download countries list
        SportApp.getInstance().downloadCountriesList();
    }

    public static Context getAppContext() {
        return context;
    }

    public static SportAppApplication getInstance() { return mThis; }
}
