package ee.evrovik.enefit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows each incoming message as a local notification that opens MainActivity, and keeps the
 * stored FCM token in sync.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no title or body to show.
        if (remoteMessage.getNotification() != null) {
            createNotification(remoteMessage);
        }
    }

    private void createNotification(RemoteMessage remoteMessage) {
        // Truncating the millisecond clock to int gives each message its own id, so new
        // notifications do not replace earlier ones.
        int notifyId = (int) System.currentTimeMillis();
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a tap reaches a running MainActivity through onNewIntent,
        // where the url extra selects the page.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A missing url data entry leaves the extra null, and initWebView then falls back to the
        // home page.
        intent.putExtra("url", remoteMessage.getData().get("url"));

        // Each notification's own request code keeps its own url extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String defaultChannel = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), defaultChannel)
                        .setSmallIcon(R.drawable.notificon)
                        .setColor(Color.parseColor("#0bb56a"))
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    // Called when a new token is generated. Saves it to shared preferences; if an older, different
    // token was stored, reports the replacement to the backend server first.
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Get old FCM registration token
        String oldToken = sharedPrefs.getString(Config.FCM_TOKEN, "");

        // If old token does not exist yet, save the new token to shared preferences
        if(oldToken.isEmpty()) {
            sharedPrefs.edit().putString(Config.FCM_TOKEN, newToken).apply();
        } else {
            // Send new token to backend if old token is different from the new token
            if (!oldToken.equals(newToken)) {
                sendRegistrationToServer(oldToken, newToken);
                // Save new FCM registration token
                sharedPrefs.edit().putString(Config.FCM_TOKEN, newToken).apply();
            }
        }
    }

    private void sendRegistrationToServer(String oldToken, String newToken) {
        // With old token A and new token B, the URL is .../device/A?newDeviceId=B.
        String newDeviceId = "?newDeviceId=" + newToken;
        String baseUrl = "https://m.utility.example/api/v1/notifications/device/" + oldToken + newDeviceId;
        // Takes the WebView's cookies for this URL, so the request carries the same session as the
        // web app.
        String cookie = CookieManager.getInstance().getCookie(baseUrl);
        try {
            URL url = new URL(baseUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestMethod("POST");
            connection.getResponseCode();
        } catch (IOException e) {
        }
    }
}
