package ee.evrovik.enefit;

public class Config {
    public static final String FCM_TOKEN = "FCM_TOKEN";
    public static final String LOG_TAG = "UtilityApp";
    /* URL should not contain the language part (like /en/) because that may change. These variables are using for
     * building full URLs. i.e. "<domain>/en/appstart"
     */
    public static final String HOME_URL = "/";
    public static final String INTRO_URL = "/appstart";
    public static final String INITIAL_PROTOCOL = "https://";
    public static final String INITIAL_DOMAIN = "m.utility.example";

    public static final String[] VALID_LANGUAGES = {"et", "en", "ru"};

    /**
     * Stored as a boolean preference once a page whose URL contains this tag starts loading; until
     * then the intro page is opened.
     */
    public static final String INTRO_VERSION_TAG = "intro5done";
}
