/*
 * Drives MyFirebaseMessagingService directly under Robolectric and checks the two paths it
 * handles. First, push messages become posted notifications, and tapping one reopens MainActivity
 * with the message's url extra. Second, new tokens are saved to the default preferences, and a
 * token that replaces an earlier one is reported to the server by a POST. The token test swaps the
 * JVM's https handler for one that records each connection in the static list without opening a
 * socket, so the requests can be inspected after the call returns.
 */
package ee.evrovik.enefit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    /** Requests sent through https URLs in this JVM, answered here with 200 and no network. */
    private static final List<HttpURLConnection> sent = new ArrayList<>();

    @Test
    public void pushMessagePostsNotification() throws InterruptedException {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        // The manifest must route the messaging event action to this service, or Firebase would
        // never deliver messages to it.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                service.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Bundle data = new Bundle();
        // The gcm.n keys give the message a notification part, which the data-only bundle below
        // lacks.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New bill");
        data.putString("gcm.n.body", "Your bill is ready");
        data.putString("url", "/en/arved");
        service.onMessageReceived(new RemoteMessage(data));
        // The notification id is the millisecond clock, so the next message comes a moment later.
        Thread.sleep(2);
        // The same bundle with only the url changed, so the second notification differs only in
        // where its tap leads.
        data.putString("url", "/en/teated");
        service.onMessageReceived(new RemoteMessage(data));
        // A data-only message has nothing to show.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("url", "/en/arved");
        service.onMessageReceived(new RemoteMessage(dataOnly));

        List<Notification> posted = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
        // Two, not three, shows that the data-only message posted nothing and that the second
        // message did not replace the first under the same id.
        assertEquals(2, posted.size());
        // The order of the posted notifications is not asserted, so the urls are compared as a
        // set.
        Set<String> urls = new HashSet<>();
        for (Notification each : posted) {
            urls.add(shadowOf(each.contentIntent).getSavedIntent().getStringExtra("url"));
        }
        assertEquals(new HashSet<>(Arrays.asList("/en/arved", "/en/teated")), urls);
        // Both messages share a title and body, so whichever one comes first serves for the
        // remaining checks.
        Notification notification = posted.get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("New bill", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your bill is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xff0bb56a, notification.color);
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Exactly these two flags, so a tap reuses a MainActivity already on top instead of
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void newTokenIsStoredAndReportedToServer() {
        // The factory can be installed only once per JVM, and returning null for other protocols
        // leaves them on the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public int getResponseCode() {
                        // A request counts as sent when the service asks for its response code,
                        // and its method, URL and headers are read back from this same object.
                        sent.add(this);
                        return HTTP_OK;
                    }

                    // Empty connect and disconnect keep everything in memory.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // With no earlier token there is nothing to replace, so A is only stored.
        service.onNewToken("A");
        assertEquals("A", prefs.getString(Config.FCM_TOKEN, null));
        assertTrue(sent.isEmpty());

        // The old token sits in the path and the new one in newDeviceId.
        String device = "https://m.utility.example/api/v1/notifications/device/A?newDeviceId=B";
        // The cookie for this URL must reach the request as its Cookie header.
        CookieManager.getInstance().setCookie(device, "session=abc");
        service.onNewToken("B");
        assertEquals(1, sent.size());
        HttpURLConnection request = sent.get(0);
        assertEquals("POST", request.getRequestMethod());
        assertEquals(device, request.getURL().toString());
        assertEquals("session=abc", request.getRequestProperty("Cookie"));
        assertEquals("application/json; charset=UTF-8", request.getRequestProperty("Content-Type"));
        assertEquals("B", prefs.getString(Config.FCM_TOKEN, null));

        // Repeating the token already stored sends nothing more.
        service.onNewToken("B");
        assertEquals(1, sent.size());
    }
}
