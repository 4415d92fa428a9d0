/*
 * Turns incoming FCM messages into local notifications that open RootActivity. It also stores
 * refreshed push tokens and asks User to register them. For each message, the first data value is
 * parsed as JSON. Its "message" overrides the notification body, its "action_code", "show" and
 * "day" become intent extras, and its "sound" picks a raw resource. If none of those three routing
 * keys is present, the intent gets ACTION=showMyEntries instead. The static NOTIFICATION_ID
 * counter gives each notification its own id and PendingIntent request code, and it is incremented
 * after every post.
 */
package org.velvolor.sportapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.velvolor.sportapp.R;
import org.velvolor.sportapp.RootActivity;
import org.velvolor.sportapp.classes.User;
import org.json.JSONException;
import org.json.JSONObject;

public class SportAppFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared counter across all messages: it is the notify() id and the PendingIntent request
     * code, and it grows by one per notification, so a new one does not replace the previous one.
     */
    public static int NOTIFICATION_ID = 1;
    private static String TAG = "SportApp Firebase Messaging Service" ;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Every received message is shown, including data-only ones whose getNotification() is
        // null.
        sendNotification( remoteMessage );
    }

    /**
     * Called when the token is updated, including when it is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }


    /**
     * The token is kept in the "push" preferences, where User reads it when it registers the device.
     */
    private void sendRegistrationToServer(String token) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read of "token" in the same process right afterwards sees the new value.
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
        // Register device token if the user is logged in
        User.getInstance().registerDeviceToken();
    }



    /**
     * Create and show a Notification containing the received message.
     *
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification() ;
        Map<String, String> data = remoteMessage.getData() ;
        Intent intent = new Intent( getApplicationContext(), RootActivity.class);
        // The notification body is only the default text; a "message" key in the JSON payload
        // replaces it.
        String message = notification != null ? notification.getBody() : null;
        String sound = null ;
        boolean valid = false ;
        if (!data.isEmpty()) {
            // Only one data value is parsed: the first in the map's iteration order. Other keys of
            // the data map are ignored.
            String json = data.values().toArray()[0].toString();
            try {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has( "message") ){
                    message = jsonObj.getString( "message" ) ;
                }
                String actionCode = null ;
                if (jsonObj.has( "action_code") ){
                    actionCode = jsonObj.getString( "action_code" ) ;
                }
                String day = null ;
                if (jsonObj.has( "day") ){
                    day = jsonObj.getString( "day" ) ;
                }
                if ( jsonObj.has( "sound" ) ) {
                    sound = jsonObj.getString( "sound" );
                }
                // valid turns true only through action_code, show or day; a payload with just
                // message or sound still falls back to the default action below.
                if (actionCode != null){
                    valid = true ;
                    intent.putExtra( "ActionCode", actionCode ) ;
                }
                if (jsonObj.has( "show") ){
                    valid = true ;
                    intent.putExtra( "ShowCode", jsonObj.getString( "show" ) ) ;
                }
                if (day != null){
                    valid = true ;
                    intent.putExtra( "Day", day ) ;
                }
            } catch (JSONException e) {
                // On a parse failure, any extras and sound read before the error stay set, and
                // valid decides as usual whether the default action is added.
                e.printStackTrace();
            }
        }
        if (!valid){
            // Fallback routing when the payload named no action_code, show or day.
            intent.putExtra( "ACTION", "showMyEntries" ) ;
        }
        // With CLEAR_TOP and SINGLE_TOP, an existing RootActivity in the task is brought forward
        // and receives the intent, instead of a new instance being stacked.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

        // PendingIntent matching ignores extras, so the changing request code keeps each
        // notification's extras separate; FLAG_UPDATE_CURRENT would refresh the extras of a match.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), NOTIFICATION_ID /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        // A sound named in the JSON payload takes precedence over the sound of the notification
        // payload.
        if (sound == null && notification != null) {
            sound = notification.getSound() ;
        }
        Uri soundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification_launcher)
                        .setContentTitle(getApplication().getString( R.string.app_name ))
                        .setContentText( message )
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(getApplication().getString( R.string.app_name ))
                                .setSummaryText( message )
                                .bigText( message ));
        // setColor exists only from Lollipop on, so older devices skip the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setColor(getResources().getColor(R.color.notification_background_color));
        // A sound from the payload, or else from the notification, must name a raw resource; an
        // unknown name (such as "default") keeps the default sound.
        if (sound != null) {
            int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
            if (soundId != 0)
                notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so doing
            // this on every message is harmless.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify( NOTIFICATION_ID, notificationBuilder.build());
        // Incremented after posting, so the next message uses a fresh id and request code.
        NOTIFICATION_ID++ ;
    }
}
