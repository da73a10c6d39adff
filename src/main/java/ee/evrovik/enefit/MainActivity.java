/*
 * Hosts the web app in one WebView and connects it to Android for link handling, language choice,
 * push-token registration, PDF downloads and the back key. Start-up runs onCreate, then initUI,
 * which builds the WebView with a custom user agent and a download listener. Next comes
 * checkNetworkAndInit, which either shows the offline page or passes the launch intent through
 * onNewIntent to initWebView. initWebView, and the client for same-domain links, pass URLs through
 * appendRegId so the stored push token travels as a regid query parameter. Shared preferences hold
 * the chosen language, the intro-done flag and the token; downloadId and downloadFile are shared
 * between the download listener and the completion receiver, which is registered from onStart to
 * onStop.
 */
package ee.evrovik.enefit;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    /**
     * Decides which navigations stay inside the WebView, records language and intro progress from
     * visited URLs, and shows or hides the progress bar around page loads.
     */
    private class EnergiaWebViewClient extends WebViewClient {

        /**
         * commit writes to disk synchronously before returning, unlike the apply calls elsewhere;
         * langFragment is updated too, so the next initWebView call and onNewIntent both build
         * URLs in the new language.
         */
        private void setLanguage(String language) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("rememberLang", language);

            editor.commit();

            langFragment = language;
        }

        /**
         * Returning true stops the WebView from loading the URL itself; false lets it load. The
         * checks run in this order: external schemes, paths ending in /pdf, the app: scheme, then
         * same-domain URLs.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // market:, tel:, mailto: and explicitly external URLs are handed to the OS to open
            if (uri.getScheme().equals("market") || uri.getScheme().equals("tel") || uri.getScheme().equals("mailto") || url.contains("appOpenExternal")) {
                // Clearing the component and selector leaves only the URL and the browsable
                // category to pick the handler, so the system chooses among any apps that accept
                // that link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link; it is still consumed.
                }
                // The link counts as handled even when no app could open it, so the WebView never
                // tries to load a market:, tel: or mailto: URL itself.
                return true;
            } else {

                String path = uri.getPath();
                // /pdf paths are left to the WebView so the download listener set in initUI can
                // receive the response; onReceivedError skips the matching ERROR_UNKNOWN.
                if (path != null && path.endsWith("/pdf")) {
                    return false; // open on client, we'll download it later
                }
                // Every app: URL is consumed. Only one containing showNotifSettings, on Android
                // 8.0 or later, opens the system notification settings for this package; any other
                // does nothing.
                if(uri.getScheme().equals("app")) {

                    if(url.contains("showNotifSettings") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

                        startActivity(intent);
                    }
                    return true;
                }
                // Only URLs whose host is exactly Config.INITIAL_DOMAIN get language tracking and
                // the token; other hosts load unchanged.
                if (isAppUrl(url)) {

                    String lang = "";

                    // An explicit rememberLang query value takes priority and is stored only if it
                    // is et, en or ru. Otherwise a settings path prefix selects the language; for
                    // example /ru/seaded/profile stores "ru", while /ru/bills stores nothing.
                    if (url.contains("rememberLang")) {
                        String parameter = uri.getQueryParameter("rememberLang");
                        if (Arrays.asList(Config.VALID_LANGUAGES).contains(parameter)) {
                            setLanguage(parameter);
                        }
                    } else if (path != null) {
                        if (path.startsWith("/en/seaded")) {
                            lang = "en";
                        } else if (path.startsWith("/ru/seaded")) {
                            lang = "ru";
                        } else if (path.startsWith("/et/seaded")) {
                            lang = "et";
                        }

                        if (!"".equals(lang)) {
                            setLanguage(lang);
                        }
                    }

                    // Reloading the extended URL and returning true replaces the original
                    // navigation. On that second pass regid= is already present, so appendRegId
                    // returns the URL unchanged and the method returns false instead of looping.
                    String newUrl = appendRegId(url);
                    if (!url.equals(newUrl)) {
                        view.loadUrl(newUrl);
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Any URL carrying the intro tag marks the intro as seen, so later initWebView calls
            // open the home page instead of the intro.
            if (url.contains(Config.INTRO_VERSION_TAG)) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean(Config.INTRO_VERSION_TAG, true);
                editor.apply();
            }
            progress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            progress.setVisibility(View.GONE);
            if (failingUrl.endsWith("/pdf") && errorCode == ERROR_UNKNOWN) {
                // this may happen when initially trying to get pdf (and not returning it)
                // let's ignore it
                return;
            }
            // Any other failure swaps in the bundled error page and shows a dialog that cannot be
            // dismissed. Its retry button rebuilds the start URL with a null bundle, so a
            // notification or payment target is not reopened.
            loadErrorPage();
            super.onReceivedError(view, errorCode, description, failingUrl);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.noconnection_message);
            builder.setCancelable(false);
            builder.setTitle(R.string.noconnection_title);
            builder.setPositiveButton(R.string.noconnection_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initWebView(null);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    protected ProgressBar progress;
    protected SharedPreferences sharedPrefs;
    WebView browserView;
    protected FrameLayout webViewPlaceholder;
    protected String appVersionName;
    /**
     * Language path segment used in start URLs, taken from the "rememberLang" preference or, if
     * that is unset, the lang_fragment resource.
     */
    protected String langFragment;

    /**
     * Id returned by DownloadManager.enqueue for the latest download; each new download overwrites
     * it, so only the most recent completion opens a viewer.
     */
    private long downloadId;
    /**
     * Target file of the latest download, wrapped in a FileProvider URI once the download
     * succeeds.
     */
    private File downloadFile;
    /**
     * Assigned only on Android 8.0 and later in onCreate; while it is null, appendRegId skips the
     * channel check.
     */
    private NotificationManager notificationManager;

    /**
     * Hides the action bar whenever the options menu is built; the logo, up and title settings
     * only matter if it is shown again.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(R.string.app_name);
        }
        return true;
    }

    /**
     * Also called directly by checkNetworkAndInit with the launch intent. A payment link such as
     * host "payment" with fragment 42 and language en becomes the url "/en" + bill_page + "#42".
     * Any other intent forwards its extras, such as a notification's "url", to initWebView.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = null;
        Uri data = intent.getData();

        if(data != null && "payment".equals(data.getHost())) {
            bundle = new Bundle();

            // get bill id from URL
            String fragment = data.getFragment();
            // A payment link with no fragment leaves the bundle empty, so initWebView opens the
            // home page.
            if(fragment != null) {
                langFragment = sharedPrefs.getString("rememberLang", getString(R.string.lang_fragment));
                bundle.putString("url", "/" + langFragment + getString(R.string.bill_page) + "#" + fragment);
            }
        } else {
            // save FCM token
            if (sharedPrefs.getString(Config.FCM_TOKEN, null) == null) {
                    // The token arrives asynchronously and is only stored here; the start URL
                    // built below lacks regid until a later same-domain navigation happens after
                    // the token is saved.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {
                            // Get new FCM registration token
                            sharedPrefs.edit().putString(Config.FCM_TOKEN, token).apply();
                        }
                    });

            }
            // check other kinds of data in notification message, redirect to concrete pages if needed
            bundle = intent.getExtras();
        }

        initWebView(bundle);
    }

    /**
     * True only when the host equals Config.INITIAL_DOMAIN exactly; a subdomain, a null URL or a
     * URL with no host gives false.
     */
    private boolean isAppUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null && uri.getHost().equals(Config.INITIAL_DOMAIN)) {
            return true;
        }
        return false;
    }

    /**
     * Adds regid=<token> once and keeps any #fragment last. For example, /en/?app=a6.5.1#x with
     * token T becomes /en/?app=a6.5.1&regid=T#x. With no stored token the URL is returned
     * unchanged.
     */
    private String appendRegId(String url) {
        // append regId parameter to the URL if it is not already present
        final String channelId = getString(R.string.default_notification_channel_id);

        // Check if notifications are enabled for the app and user
        boolean areNotificationsEnabled = NotificationManagerCompat.from(getApplicationContext())
                .areNotificationsEnabled();
        // Stays true before Android 8.0, which has no channels, so only the app-wide switch counts
        // there.
        boolean isNotificationChannelEnabled = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // Check if channel is enabled
            isNotificationChannelEnabled = (notificationManager.getNotificationChannel(channelId).getImportance() !=
                    NotificationManager.IMPORTANCE_NONE);
        }
        // All have to be enabled to show notification
        boolean isNotificationEnabled = areNotificationsEnabled && isNotificationChannelEnabled;

        String regId = sharedPrefs.getString(Config.FCM_TOKEN, "");
        // Nothing is added when "regid=" already appears anywhere in the URL or no token is
        // stored.
        if (!url.contains("regid=") && !"".equals(regId)) {
            String fragmentPart = null;
            if (url.contains("#")) {
                // The limit of 2 splits on the first # only, so any later # characters stay in the
                // fragment that is re-appended at the end.
                String[] parts = url.split("#", 2);
                url = parts[0];
                fragmentPart = parts[1];
            }
            StringBuilder sb = new StringBuilder(url);
            sb.append(url.contains("?") ? "&" : "?").append("regid=").append(regId);
            // Reports that the user has turned notifications off; for example, with notifications
            // off on Android 9 and token T, "/et/?app=a6.5.1" becomes
            // "/et/?app=a6.5.1&regid=T&pushDisabled=androidO".
            if (!isNotificationEnabled) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sb.append("&pushDisabled=androidO");
                } else {
                    sb.append("&pushDisabled=androidPreO");
                }
            }
            if (fragmentPart != null) {
                sb.append("#").append(fragmentPart);
            }
            url = sb.toString();
        }
        return url;
    }

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only while the activity is
     * started; broadcasts for other download ids are ignored.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Fetching the download id received with the broadcast
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadId == id) {
                progress.setVisibility(View.GONE);
                // get download manager get File (path) and HTTP result code
                DownloadManager.Query req_query = new DownloadManager.Query();
                req_query.setFilterById(downloadId);
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = manager.query(req_query);
                // Only a successful download opens a viewer; any other status, or an empty cursor,
                // just closes the cursor.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        // Use FileProvider instead of exposing OS filesystem
                        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", downloadFile);

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(fileUri, "application/pdf");
                        // The read grant lets the chosen viewer open the content URI; the
                        // authority passed above must match the provider declared as the package
                        // name plus ".fileprovider".
                        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            startActivity(pdfIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.bill_unable_to_show, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                c.close();
            }
        }
    };

    /**
     * Creates and configures the WebView only while browserView is null; an existing instance is
     * just attached to the placeholder again.
     */
    protected void initUI() {

        progress = findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#0bb56a"), PorterDuff.Mode.MULTIPLY);
        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        if (browserView == null) {
            browserView = new WebView(this);

            browserView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            browserView.setWebViewClient(new EnergiaWebViewClient());
            browserView.getSettings().setJavaScriptEnabled(true);

            browserView.getSettings().setDomStorageEnabled(true);

            browserView.setVerticalScrollBarEnabled(false);
            browserView.setHorizontalScrollBarEnabled(false);

            // The version name is appended as product tokens after a space; for version 6.5.1 the
            // agent ends in tokens like "EnefitApp/6.5.1", and packages starting with the given id
            // get two extra tokens first.
            appVersionName = Util.getVersionName(getApplicationContext());
            StringBuilder builder = new StringBuilder();
            builder.append(browserView.getSettings().getUserAgentString());

            // note the space before string
            if(getPackageName().startsWith("ee.evrovik.eestienergia")) {
                builder.append(" EEApp/").append(appVersionName);
                builder.append(" EEAppAndroid/").append(appVersionName);
            }
            builder.append(" EnefitApp/").append(appVersionName);
            builder.append(" EnefitAppAndroid/").append(appVersionName);
            // set new user agent
            browserView.getSettings().setUserAgentString(builder.toString());

            // WEBVIEW - DOWNLOAD
            browserView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    // Cookies and user agent are copied from the WebView so the download manager
                    // request carries the same session as the page that started it.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // Set mimetype
                    request.setMimeType(mimetype);

                    // Cookies from browser
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);

                    // User-Agent: from browser
                    request.addRequestHeader("User-Agent", userAgent);

                    // Notification
                    String notificationLoading = getString(R.string.bill_loading);
                    request.setDescription(notificationLoading);
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setTitle(fileName);

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    // The file goes to the app's external Downloads directory under the name
                    // guessed from the URL, Content-Disposition and MIME type; a download with the
                    // same name reuses that path.
                    downloadFile = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                    request.setDestinationUri(Uri.fromFile(downloadFile));

                    // Get download manager service
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // returns download id
                    downloadId = manager.enqueue(request);

                    // Display message
                    Toast.makeText(getApplicationContext(), notificationLoading,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        webViewPlaceholder.addView(browserView);
    }

    private void initWebView(Bundle bundle) {
        langFragment = sharedPrefs.getString("rememberLang", getString(R.string.lang_fragment));
        StringBuilder sb = new StringBuilder();
        sb.append(Config.INITIAL_PROTOCOL).append(Config.INITIAL_DOMAIN);

        if (sharedPrefs.getBoolean(Config.INTRO_VERSION_TAG, false)) {
            // A bundle url is appended straight after the domain, so only a path starting with /
            // is taken; any other text could change the host.
            if (bundle != null && bundle.getString("url") != null && bundle.getString("url").startsWith("/")) {
                sb.append(bundle.getString("url", "/"));

            } else {
                sb.append(Config.HOME_URL).append(langFragment).append("/").
                        append("?app=a").append(appVersionName);

            }
        } else {
            sb.append(Config.HOME_URL).append(langFragment).append(Config.INTRO_URL).
                    append("?app=a").append(appVersionName);
        }
        browserView.loadUrl(appendRegId(sb.toString()));
    }

    /**
     * On PDF or other-domain pages with history, back steps through WebView history. Otherwise it
     * runs the page's eem.closeLayerOrGoBack script, so the key never closes the activity while a
     * WebView exists.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && browserView != null) {
            String url = browserView.getUrl();
            // pdf should be on client
            if (url.endsWith("/pdf") || !isAppUrl(url)) {
                if (browserView.canGoBack()) {
                    browserView.goBack();
                    return true;
                }
            }
            browserView.loadUrl("javascript:eem.closeLayerOrGoBack();");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadErrorPage() {
        browserView.loadUrl("file:///android_asset/error.html");
    }

    /**
     * A missing ConnectivityManager counts as offline. The alert's retry button calls this method
     * again, so it repeats until a network is found.
     */
    private void checkNetworkAndInit() {
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        if (!connected) {
            showNetworkAlert();
            loadErrorPage();
        } else {
            onNewIntent(getIntent());
        }
    }

    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.noconnection_message);
        builder.setCancelable(false);
        builder.setTitle(R.string.noconnection_title);
        builder.setPositiveButton(R.string.noconnection_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkNetworkAndInit();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Register a channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                String channelId = getString(R.string.default_notification_channel_id);
                String channelName = getString(R.string.fcm_fallback_notification_channel_label);
                NotificationChannel notificationChannel =
                        notificationManager.getNotificationChannel(channelId);
                // An existing channel is reused rather than recreated, which keeps any importance
                // the user set; appendRegId later reads that importance.
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

        setContentView(R.layout.activity_main);

        // initUI must come first because checkNetworkAndInit and initWebView use progress and
        // browserView.
        initUI();
        checkNetworkAndInit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Flushing writes WebView cookies to storage so the session survives if the process is killed;
     * unregistering balances the registration in onStart.
     */
    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().flush();

        unregisterReceiver(onDownloadComplete);

        super.onStop();
    }
}
