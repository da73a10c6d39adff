/*
 * Keeps the push token saved in default preferences in step with the current one. The first token
 * is only saved; a later, different token is reported to the server with the old one, then saved.
 */
package ee.evrovik.enefit;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        String oldToken = prefs.getString(Config.FCM_TOKEN, "");
        // An empty saved value means there is no earlier token, so there is no old id to send.
        if (oldToken.isEmpty()) {
            prefs.edit().putString(Config.FCM_TOKEN, token).apply();
        } else if (!oldToken.equals(token)) {
            sendRegistrationToServer(oldToken, token);
            // Saved whatever the request's outcome, so a failed update is not retried: on the next
            // refresh the saved and current tokens match.
            prefs.edit().putString(Config.FCM_TOKEN, token).apply();
        }
    }

    private void sendRegistrationToServer(String oldToken, String token) {
        String parameterNewDeviceToken = "?newDeviceId=" + token;
        String updateDeviceUrl = "https://mobile.example/api/v1/notifications/device/" + oldToken + parameterNewDeviceToken;

        // Attaches the cookies the app's web views hold for this URL.
        String cookiesString = CookieManager.getInstance().getCookie(updateDeviceUrl);

        try {
            URL url = new URL(updateDeviceUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Cookie", cookiesString);
            con.setRequestMethod("POST");
            // Reading the response code makes the connection send the request; the body is never
            // read.
            con.getResponseCode();
        } catch (IOException e) {
            // Best effort; failures are ignored.
        }
    }
}
