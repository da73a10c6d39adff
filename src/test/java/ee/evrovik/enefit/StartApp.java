/*
 * Runs one simulated launch of MainActivity, configured by system properties, and prints what it
 * would show, for use from the command line rather than as an assertion.
 */
package ee.evrovik.enefit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command, not a test (surefire runs it only when named): does Android's part
 * of a start and no more. It creates FirebaseInitProvider as Android does at process start,
 * launches MainActivity with the intent that -Dstart.data (a URI) and -Dstart.url (the url extra)
 * give, and prints the URL the WebView loads and the title of any dialog shown.
 * -Dstart.introDone=true starts as after an earlier run in which the intro was seen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ee.evrovik.eestienergia.firebaseinitprovider");
        // Boolean.getBoolean is true only for the text true, so an unset property starts as a
        // first run with the intro; the commit lands before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Config.INTRO_VERSION_TAG, Boolean.getBoolean("start.introDone")).commit();
        String data = System.getProperty("start.data");
        // With no start.data the launch is a plain ACTION_MAIN, as from the launcher.
        Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // An unset start.url puts a null extra.
        intent.putExtra("url", System.getProperty("start.url"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs queued work, so the printed URL is the one finally loaded.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loads: " + shadowOf(activity.browserView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is printed for dialogs when none was shown.
        if (dialog != null) {
            System.out.println("Dialog shown: " + shadowOf(dialog).getTitle());
        }
    }
}
