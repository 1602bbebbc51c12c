/*
 * Acts as the single host of every in-app screen: each navigation call ends in changeScreen, which
 * builds the fragment for a screen id through createScreen, saves the outgoing screen's arguments
 * on the BackStack under the current tab, and replaces the content container. Launch, push, scheme
 * and beacon entry points and menu taps all turn their input into a screen id plus a Bundle before
 * calling it. The activity also keeps the latest location as strings for fragments to read, starts
 * beacon monitoring from the server's list, and forwards permission, QR and settings results to
 * whichever fragment is shown.
 */
package com.ralvotro.cozycozy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.ralvotro.cozycozy.beacon.BeaconDB;
import com.ralvotro.cozycozy.beacon.BeaconHistory;
import com.ralvotro.cozycozy.beacon.BgScanService;
import com.ralvotro.cozycozy.common.BackStack;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DesignSetting;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.SchemeParams;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.common.Utils;
import com.ralvotro.cozycozy.fragments.*;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.BranchListView;
import com.ralvotro.cozycozy.fragments.common.TabFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.BeaconRegion;

/**
 * Hosts the title bar, the web navigation bar, the side menu, the tab bar and the screen container,
 * and opens every screen by its id with a back stack per tab.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell their callers apart;
     * each must stay distinct.
     */
    private static final int REQUEST_LOCATION = 10010;
    private static final int REQUEST_SAVE_IMAGE = 10020;
    private static final int REQUEST_CAMERA = 10030;
    private static final int REQUEST_QR_CODE = 10040;

    /**
     * Static so that isBeaconSupport can be called without an activity instance; it is set in
     * onCreate, before onResume and startBeaconMonitoring read it.
     */
    private static boolean sBeaconSupport;

    /**
     * Holds one stack of argument Bundles per tab id; entries are pushed by changeScreen and
     * popped by doBackScreen.
     */
    private final BackStack mBackStack = new BackStack();
    /**
     * Chooses which tab's stack is pushed and popped; changeScreen, openPush and selectBottomTab
     * update it.
     */
    private int mCurrentTabID = TabFragment.Home;
    private TabFragment mTabFragment;

    private View mTitleFrame;
    private View mWebNavi;
    private ImageView mWebBack;
    private ImageView mWebNext;
    private View mProgressBar;
    private View mMenuButton;
    private View mSideMenu;
    private LinearLayout mSideMenuList;
    private boolean mDrawerEnabled;

    /**
     * Both values stay at the Constants start values until the first fix arrives, which
     * isInitialLatLong relies on.
     */
    private String mLatitude = Constants.LAT_INIT;
    private String mLongitude = Constants.LONG_INIT;

    /**
     * Stores each fix as strings and then tells the shown BaseFragment, so that fragment can read
     * the new values through getLatitude and getLongitude.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLatitude = String.valueOf(location.getLatitude());
            mLongitude = String.valueOf(location.getLongitude());
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onLocationUpdate();
            }
        }
    };

    private final BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only raises a flag on the application object; nothing is opened from here.
            getMMApplication().beaconReceived = true;
        }
    };

    // Binding marks the app as in the foreground for BgScanService, which then broadcasts instead
    // of notifying.
    private final ServiceConnection mBeaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTitleFrame = findViewById(R.id.main_title_frame);
        mWebNavi = findViewById(R.id.main_web_navi);
        mWebBack = (ImageView) findViewById(R.id.main_web_back);
        mWebNext = (ImageView) findViewById(R.id.main_web_next);
        mProgressBar = findViewById(R.id.main_progress);
        mMenuButton = findViewById(R.id.main_title_menuBtn);
        mSideMenu = findViewById(R.id.main_side_menu);
        mSideMenuList = (LinearLayout) findViewById(R.id.main_side_menu_list);

        // One listener serves the back, next and open-with buttons; clicks are ignored unless the
        // web home screen is shown.
        View.OnClickListener webListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = getCurrentFragment();
                if (!(fragment instanceof WebHomeView)) {
                    return;
                }
                if (v == mWebBack) {
                    ((WebHomeView) fragment).onWebBack();
                } else if (v == mWebNext) {
                    ((WebHomeView) fragment).onWebNext();
                } else {
                    ((WebHomeView) fragment).onOpenBrowser();
                }
            }
        };
        mWebBack.setOnClickListener(webListener);
        mWebNext.setOnClickListener(webListener);
        findViewById(R.id.main_title_OpenWithBtn).setOnClickListener(webListener);
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing until a fragment enables the drawer through
                // setDrawerMenuEnabled.
                if (mDrawerEnabled) {
                    mSideMenu.setVisibility(mSideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });
        setHeaderColor(getMMApplication().setting.headerColor);

        mTabFragment = new TabFragment();
        // commitNow attaches the tab bar at once, so its view can exist before the first content
        // screen is opened below.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_tab, mTabFragment).commitNow();

        // Must be set before startBeaconMonitoring and onResume, which both skip beacon work when
        // it is false.
        sBeaconSupport = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Without the location permission this only requests it; onRequestPermissionsResult calls
        // it again once the permission is granted.
        startLocationUpdates();
        startBeaconMonitoring();
        openLaunchScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent reuses this activity and opens whatever SplashActivity stored for
        // it.
        super.onNewIntent(intent);
        openLaunchScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is live only while the
        // activity is in the foreground; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(mBeaconReceiver, new IntentFilter(Constants.BG_SCAN_SERVICE));
        if (isBeaconSupport()) {
            bindService(new Intent(this, BgScanService.class), mBeaconConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBeaconReceiver);
        if (isBeaconSupport()) {
            unbindService(mBeaconConnection);
        }
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Opens what SplashActivity handed on: a push, a scheme link (SchemeParams), the registration
     * the server asks for, or else home.
     */
    private void openLaunchScreen() {
        MMApplication app = getMMApplication();
        SchemeParams schemeParams = new SchemeParams(this);
        // The push flag is cleared before the screen opens, so a later onNewIntent does not open
        // the same push again.
        if (app.calledByPush) {
            app.calledByPush = false;
            openPush(app);
        } else if (schemeParams.isFromScheme()) {
            Bundle args = new Bundle();
            // Every scheme parameter is copied as a String; changeScreen later turns CategoryID
            // into an int and branch into branchId.
            for (String key : schemeParams.getParams().keySet()) {
                args.putString(key, schemeParams.getParam(key));
            }
            args.putString("id", schemeParams.getId());
            // Cleared before use so that the same link does not open again on the next launch.
            schemeParams.clear();
            changeScreen(schemeParams.getScreenId(), args);
        } else if (app.setting.registFlag == 1) {
            // The server asks this member to register before anything else.
            app.memberRegistration = true;
            changeScreen(Screen.MemberRegistration);
        } else {
            changeScreen(Screen.BottomHome);
        }
    }

    /**
     * A push opens its service's screen when Page names one; otherwise its page over the push list
     * of its branch, whose back button then leads to the Info tab.
     */
    private void openPush(MMApplication app) {
        Bundle args = new Bundle();
        args.putString("branchId", app.pushBranchID);
        // Page is matched like a menu's type, so a push whose Page is 8 opens the coupon screen
        // with the push flag set.
        int screenId = getServiceScreen(app.pushPage);
        if (screenId != -1) {
            args.putBoolean(Constants.PUSH, true);
            changeScreen(screenId, args);
            return;
        }
        Bundle page = new Bundle();
        page.putString("url", NetworkAPI.getAppWebUrl("pushInfo") + "?s=12800&os=Android&id=" + app.uuid
                + "&bid=" + app.pushBranchID + "&PushId=" + app.pushId);
        page.putString("mTitle", "");
        // The web page opens first with no tab id in its arguments; the push list entry is pushed
        // only afterwards, so it ends up on top of the Info stack.
        changeScreen(Screen.Web, page);
        args.putInt("screenId", Screen.InfoPushList);
        args.putInt(Constants.TABID, TabFragment.Info);
        mBackStack.push(args);
        // Back from the web page then pops the push list from the Info stack instead of returning
        // to the home tab.
        mCurrentTabID = TabFragment.Info;
        app.returnFromPush = true;
    }

    /**
     * The screen of a service id, as BranchListView pairs them (its SV_VIEW table); -1 for none.
     */
    private int getServiceScreen(int serviceId) {
        switch (serviceId) {
            case 2: return Screen.HomeShopList;
            case 3: return Screen.HomeEquateList;
            case 4: return Screen.HomeBooking;
            case 5: return Screen.InfoPushList;
            case 6: return Screen.HomePhoto;
            case 7: return Screen.HomeScratch;
            case 8: return Screen.HomeCoupon;
            // Service 9 is a card whose screen depends on unitFlag: "1" gives the point card, any
            // other value gives the stamp card.
            case 9: return "1".equals(getMMApplication().setting.unitFlag) ? Screen.HomePoint : Screen.HomeStamp;
            case 10: return Screen.HomeVoice;
            case 11: return Screen.HomeTalk;
            case 12: return Screen.HomeMenuList;
            case 13: return Screen.HomeEvent;
        }
        return Screen.None;
    }

    /**
     * Opens a home tile's or a side-menu entry's target: its web list, its url, or its service.
     */
    public void openMenu(DesignSetting.MenuDescription menu) {
        Bundle args = new Bundle();
        args.putString("mTitle", "");
        if (menu.getWebInfoList() != null) {
            // The web list is handed over as JSON in the WebList preferences rather than in the
            // arguments.
            getSharedPreferences("WebList", MODE_PRIVATE).edit()
                    .putString("WebListKey", new Gson().toJson(menu.getWebInfoList())).apply();
            changeScreen(Screen.HomeWebList, args);
        } else if (menu.getUrl() != null && menu.getUrl().length() > 0) {
            args.putString("url", menu.getUrl());
            changeScreen(Screen.HomeWeb, args);
        } else {
            int screenId = getServiceScreen(menu.getType());
            if (screenId == Screen.None) {
                return;
            }
            // The point and stamp cards keep the branch list for their own exchange button.
            if (getMMApplication().setting.branchFlag != 0 && menu.getType() != 9) {
                args.putInt("SV_VIEW", screenId);
                screenId = Screen.BranchList;
            }
            changeScreen(screenId, args);
        }
    }

    public void changeScreen(int screenId) {
        // Opening with a new empty Bundle leaves the shown screen's own arguments untouched.
        changeScreen(screenId, new Bundle(), false);
    }

    public void changeScreen(int screenId, Bundle args) {
        changeScreen(screenId, args, false);
    }

    public void changeScreen(Bundle args) {
        changeScreen(args.getInt("screenId"), args, false);
    }

    /**
     * Shows the screen with args as its arguments. Unless noPush is set, the screen it replaces is
     * kept on its tab's back stack when it asks for that.
     */
    public void changeScreen(int screenId, Bundle args, boolean noPush) {
        if (args == null) {
            args = new Bundle();
        }
        // Scheme links name the branch "branch" and give every value as a String.
        if (args.containsKey("branch") && !args.containsKey("branchId")) {
            // Example: scheme args {branch="5", CategoryID="3"} become branchId "5" and CategoryID
            // as the int 3; an existing branchId is never overwritten.
            args.putString("branchId", args.getString("branch"));
        }
        if (args.get("CategoryID") instanceof String) {
            // A CategoryID that is not a number makes parseInt throw NumberFormatException here.
            args.putInt("CategoryID", Integer.parseInt(args.getString("CategoryID")));
        }
        if (screenId == Screen.Beacon) {
            // Beacon pages are looked up first; openBeacon comes back here with Screen.Web or
            // BottomHome.
            openBeacon(args);
            return;
        }
        // The screen id travels inside its own arguments, so a popped Bundle alone can reopen the
        // screen through changeScreen(Bundle).
        args.putInt("screenId", screenId);
        // An unknown id yields null and leaves the current screen and the back stack unchanged.
        BaseFragment fragment = createScreen(screenId, args);
        if (fragment == null) {
            return;
        }
        fragment.setArguments(args);

        Fragment current = getCurrentFragment();
        // The outgoing screen's own arguments Bundle, tagged with the current tab, is what gets
        // pushed; screens that answer false to isPushBackStack are not kept. Back navigation
        // passes noPush so the screen it leaves is not pushed again.
        if (!noPush && current instanceof BaseFragment && ((BaseFragment) current).isPushBackStack()) {
            Bundle currentArgs = current.getArguments();
            currentArgs.putInt(Constants.TABID, mCurrentTabID);
            mBackStack.push(currentArgs);
        }
        // A screen restored from a back stack entry takes its tab back.
        if (args.containsKey(Constants.TABID)) {
            mCurrentTabID = args.getInt(Constants.TABID);
        }
        // A tab's first screen starts that tab's stack afresh.
        if (screenId >= Screen.BottomHome && screenId <= Screen.BottomInfo) {
            // The screen id minus 100 gives the tab whose stack is cleared, so opening a tab's
            // first screen discards that tab's earlier history.
            mBackStack.clear(screenId - 100);
        }
        // Only beacon pages carry beaconID, so the flag is false again for any other screen.
        getMMApplication().isBeaconViewing = args.containsKey("beaconID");
        mSideMenu.setVisibility(View.GONE);
        // commitAllowingStateLoss lets network callbacks switch screens even after the state has
        // been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
        // The web screens hide the open-with button as they leave, so the web home shows it after that.
        final View openWith = findViewById(R.id.main_title_OpenWithBtn);
        final boolean showOpenWith = fragment instanceof WebHomeView && getMMApplication().setting.browserButtonFlag == 1;
        // Posted so that it runs after the transaction above, once the old web screen has hidden
        // the button.
        openWith.post(new Runnable() {
            @Override
            public void run() {
                openWith.setVisibility(showOpenWith ? View.VISIBLE : View.GONE);
            }
        });
    }

    private BaseFragment createScreen(int screenId, Bundle args) {
        // Stays null for screens that return directly; only the web service cases below set it and
        // fall through.
        String page = null;
        switch (screenId) {
            case Screen.BottomHome: return getMMApplication().setting.topWebViewFlag == 1 ? new WebHomeView() : new HomeView();
            case Screen.BottomAccount: return new AccountView();
            case Screen.BottomShop: return new ShopListView();
            case Screen.BottomInfo: return new InfoView();
            case Screen.HomeCoupon: return new CouponView();
            case Screen.HomePoint: return new PointView();
            case Screen.HomeStamp: return new StampView();
            case Screen.HomeShopList: return new ShopHPListView();
            case Screen.HomeEquateList: return new EnqueteListView();
            case Screen.HomeScratch: return new ScratchView();
            case Screen.HomePhoto: return new PhotoListView();
            case Screen.HomeMenuList: return new MenuListView();
            case Screen.HomeMap: case Screen.ShopMap: return new ShopMapView();
            case Screen.HomeWebList: return new WebListView();
            case Screen.HomeNews: return new NewsView();
            case Screen.InfoPushList: return new PushListView();
            case Screen.InfoBeaconList: return new BeaconListView();
            case Screen.InfoRegulation: return new RegulationView();
            case Screen.InfoContact: return new ContactView();
            case Screen.InfoTransferTop: return new TransferCodeView();
            case Screen.InfoTransferGet: return new TransferCodeGetView();
            case Screen.InfoTransferInput: return new TransferCodeInputView();
            case Screen.InfoPrivacyPolicy: return new PrivacyPolicyView();
            case Screen.AccountMemberEdit: return new MemberEditWebView();
            case Screen.AccountExchangeList: return new ExchangeListView();
            case Screen.AccountExchangeShop: return new ExchangeShopListView();
            case Screen.ShopInfo: return new ShopInfoView();
            case Screen.MenuInfo: return new MenuInfoView();
            case Screen.BranchList: return new BranchListView();
            case Screen.ScratchHistoryList: return new ScratchHistoryListView();
            case Screen.ScratchHistoryUse: return new ScratchHistoryUseView();
            case Screen.MemberRegistration: return new MemberRegistWebView();
            case Screen.UpdateHomeImages: return new UpdateHomeImages();
            case Screen.HomeWeb: case Screen.InfoAboutApp: case Screen.InfoFree: case Screen.Web: return new MMWebView();
            case Screen.HomeBooking: page = Constants.APP_BK_PAGE; break;
            case Screen.HomeVoice: page = Constants.APP_VOICE_PAGE; break;
            case Screen.HomeTalk: page = Constants.APP_TALK_PAGE; break;
            case Screen.HomeRanking: page = Constants.APP_RANKING_PAGE; break;
            case Screen.HomeMoney: page = Constants.APP_MONEY_PAGE; break;
            case Screen.HomeEvent: page = Constants.APP_EVENT_PAGE; break;
            default: return null;
        }
        // The web services open their own page for this customer and branch.
        if (!args.containsKey("url")) {
            // Example: HomeBooking opened without a branchId gets APP_BK_PAGE plus
            // ?c=<code>&id=<uuid>&bid=0; a url already in the arguments is kept as it is.
            args.putString("url", page + "?c=" + getMMApplication().setting.code + "&id=" + getMMApplication().uuid
                    + "&bid=" + args.getString("branchId", "0"));
        }
        return screenId == Screen.HomeTalk ? new TalkView() : new MMWebView();
    }

    /**
     * Screen 2000: the page of a received beacon, as a row of BeaconListView opens it.
     */
    private void openBeacon(Bundle args) {
        BeaconHistory beacon = null;
        try {
            // A missing or non-numeric id makes parseInt throw NumberFormatException, which leaves
            // beacon null.
            beacon = BeaconDB.getInstance().getBeaconHistoryDAO().findById(Integer.parseInt(args.getString("id")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (beacon == null) {
            // A notification whose row is gone (pruned, or B01 failed) opens home at launch.
            if (getCurrentFragment() == null) {
                changeScreen(Screen.BottomHome);
            }
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", NetworkAPI.getAppWebUrl("BW01") + "?s=12800&os=Android&id=" + getMMApplication().uuid
                + "&ser=" + beacon.ser + "&maj=" + beacon.maj + "&min=" + beacon.min
                + "&seq=" + Utils.DateToStr(new Date(beacon.receive_at), "yyyyMMddHHmmss"));
        bundle.putString("mTitle", "");
        // The id marks the page as a beacon page; changeScreen sets isBeaconViewing from this key.
        bundle.putLong("beaconID", beacon.id);
        changeScreen(Screen.Web, bundle);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Back through the current tab's stack; with nothing left, to the tab's first screen.
     */
    public void doBackScreen() {
        if (mBackStack.size(mCurrentTabID) > 0) {
            // noPush keeps the screen being left off the stack; the popped Bundle already holds
            // its screenId and tab id.
            changeScreen(mBackStack.pop(mCurrentTabID), true);
        } else {
            // Tab screen ids follow the tab ids in order, so Screen.BottomHome plus the current
            // tab gives that tab's first screen.
            changeScreen(Screen.BottomHome + mCurrentTabID, new Bundle(), true);
        }
    }

    private void changeScreen(Bundle args, boolean noPush) {
        changeScreen(args.getInt("screenId"), args, noPush);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        // A single shop's page stands for the Shop tab's first screen.
        if (mBackStack.size(mCurrentTabID) == 0 && current != null
                && (current.getArguments().getInt("screenId") == Screen.BottomHome + mCurrentTabID
                || current.getArguments().getBoolean(Constants.SINGLESHOP) && current instanceof ShopInfoView)) {
            finish();
            return;
        }
        doBackScreen();
    }

    public int getCurrentTabID() {
        return mCurrentTabID;
    }

    public BackStack getBackStack() {
        return mBackStack;
    }

    public void selectBottomTab(int buttonViewId) {
        // An unmatched view id leaves the tab id as it is, but it is still passed on to the tab
        // bar.
        if (buttonViewId == R.id.buttonHome) {
            mCurrentTabID = TabFragment.Home;
        } else if (buttonViewId == R.id.buttonAccount) {
            mCurrentTabID = TabFragment.Account;
        } else if (buttonViewId == R.id.buttonShop) {
            mCurrentTabID = TabFragment.Shop;
        } else if (buttonViewId == R.id.buttonInfo) {
            mCurrentTabID = TabFragment.Info;
        }
        // The tab bar is only told to select once its view exists.
        if (mTabFragment.getView() != null) {
            mTabFragment.select(buttonViewId);
        }
    }

    public MMApplication getMMApplication() {
        return (MMApplication) getApplication();
    }

    public View getMainTitleFrameLayout() {
        return mTitleFrame;
    }

    public View getMainWebNavi() {
        return mWebNavi;
    }

    public ImageView getWebBack() {
        return mWebBack;
    }

    public ImageView getWebNext() {
        return mWebNext;
    }

    public void showProgressBar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setHeaderColor(int color) {
        mTitleFrame.setBackgroundColor(color);
    }

    /**
     * Asks the server for news of the settings (A35) and hands them to the shown home screen.
     */
    public void checkSetting() {
        // Only the popup coupon, read state and talk count are stored; a home screen that is not
        // shown picks them up from the setting later.
        Setting.checkSetting(this, new Setting.SettingCheckListener() {
            @Override
            public void onSettingChecked(int updateFlag, int popupCouponId, int informationRead, int talkUnreadCount) {
                Setting setting = getMMApplication().setting;
                setting.popupCouponId = popupCouponId;
                setting.informationRead = informationRead;
                setting.talkUnreadCount = talkUnreadCount;
                Fragment fragment = getCurrentFragment();
                if (fragment instanceof HomeView) {
                    ((HomeView) fragment).onSettingLoaded();
                } else if (fragment instanceof WebHomeView) {
                    ((WebHomeView) fragment).onSettingLoaded();
                }
            }
        });
    }

    public void updateHomeImages() {
        showProgressBar(true);
        changeScreen(Screen.UpdateHomeImages);
    }

    public void setDrawerMenuVisible(int visibility) {
        mMenuButton.setVisibility(visibility);
        // Hiding the button also closes the menu, which could otherwise stay open with no way to
        // toggle it.
        if (visibility != View.VISIBLE) {
            mSideMenu.setVisibility(View.GONE);
        }
    }

    public void setDrawerMenuEnabled(boolean enabled) {
        mDrawerEnabled = enabled;
    }

    public void setupSideMenuContents() {
        // Cleared first, so repeated calls rebuild the list without adding its entries twice.
        mSideMenuList.removeAllViews();
        Iterator<DesignSetting.MenuDescription> iterator = getMMApplication().designSetting.getSideMenuIterator();
        while (iterator.hasNext()) {
            final DesignSetting.MenuDescription menu = iterator.next();
            View item = getLayoutInflater().inflate(R.layout.side_menu_item, mSideMenuList, false);
            ((TextView) item.findViewById(R.id.side_menu_title)).setText(menu.getTitle());
            // The icon is loaded only for a non-empty image address; otherwise the layout's
            // default image stays.
            if (menu.getImage() != null && menu.getImage().length() > 0) {
                Picasso.with(this).load(menu.getImage()).into((ImageView) item.findViewById(R.id.side_menu_icon));
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMenu(menu);
                }
            });
            mSideMenuList.addView(item);
        }
    }

    public static boolean isBeaconSupport() {
        return sBeaconSupport;
    }

    /**
     * Starts BgScanService on each beacon of the server's terminal list (A18).
     */
    private void startBeaconMonitoring() {
        if (!isBeaconSupport()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", getMMApplication().uuid);
        NetworkAPI api = NetworkAPI.sharedInstance(this);
        // Without a network the list is not requested, and monitoring starts only on a later call.
        if (!api._networkStatus) return;
        api.get("A18", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                try {
                    // Each terminal starts the service once with its own region, to report an
                    // enter event; a JSONException stops the loop, but the regions already started
                    // keep running.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject terminal = json.getJSONObject(i);
                        BeaconRegion region = new BeaconRegion(UUID.fromString(terminal.getString("UUID")),
                                terminal.getInt("Major"), terminal.getInt("Minor"), terminal.getString("Name"));
                        Intent intent = new Intent(MainActivity.this, BgScanService.class);
                        intent.putExtra(BgScanService.KEY_CMD, BgScanService.CMD_START_MONITOR);
                        intent.putExtra(BgScanService.KEY_INVOKE_ON, BgScanService.EVENT_ON_ENTER);
                        BgScanService.putIntentExtra(intent, region);
                        startService(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        getMMApplication().mLocationGranted = true;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            // Enabled providers only, each reporting at most once a minute and only after a move
            // of 10 metres.
            manager.requestLocationUpdates(provider, 60000, 10, mLocationListener);
        }
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public boolean isInitialLatLong() {
        // True only while both values are still the start values, meaning no fix has arrived yet.
        return Constants.LAT_INIT.equals(mLatitude) && Constants.LONG_INIT.equals(mLongitude);
    }

    public void startQRCodeScanActivity() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After the user grants the camera permission, onRequestPermissionsResult calls this
            // method again, which then opens the scanner.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        startActivityForResult(new Intent(this, QRCodeScanActivity.class), REQUEST_QR_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or any other request is ignored.
        if (requestCode != REQUEST_QR_CODE || resultCode != RESULT_OK) {
            return;
        }
        String code = data.getStringExtra("code");
        Fragment fragment = getCurrentFragment();
        // The code is sent as source "qr" only when a point or stamp card is shown; other screens
        // drop it.
        if (fragment instanceof PointView) {
            ((PointView) fragment).sendCode("code", code, "qr");
        } else if (fragment instanceof StampView) {
            ((StampView) fragment).sendCode("code", code, "qr");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; on a denial nothing is retried.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Fragment fragment = getCurrentFragment();
        if (requestCode == REQUEST_LOCATION) {
            startLocationUpdates();
        } else if (requestCode == REQUEST_CAMERA) {
            startQRCodeScanActivity();
        } else if (requestCode == REQUEST_SAVE_IMAGE && fragment instanceof TalkView) {
            ((TalkView) fragment).saveImage();
        }
    }
}
