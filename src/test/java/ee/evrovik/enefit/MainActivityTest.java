/*
 * Exercises MainActivity under Robolectric from the outside. It checks which URL the WebView ends
 * up loading for each start state: intro seen or not, stored token, remembered language,
 * notification settings, connectivity and incoming intents. It also checks how the WebViewClient
 * routes links, errors and page progress, how bill downloads go through DownloadManager and open
 * as PDFs, and how the back key behaves. Shared state lives in the default SharedPreferences,
 * which each test fills before starting an activity.
 */
package ee.evrovik.enefit;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every page URL the activity builds starts with this host.
     */
    private static final String SITE = "https://m.utility.example";
    /**
     * The home page once the intro is done, in the default et language, with the app parameter the
     * activity appends.
     */
    private static final String HOME = SITE + "/et/?app=a6.5.1";
    /**
     * The intro page, loaded on every start until the intro is marked done.
     */
    private static final String INTRO = SITE + "/et/appstart?app=a6.5.1";
    private Application app;
    /**
     * The default preferences, the same store that MainActivity and the messaging service read.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Android creates the manifest's providers at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ee.evrovik.eestienergia.firebaseinitprovider");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * setup() takes the activity through create, start and resume, as a real launch would.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first, so any queued load has run before the last loaded URL is read.
     */
    private static String loaded(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.browserView).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.browserView).getWebViewClient();
    }

    /**
     * Marks the intro as seen and stores the token; commit writes synchronously, so the next
     * activity started sees both and appends regid.
     */
    private void introDone(String token) {
        prefs.edit().putBoolean(Config.INTRO_VERSION_TAG, true).putString(Config.FCM_TOKEN, token).commit();
    }

    /**
     * Checks that the newest dialog is showing with this title, then presses its positive button,
     * which is how the retry path is driven.
     */
    private static AlertDialog clickDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void startOnline() {
        MainActivity activity = start(null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The default notification channel exists once the activity has started.
        assertNotNull(notifications.getNotificationChannel("default"));
        assertTrue(activity.browserView.getSettings().getUserAgentString()
                .endsWith(" EEApp/6.5.1 EEAppAndroid/6.5.1 EnefitApp/6.5.1 EnefitAppAndroid/6.5.1"));
        // A fresh install shows the intro, without regid.
        assertEquals(INTRO, loaded(activity));

        introDone("T");
        // A remembered language replaces et in the path, and the stored token appears as regid.
        prefs.edit().putString("rememberLang", "ru").commit();
        assertEquals(SITE + "/ru/?app=a6.5.1&regid=T", loaded(start(null)));

        // A channel the user turned off is kept as it is, and reported like notifications that are off.
        notifications.deleteNotificationChannel("default");
        // A channel at IMPORTANCE_NONE counts as turned off.
        notifications.createNotificationChannel(new NotificationChannel("default", "x", NotificationManager.IMPORTANCE_NONE));
        assertEquals(SITE + "/ru/?app=a6.5.1&regid=T&pushDisabled=androidO", loaded(start(null)));
        notifications.createNotificationChannel(new NotificationChannel("default", "x", NotificationManager.IMPORTANCE_DEFAULT));
        // With notifications off for the whole app, the same parameter is appended.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(SITE + "/ru/?app=a6.5.1&regid=T&pushDisabled=androidO", loaded(start(null)));
    }

    @Test
    public void startOfflineRetriesUntilConnected() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network the activity treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start(null);
        // While offline, the bundled error page loads instead of the site.
        assertEquals("file:///android_asset/error.html", loaded(activity));

        AlertDialog first = clickDialog("No connection");
        // While still offline, a retry shows a new dialog rather than reusing the old one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // Once a connected Wi-Fi network is reported, the next retry loads the real start page
        // into the same activity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        clickDialog("No connection");
        assertEquals(INTRO, loaded(activity));
    }

    @Test
    public void tokenAtStartIsStored() {
        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        when(messaging.getToken()).thenReturn(Tasks.forResult("fcm-token"));
        // The static mock exists only inside this block, so the activity must start and the token
        // task must complete before the block closes.
        try (MockedStatic<FirebaseMessaging> fcm = mockStatic(FirebaseMessaging.class)) {
            fcm.when(FirebaseMessaging::getInstance).thenReturn(messaging);
            start(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("fcm-token", prefs.getString(Config.FCM_TOKEN, null));
    }

    @Test
    public void optionsMenuHidesTitledActionBar() {
        MainActivity activity = start(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar ends up hidden while still carrying the app title.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Utility", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void downloadReceiverFollowsStartAndStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The completion receiver is registered while the activity is started and is gone after
        // stop.
        assertEquals(1, shadowOf(app).getReceiversForIntent(done).size());
        controller.pause().stop();
        assertEquals(0, shadowOf(app).getReceiversForIntent(done).size());
    }

    @Test
    public void paymentLinkOpensBill() {
        introDone("T");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("utilityapp://payment#123"));
        // The manifest's intent filter must claim the utilityapp scheme for MainActivity.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // The payment fragment becomes the fragment of the bills page and follows the regid
        // parameter.
        assertEquals(SITE + "/et/arved?regid=T#123", loaded(controller.get()));

        // A later payment link without a fragment, delivered through onNewIntent, falls back to
        // the home page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("utilityapp://payment")));
        assertEquals(HOME + "&regid=T", loaded(controller.get()));
    }

    @Test
    public void notificationTapOpensItsPageAfterIntro() {
        Intent tap = new Intent(app, MainActivity.class).putExtra("url", "/en/teated");
        // Before the intro is done, the url extra is ignored and the intro loads.
        assertEquals(INTRO, loaded(start(tap)));
        introDone("T");
        // After the intro, the extra's path is appended to the site host, with regid.
        assertEquals(SITE + "/en/teated?regid=T", loaded(start(tap)));
        // A url that is no path would put text before the host's end, so the home page opens.
        assertEquals(HOME + "&regid=T", loaded(start(tap.putExtra("url", "@other.example/x"))));
    }

    @Test
    public void linkRouting() {
        introDone("T");
        MainActivity activity = start(null);
        WebView view = activity.browserView;
        WebViewClient client = client(activity);
        // Store, phone, mail and appOpenExternal links leave the WebView as browsable VIEW intents
        // that carry the same URL.
        for (String url : new String[]{"market://details?id=x", "tel:123", "mailto:a@b.example", "https://other.example/?appOpenExternal"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertEquals(url, sent.getDataString());
        }
        // A page on the site and an sms link are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, SITE + "/et/arved/1/pdf"));
        assertFalse(client.shouldOverrideUrlLoading(view, "sms:123"));

        assertTrue(client.shouldOverrideUrlLoading(view, "app://showNotifSettings"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ee.evrovik.eestienergia", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(client.shouldOverrideUrlLoading(view, "app://other"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A rememberLang parameter stores its language and reloads the same URL with regid added.
        assertTrue(client.shouldOverrideUrlLoading(view, SITE + "/et/?rememberLang=ru"));
        assertEquals("ru", prefs.getString("rememberLang", null));
        assertEquals(SITE + "/et/?rememberLang=ru&regid=T", loaded(activity));
        // An unknown language leaves the stored one unchanged.
        client.shouldOverrideUrlLoading(view, SITE + "/et/?rememberLang=xx");
        assertEquals("ru", prefs.getString("rememberLang", null));
        // The language in the path is remembered too, and regid goes before the fragment.
        assertTrue(client.shouldOverrideUrlLoading(view, SITE + "/en/seaded/profiil#top"));
        assertEquals("en", prefs.getString("rememberLang", null));
        assertEquals(SITE + "/en/seaded/profiil?regid=T#top", loaded(activity));

        // A site URL that already carries regid, or a URL on another host, loads unchanged and
        // leaves the language alone.
        assertFalse(client.shouldOverrideUrlLoading(view, SITE + "/en/?regid=T"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.example/et/seaded"));
        assertEquals("en", prefs.getString("rememberLang", null));

        // With no activity able to resolve the intent, the start fails, yet the link is still
        // reported as handled and the failure does not escape.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
    }

    @Test
    public void introAndProgress() {
        MainActivity activity = start(null);
        // The progress view shows while a page loads and hides when it finishes.
        client(activity).onPageStarted(activity.browserView, SITE + "/et/?intro5done", null);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        client(activity).onPageFinished(activity.browserView, SITE + "/et/?intro5done");
        assertEquals(View.GONE, activity.progress.getVisibility());
        // Visiting a URL with intro5done marks the intro as done, so the next start loads home; no
        // token was stored, so there is no regid.
        assertEquals(HOME, loaded(start(null)));
    }

    @Test
    public void loadErrorShowsErrorPageAndRetries() {
        MainActivity activity = start(null);
        // An ERROR_UNKNOWN for the PDF leaves the current page in place and shows no dialog.
        client(activity).onReceivedError(activity.browserView, WebViewClient.ERROR_UNKNOWN, "unknown", SITE + "/et/arved/1/pdf");
        assertEquals(INTRO, loaded(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A host lookup failure for a site page swaps in the error page and a retry dialog, whose
        // button reloads the start URL.
        client(activity).onReceivedError(activity.browserView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", SITE + "/et/");
        assertEquals("file:///android_asset/error.html", loaded(activity));
        clickDialog("No connection");
        assertEquals(INTRO, loaded(activity));
    }

    @Test
    public void billDownloadOpensPdfWhenDone() {
        MainActivity activity = start(null);
        String url = SITE + "/et/arved/1/pdf";
        // The session cookie for the download URL must be copied into the request headers along
        // with the user agent.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(activity.browserView).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"arve.pdf\"", "application/pdf", 10);

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("cookie session=abc"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("User-Agent agent"));
        assertEquals("arve.pdf", shadowOf(request).getTitle());
        // The file goes to the app's own external downloads folder.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "arve.pdf");
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());
        assertEquals("Loading the bill…", ShadowToast.getTextOfLatestToast());

        // Another id, or a download that failed, opens nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a successful download with the enqueued id opens the file, through a FileProvider
        // content URI with read permission granted.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://ee.evrovik.eestienergia.fileprovider/bills/arve.pdf", view.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        // With no viewer able to take the intent, a toast is shown in place of the launch.
        shadowOf(app).checkActivities(true);
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No app to show PDF files was found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKey() {
        MainActivity activity = start(null);
        WebView view = activity.browserView;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While there is history, back on a site PDF or on another host calls goBack.
        shadowOf(view).setCanGoBack(true);
        view.loadUrl(SITE + "/et/arved/1/pdf");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        view.loadUrl("https://other.example/");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, shadowOf(view).getGoBackInvocations());

        // On a site page, back is handed to the page's script instead.
        view.loadUrl(SITE + "/et/");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:eem.closeLayerOrGoBack();", loaded(activity));
        // Without history on another host, the script is called as well and goBack is not.
        shadowOf(view).setCanGoBack(false);
        view.loadUrl("https://other.example/");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:eem.closeLayerOrGoBack();", loaded(activity));
        assertEquals(2, shadowOf(view).getGoBackInvocations());
        // Back is always consumed, and the activity does not finish.
        assertFalse(activity.isFinishing());
    }
}
