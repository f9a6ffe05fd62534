package com.mitaren.inex.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitaren.inex.AppActivity;
import com.mitaren.inex.MainActivity;
import com.mitaren.inex.NotificationsActivity;
import com.mitaren.inex.R;
import com.mitaren.inex.app.App;

import java.util.Map;

/**
 * Builds notifications only from the map returned by message.getData().
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onDeletedMessages() {
        logMessage("Deleted messages on server");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Context context = getApplicationContext();

        showNotification(context, data);
    }

    @Override
    public void onMessageSent(String msgId) {
        logMessage("Upstream message sent. Id=" + msgId);
    }

    /**
     * Expects "msg", "type" and "accountId" keys. A missing key throws NullPointerException at
     * toString. A non-numeric type throws NumberFormatException at Integer.valueOf. Types other
     * than 1, 2, 6, 8 and 10 post nothing.
     */
    private static void showNotification(Context context, Map message) {
        String appChannelName = context.getString(R.string.channel_name);
        // Every type shares this fixed channel id. Changing it creates a separate channel on
        // Android O and later, and the old channel stays in the user's settings.
        String appChannelId = "my_channel_01";
        String msg = message.get("msg").toString();
        String type = message.get("type").toString();
        String accountId = message.get("accountId").toString();
        String title = context.getString(R.string.app_name);
        // Runs for every message, before the type is checked and before getAccountId is read
        // below.
        App.getInstance().authorizeAccount();
        int notificationType = Integer.valueOf(type);

        NotificationCompat.Builder mBuilder = null;
        Intent notificationIntent = null;
        TaskStackBuilder stackBuilder = null;
        PendingIntent notificationPendingIntent = null;

        // All branches post with id 0, so each new notification replaces the one still showing.
        switch (notificationType) {
            case 1: {
                mBuilder = new NotificationCompat.Builder(context, appChannelId)
                                .setSmallIcon(R.drawable.ic_action_push_notification)
                                .setContentTitle(title)
                                .setContentText(msg);

                // Type 1 is the only type shown when getAccountId() is 0. In that case a tap opens
                // AppActivity instead of MainActivity.
                if (App.getInstance().getAccountId() != 0) {
                    notificationIntent = new Intent(context, MainActivity.class);
                } else {
                    notificationIntent = new Intent(context, AppActivity.class);
                }

                // If the activity is already on top of its task, it receives this intent in
                // onNewIntent instead of a new instance being created.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The stack builder object will contain an artificial back stack for the started activity. This ensures that navigating backward from the activity leads out of the context app
                // Creates an instance of the TaskStackBuilder class
                stackBuilder = TaskStackBuilder.create(context);
                // Adds the back stack for the Intent
                stackBuilder.addParentStack(MainActivity.class);
                // Adds the intent to the top of the stack
                stackBuilder.addNextIntent(notificationIntent);
                // Gets a PendingIntent containing the entire back stack
                notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                // Sets the Intent that fires when the user clicks the notification
                mBuilder.setContentIntent(notificationPendingIntent);

                // Gets an instance of the NotificationManager service and creates notification channel in android o

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel must exist before notify on Android O and later, or the notification
                // is dropped. Creating an existing channel again does not change its importance,
                // so a later importance change here has no effect on devices that already have it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannelName, importance);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(mChannel);
                    }

                }

                mBuilder.setDefaults(3);
                mBuilder.setAutoCancel(true);

                if (notificationManager != null) {
                    // Posts under id 0 and channel my_channel_01, like every other type.
                    notificationManager.notify(0, mBuilder.build());
                }
                break;
            }
            case 2:
                // Type 2 needs a non-zero account id but ignores the accountId in the payload.
                if (App.getInstance().getAccountId() != 0) {
                    mBuilder = new NotificationCompat.Builder(context, appChannelId)
                                    .setSmallIcon(R.drawable.ic_action_push_notification)
                                    .setContentTitle(title)
                                    .setContentText(msg);

                    notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The stack builder object will contain an artificial back stack for the started activity. This ensures that navigating backward from the activity leads out of the context app
                    // Creates an instance of the TaskStackBuilder class
                    stackBuilder = TaskStackBuilder.create(context);
                    // Adds the back stack for the Intent
                    stackBuilder.addParentStack(MainActivity.class);
                    // Adds the intent to the top of the stack
                    stackBuilder.addNextIntent(notificationIntent);
                    // Gets a PendingIntent containing the entire back stack
                    notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Sets the Intent that fires when the user clicks the notification
                    mBuilder.setContentIntent(notificationPendingIntent);

                    // Gets an instance of the NotificationManager service and creates notification channel in android o

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannelName, importance);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(mChannel);
                        }
                    }


                    mBuilder.setDefaults(3);


                    mBuilder.setAutoCancel(true);

                    if (notificationManager != null) {
                        notificationManager.notify(0, mBuilder.build());
                    }
                }
                break;
            case 6:
                // The payload accountId must equal the local id as a decimal string. "42" matches
                // 42, but "042" and " 42" do not.
                if (App.getInstance().getAccountId() != 0 && Long.toString(App.getInstance().getAccountId()).equals(accountId)) {
                    // The msg text from the payload is replaced by a local string for this type.
                    msg = context.getString(R.string.label_gcm_comment);
                    mBuilder = new NotificationCompat.Builder(context, appChannelId)
                            .setSmallIcon(R.drawable.ic_action_push_notification)
                            .setContentTitle(title)
                            .setContentText(msg);

                    // Unlike types 1, 2 and 8, a tap opens NotificationsActivity, with
                    // NotificationsActivity also used as the back stack parent.
                    notificationIntent = new Intent(context, NotificationsActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(NotificationsActivity.class);
                    stackBuilder.addNextIntent(notificationIntent);
                    notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(notificationPendingIntent);

                    // Gets an instance of the NotificationManager service and creates notification channel in android o

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannelName, importance);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(mChannel);
                        }
                    }

                    mBuilder.setDefaults(3);
                    mBuilder.setAutoCancel(true);

                    if (notificationManager != null) {
                        notificationManager.notify(0, mBuilder.build());
                    }
                }
                break;
            case 8:
                // Same account check as type 6, but the msg from the payload is shown unchanged.
                if (App.getInstance().getAccountId() != 0 && Long.toString(App.getInstance().getAccountId()).equals(accountId)) {
                    mBuilder = new NotificationCompat.Builder(context, appChannelId)
                                    .setSmallIcon(R.drawable.ic_action_push_notification)
                                    .setContentTitle(title)
                                    .setContentText(msg);

                    notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The stack builder object will contain an artificial back stack for the started activity. This ensures that navigating backward from the activity leads out of the context app
                    // Creates an instance of the TaskStackBuilder class
                    stackBuilder = TaskStackBuilder.create(context);
                    // Adds the back stack for the Intent
                    stackBuilder.addParentStack(MainActivity.class);
                    // Adds the intent to the top of the stack
                    stackBuilder.addNextIntent(notificationIntent);
                    // Gets a PendingIntent containing the entire back stack
                    notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Sets the Intent that fires when the user clicks the notification
                    mBuilder.setContentIntent(notificationPendingIntent);

                    // Gets an instance of the NotificationManager service and creates notification channel in android o

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannelName, importance);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(mChannel);
                        }

                    }


                    mBuilder.setDefaults(3);


                    mBuilder.setAutoCancel(true);

                    if (notificationManager != null) {
                        notificationManager.notify(0, mBuilder.build());
                    }
                }
                break;
            case 10:
                if (App.getInstance().getAccountId() != 0 && Long.toString(App.getInstance().getAccountId()).equals(accountId)) {
                    // Like type 6, this type replaces the payload text with its own local string
                    // and opens NotificationsActivity.
                    msg = context.getString(R.string.label_gcm_comment_reply);
                    mBuilder = new NotificationCompat.Builder(context, appChannelId)
                                    .setSmallIcon(R.drawable.ic_action_push_notification)
                                    .setContentTitle(title)
                                    .setContentText(msg);

                    notificationIntent = new Intent(context, NotificationsActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(NotificationsActivity.class);
                    stackBuilder.addNextIntent(notificationIntent);
                    notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(notificationPendingIntent);

                    // Gets an instance of the NotificationManager service and creates notification channel in android o

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(appChannelId, appChannelName, importance);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(mChannel);
                        }
                    }


                    mBuilder.setDefaults(3);
                    mBuilder.setAutoCancel(true);

                    if (notificationManager != null) {
                        notificationManager.notify(0, mBuilder.build());
                    }
                }

            // Case 10 has no break and falls through to here, which only breaks.
            default:
                break;
        }
    }

    private void logMessage(String msg) {

    }
}
