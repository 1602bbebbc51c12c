/*
 * Shared compile-time constants: preference names and keys, header values, server page addresses,
 * Bundle and Intent extra keys, service ids, and fallback values. Everything is static final, so
 * String concatenations such as BASE_URL_APP are folded at compile time. Other classes share these
 * values: BackStack reads TABID from each Bundle it stores, and MMApplication compares a push's
 * Page extra with SVID_TALK.
 */
package com.ralvotro.cozycozy.common;

public class Constants {
    /**
     * Preference entries come in pairs, a name constant followed by a key constant of the same
     * group, such as CustomColor with its header, text and button colour keys.
     */
    public final static String PREF_CUSTOM_COLOR = "CustomColor";
    public final static String PREF_HEADER_COLOR_KEY = "HeaderColorKey";
    public final static String PREF_TEXT_COLOR_KEY = "TextColorKey";
    public final static String PREF_BUTTON_COLOR_KEY = "ButtonColorKey";

    public final static String PREF_WEBLIST = "WebList";
    public final static String PREF_WEBLIST_KEY = "WebListKey";

    public final static String PREF_MEMBER_CARD = "MemberCard";
    public final static String PREF_MEMBER_CARD_KEY = "MemberCardKey";

    public final static String PREF_SCRATCH_LIST = "ScratchList";
    public final static String PREF_SCRATCH_LIST_KEY = "ScratchListKey";

    public final static String PREF_INSTALLED_NAME = "InstalledName";
    public final static String PREF_INSTALLED_KEY = "InstalledKey";

    public final static String PREF_HOME_IMAGE_NAME = "HomeImageName";
    public final static String PREF_HOME_IMAGE_KEY = "HomeImageKey";

    public final static boolean AutoBrightness = false;
    public final static int ButtonBorderColor = 0xFFC0C0C0;

    /**
     * Header values are distinct ints with no order implied between them, since HEADER_LEFT_BTN
     * comes before HEADER_TITLE here.
     */
    public final static int HEADER_TITLE_IMAGE = 1;
    public final static int HEADER_LEFT_BTN = 4;
    public final static int HEADER_TITLE = 2;

    /**
     * Every app page address is built from this root. The customer base adds customer/, the app
     * base adds app/, and the web base adds sv/ to the customer base.
     */
    public final static String BASE_URL_ROOT = "https://www.app-service.example/";
    public final static String SCHEME = "jp.ajg.cozycozy://";
    public final static String BASE_URL_CUSTOMER = BASE_URL_ROOT + "customer/";
    public final static String BASE_URL_APP = BASE_URL_ROOT + "app/";
    public final static String BASE_URL_WEB = BASE_URL_CUSTOMER + "sv/";

    /**
     * Each page constant is the app base followed by a PHP page name. The official page is the
     * only one that does not use the root.
     */
    public final static String APP_VOICE_PAGE = BASE_URL_APP + "AppVoiceList.php";
    public final static String APP_TALK_PAGE = BASE_URL_APP + "AppTalk.php";
    public final static String APP_EVENT_PAGE = BASE_URL_APP + "AppEvent.php";
    public final static String APP_OFFICIAL_PAGE = "http://www.official-site.example/";
    public final static String APP_OFFICIAL_PAGE_TITLE = "";
    public final static String APP_BK_PAGE = BASE_URL_APP + "AppReservationMenu.php";
    public final static String APP_MONEY_PAGE = BASE_URL_APP + "AppOriginalMoney.php";
    public final static String APP_RANKING_PAGE = BASE_URL_APP + "AppRanking.php";

    public final static String VERSION = "1.9";
    public final static String IMAGE_SAVE_DIR = "/MyPhoto/";
    /**
     * From here on, the values are key names for Bundle or Intent extras. TABID is the key that
     * BackStack.push reads to choose a tab.
     */
    public final static String SHOP_LATITUDE = "shopLatitude";
    public final static String SHOP_LONGITUDE = "shopLongitude";
    public final static String SHOPNAME = "shopName";
    public final static String SHOPADDRESS = "shopAddress";
    public final static String SHOPINFO = "shopInfo";
    public final static String CATEGORYID = "CategoryID";
    public final static String BRANCHID = "branchId";
    public final static String TITLE = "mTitle";
    public final static String PHOTOCATEGORY = "photoCategory";
    public final static String PHOTOSTART = "photoStart";
    public final static String SCREENID = "screenId";
    public final static String MENUINFO = "menuInfo";
    public final static String SCRATCHINFO = "scratch";
    public final static String ISBACK = "isback";
    public final static String MESSAGE = "message";
    public final static String TABID = "tabId";
    public final static String SVID = "SVID";
    public final static String URL = "url";
    public final static String PUBID = "pubid";

    //設定が取れないときのデフォルト値
    public final static String DEF_OS = "Android";
    public final static String DEF_SHOPID = "12800";
    public final static String DEF_STORE_URL = "https://play.google.com/store";

    /**
     * Service ids are kept as Strings, not ints, so they can be compared directly with string
     * extras. For example, MMApplication matches a push's Page value "11" against SVID_TALK with
     * equals.
     */
    public final static String SVID_SHOP = "2";
    public final static String SVID_MENU = "12";
    public final static String SVID_YOYAKU = "4";
    public final static String SVID_ENQUETE = "3";
    public final static String SVID_EVENT = "13";
    public final static String SVID_OSHIRASE = "5";
    public final static String SVID_PHOTO = "6";
    public final static String SVID_TALK = "11";
    public final static String SVID_VOICE = "10";
    public final static String SVID_POINT = "9";
    public final static String SVID_VARIENTCOUPON = "8";
    public static final String SV_VIEW = "SV_VIEW";

    /**
     * Fully qualified class name of the background scan service, as a String.
     */
    public final static String BG_SCAN_SERVICE = "com.ralvotro.cozycozy.BgScanService";

    public final static String SCRATCH = "scratch";
    public final static String TP = "tp";
    public final static String PUSH = "Push";
    public final static String BEACONID = "beaconID";

    /**
     * The scratch service id sits apart from the other service ids but uses the same string form.
     */
    public final static String SVID_SCRATCH = "7";

    /**
     * POINT and STAMP are distinct string codes, "1" and "2". The unit values below are also "1".
     */
    public static final String POINT = "1";
    public static final String STAMP = "2";
    public static final String MEMBER_CARD_UNIT ="1";
    public static final String APP_ACCESS_UNIT= "1";

    public static final String SINGLESHOP = "SingleShop";

    /**
     * Coordinates are held as decimal strings, and both pairs start at zero.
     */
    public final static String   Longitude = "0.0";
    public final static String   Latitude = "0.0";
    public final static String LAT_INIT = "0.0";
    public final static String LONG_INIT = "0.0";
    /**
     * Plain int size with no unit stated here.
     */
    public final static int  SCRATCH_TEXT_SIZE= 64;
}
