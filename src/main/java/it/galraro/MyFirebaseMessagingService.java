/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into a system notification.
 * onNewToken stores the registration token, and onMessageReceived passes the data map to
 * sendNotification. That method URL-decodes the known fields and builds a notification on channel
 * "it_0" that opens SplashScreen when tapped. It adds a dial action when a phone number arrives
 * and the call permission is granted. It also creates the channel on Android O and later if the
 * channel is missing. The decoded notificationID serves as both the tap PendingIntent's request
 * code and the notification id.
 */
package it.galraro;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is saved under the shared key "Device id".
        Utility.salvashared("Device id", this, s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the push's data map is read; any notification section of the message is not used
        // here.
        sendNotification(remoteMessage.getData());
    }

    private void sendNotification(Map<String, String> remoteMessage) {
        // Values already decoded are kept if a later field fails to decode; a field the push leaves
        // out keeps its value here
        String idNotification = "-1", phoneNumber = null, titleNotification = "", messageNotification = "";
        // A push without badgeNumber shows a count of 1.
        int badgeNotification = 1;
        PendingIntent pendingIntent = null;

        // An empty data map builds no tap intent; the notification is still posted with empty
        // title and text, id -1, and no tap action.
        if(remoteMessage.size() > 0){
            Intent intent = new Intent(this, SplashScreen.class);
            // CLEAR_TASK clears the existing task, so the tap starts SplashScreen on a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);



            try {

                if (remoteMessage.containsKey("notificationID"))
                    idNotification = URLDecoder.decode(remoteMessage.get("notificationID"), "utf-8");
                Log.e("pushlink_idNotification", "" + idNotification);
                // The extra is always set, carrying "-1" when the push has no notificationID.
                intent.putExtra("notificationID", idNotification);
                if (remoteMessage.containsKey("phoneNumber"))
                    phoneNumber = URLDecoder.decode(remoteMessage.get("phoneNumber"), "utf-8");
                if (remoteMessage.containsKey("badgeNumber"))
                    badgeNotification = Integer.parseInt(URLDecoder.decode(remoteMessage.get("badgeNumber"), "utf-8"));
                if (remoteMessage.containsKey("title"))
                    titleNotification = URLDecoder.decode(remoteMessage.get("title"), "utf-8");
                if (remoteMessage.containsKey("message"))
                    messageNotification = URLDecoder.decode(remoteMessage.get("message"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Using the id as request code, for example "42" gives 42, keeps pushes with different
            // ids from sharing one PendingIntent; FLAG_ONE_SHOT lets it fire only once.
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idNotification) ,intent,PendingIntent.FLAG_ONE_SHOT);

        }

        // An android.resource URI that points at the bundled raw sound through its resource id.
        Uri defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getApplicationContext().getPackageName() + "/" + R.raw.galraro_per_motori_sound);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "it_0")
                 .setSmallIcon(R.mipmap.icon)
                .setContentTitle(Html.fromHtml(titleNotification))
                .setContentText(Html.fromHtml(messageNotification))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setNumber(badgeNotification)
                .setVibrate(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        // pendingIntent is only built for a non-empty map, so the tap action is attached only
        // then.
        if(remoteMessage.size() > 0)
            notificationBuilder.setContentIntent(pendingIntent);

        if(phoneNumber != null && !phoneNumber.isEmpty()){
            Log.i("TAG_PHONE_NUMBER", phoneNumber);

            // Without CALL_PHONE granted, the number is only logged and no call action is added.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                phoneNumber = "#31#"+phoneNumber;
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                // Request code 0 is fixed for every call action, unlike the tap intent above.
                PendingIntent pendingIntentCall = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.addAction(0, getString(R.string.callNow), pendingIntentCall);
            }

        }else{
            Log.i("TAG_PHONE_NUMBER", "No phone number");
        }


        NotificationManager notificationManager =  (NotificationManager) getSystemService( NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("it_0") == null) {

            NotificationChannel notificationChannel = new NotificationChannel("it_0",
                    getResources().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(getResources().getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            if (defaultSoundUri != null) {
                // The custom sound is set on the channel with notification-ringtone usage, since
                // on Android O and later the channel's sound is what plays.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(defaultSoundUri, audioAttributes);
            }

            notificationBuilder.setChannelId("it_0");

            notificationManager.createNotificationChannel(notificationChannel);
        }


        // Posting with an id already shown replaces that notification, so two pushes with
        // notificationID "7" leave one entry.
        notificationManager.notify(Integer.parseInt(idNotification) , notificationBuilder.build());
    }
}
