/*
 * Builds the information tab. Each time the fragment resumes, it requests the info menu from the
 * server, turns each returned JSON item into an InfoDetail, and rebuilds a column of buttons from
 * those items. Each button carries its menu ID and URL as view tags. The shared click listener
 * reads the tags back and either opens a fixed screen for IDs 1 to 6 or opens the URL in a generic
 * web screen. onCreateView creates mInfoDetails and mLayoutButtons before onResume issues the
 * request, and the response callback only clears and refills them.
 */
package com.ralvotro.cozycozy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.Constants;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoView extends BaseFragment {

    private static final String TAG = "InfoView";

    /**
     * These are the view tag keys for the menu ID and URL stored on each button. View.setTag(int,
     * Object) rejects keys whose top byte is below 2. 1<<28 is 0x10000000, whose top byte is 0x10,
     * so both keys pass without being declared as resources.
     */
    private static final int TagMenuID = (1<<28);
    private static final int TagURL = (1<<28)+1;

    private LinearLayout mLayoutButtons;
    /**
     * Holds the menu items from the latest response after the beacon filter, and is cleared and
     * refilled on each response.
     */
    private ArrayList<InfoDetail> mInfoDetails;
    private boolean mBeaconUse = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.setTitle(Constants.HEADER_TITLE, "", null);

        View contentView = inflater.inflate(R.layout.info, container, false);

        mLayoutButtons = (LinearLayout)contentView.findViewById(R.id.layout_buttons);

        mInfoDetails = new ArrayList<InfoDetail>();

        ImageView imageBG = (ImageView)contentView.findViewById(R.id.imageBG);
        // mTopImageBitmap comes from BaseFragment. Without a bitmap the image is made INVISIBLE
        // rather than GONE, so it still keeps its layout space.
        if (mTopImageBitmap != null) {
            imageBG.setImageBitmap(mTopImageBitmap);
            imageBG.setVisibility(View.VISIBLE);
        }
        else {
            imageBG.setVisibility(View.INVISIBLE);
        }

        // Mainアクティビティ側のボタン選択処理
        MainActivity owner = ((MainActivity)getActivity());
        owner.selectBottomTab(R.id.buttonInfo);

        return contentView;
    }

    @Override
    public void onResume()
    {
        // This runs on every resume, so returning from a sub-screen fetches the menu again. The
        // callback clears old items and views first, so buttons are never duplicated.
        super.onResume();

        // インフォメーション、特商法情報、カスタマーサービスを取得する
        getInfoTabMenu();

    }

    private void getInfoTabMenu() {
        RequestParams requestParams = new RequestParams();
        // The query holds fixed service values, the shop code from settings, a version string and
        // a per-device UUID.
        requestParams.put("s", "12800");
        requestParams.put("os", "Android");
        requestParams.put("c", getMMApplication().setting.code);
        requestParams.put("ver", "1.9");

        final DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getActivity().getApplicationContext());
        String uuid = uuidFactory.getDeviceUuid();
        requestParams.put("id", uuid);

        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());
        // With no network the request is skipped silently, leaving whatever buttons were built
        // earlier, which is none on a fresh view.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A37", requestParams,
                createApiResponseHandler(
                        new ApiResponseHandler.OnJsonArrayListener() {
                            @Override
                            public void onJsonArray(JSONArray jsonArray) {
                                mInfoDetails.clear();
                                mBeaconUse = false;

                                // The try wraps the whole loop, so a malformed item stops parsing
                                // there. For example, if the third of five items lacks
                                // InfoMenuTitle, the first two are kept and still become buttons
                                // below.
                                try {
                                    for (int i = 0; i < jsonArray.length(); ++i) {
                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        InfoDetail infoDetail = new InfoDetail(jo);

                                        // Beacon 対応がfalseの場合には、「レジ接続設定」をスキップする
                                        if(infoDetail.mMenuID == 1) {
                                            MainActivity activity = ((MainActivity)getActivity());
                                            if(activity.isBeaconSupport()==false) continue;

                                            mBeaconUse = true;
                                        }

                                        mInfoDetails.add(infoDetail);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                final Setting setting = getMMApplication().setting;
                                final int backgroundColor = setting.buttonColor;
                                final int textColor = setting.buttonTextColor;
                                final int width = getResources().getDimensionPixelOffset(R.dimen.info_button_width);
                                final int height = getResources().getDimensionPixelOffset(R.dimen.info_button_height);
                                final int margin_b = getResources().getDimensionPixelOffset(R.dimen.info_button_mb);
                                int margin_t = getResources().getDimensionPixelOffset(R.dimen.info_button_mt);

                                // Buttons from any earlier response are removed before the new
                                // ones are added.
                                mLayoutButtons.removeAllViews();

                                for (InfoDetail infoDetail : mInfoDetails) {
                                    MMButton button = new MMButton(getActivity(), null, R.style.AppTheme);
                                    LinearLayout.LayoutParams layoutParams =
                                            new LinearLayout.LayoutParams(width, height);
                                    layoutParams.setMargins(0, margin_t, 0, margin_b);
                                    button.setLayoutParams(layoutParams);
                                    button.setBackgroundColor(backgroundColor);
                                    button.setTextColor(textColor);
                                    button.setText(infoDetail.mTitle);
                                    button.setTextSize(16);
                                    button.setTag(TagMenuID, infoDetail.mMenuID);
                                    button.setTag(TagURL, infoDetail.mUrl);
                                    button.setOnClickListener(mOnButtonClickListener);

                                    mLayoutButtons.addView(button);

                                    // Only the first button gets info_button_mt as its top margin,
                                    // and later buttons use info_button_mb instead. With mt=40 and
                                    // mb=10 pixels, the first button has 40 above it and each
                                    // later gap is 20, which is 10 below the previous button plus
                                    // 10 above the next.
                                    margin_t = margin_b;
                                }
                            }
                        },
                        new ApiResponseHandler.OnFailureListener() {
                            @Override
                            public void onFailure() {
                                // Failures are only logged, and the existing buttons stay as they
                                // are.
                                Log.d("Debug", "failuer" );
                            }
                        }
                )
        );
    }

    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads back the tags set when the button was built. The cast to int unboxes the
            // stored Integer, and the switch picks the screen from it.
            final int menuId = (int) view.getTag(TagMenuID);
            final String url = (String)view.getTag(TagURL);

            switch (menuId) {
                case 1: // レジ接続設定
                {
                    changeScreen(Screen.InfoBeaconList);

                }
                break;
                case 2: // 特定商取引法に基づく表記
                {
                    changeScreen(Screen.InfoContact);

                }
                break;


                case 3: // 会社概要
                {
                    changeScreen(Screen.InfoTransferTop);

                }
                break;
                case 4: // カスタマーサービス
                {
                    changeScreen(Screen.InfoRegulation);

                }
                break;
                case 5: // Siderコマンド
                {
                    changeScreen(Screen.InfoPrivacyPolicy);

                }
                break;

                case 6: // 利用規約
                {
                    Bundle webViewArgs = new Bundle();
                    webViewArgs.putInt("screenId", Screen.InfoAboutApp);
                    // The server URL is used as a prefix, and the same version string sent as the
                    // ver parameter is appended to it.
                    String myURL = url + "1.9";
                    webViewArgs.putString("url", myURL);
                    webViewArgs.putString("mTitle", "");
                    changeScreen(Screen.InfoAboutApp, webViewArgs);

                }
                break;
                // Any other menu ID opens its WebUrl unchanged in the generic web screen. An item
                // without WebUrl passes an empty string.
                default:
                {
                    Bundle webViewArgs = new Bundle();
                    webViewArgs.putInt("screenId", Screen.InfoFree);
                    webViewArgs.putString("url", url);
                    webViewArgs.putString("mTitle", "");
                    changeScreen(Screen.InfoFree, webViewArgs);
                }
                break;
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // バックスタックに詰みたい場合には true
    public boolean isPushBackStack()
    {
        return true;
    }

    /**
     * Holds one menu entry parsed from the response. InfoMenuID and InfoMenuTitle are required,
     * and the getters throw JSONException if either is absent. WebUrl is optional and becomes an
     * empty string when missing.
     */
    private static class InfoDetail {
        private int    mMenuID;
        private String mTitle;
        private String mUrl;
        
        public InfoDetail(JSONObject jo) throws JSONException {
            mMenuID = jo.getInt("InfoMenuID");
            mTitle = jo.getString("InfoMenuTitle");
            if (jo.has("WebUrl")) {
                mUrl = jo.getString("WebUrl");
            }
            else {
                mUrl = "";
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

}
