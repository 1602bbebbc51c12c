/*
 * Shows a contact web page in a WebView for the current device. Each time the fragment resumes, it
 * sends a customer request with the device UUID. It then reads "Code" from the JSON reply, appends
 * it to the contact web URL, opens a progress dialog and loads that page. The nested WebView
 * client closes the dialog when the page finishes. A failed request or a missing code shows an
 * alert. The keyboard resize mode set in onCreateView is switched back to pan in onDestroyView.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactView extends BaseFragment {

    private final static String TAG = ContactView.class.getSimpleName();
    private WebView mWebView;
    private String mUrl;
    private ProgressDialog mProgressDialog;

    /**
     * Keeps link navigation inside this WebView: each clicked URL is loaded here, and returning
     * true stops the system from handing it to another app.
     */
    class MMWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            //override anchor tag url behavior
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url){
            if (ContactView.this.mProgressDialog.isShowing() && ContactView.this.mProgressDialog != null) {
                ContactView.this.mProgressDialog.dismiss ();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setTitle(6, "", "戻る");
        View view = inflater.inflate(R.layout.contact, container, false);
        mWebView = (WebView) view.findViewById(R.id.contactView);
        // The client is set before any page loads so the first page and its links use it.
        mWebView.setWebViewClient(new MMWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // With resize mode the window shrinks when the keyboard opens, so page fields stay
        // visible; onDestroyView sets pan mode again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The cast requires the hosting activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.selectBottomTab(R.id.buttonInfo);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so coming back to the fragment repeats the request and
        // reloads the page.
        getCustomer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is closed here so it cannot stay on screen after the view is gone.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void getCustomer() {
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");//os
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());//id
        Log.d(TAG,"udid="+new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        NetworkAPI networkAPI = NetworkAPI.sharedInstance(getActivity());

        // With no network the method returns quietly: no request, no alert, and the WebView stays
        // blank.
        if (!networkAPI._networkStatus) {
            return;
        }
        networkAPI.get("A01", params,
                createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {

                            public void onJsonObject(JSONObject point) {
                                try {
                                    Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
                                    String code = point.getString("Code");
                                    // For example, a reply of {"Code":"X1"} gives the contact URL
                                    // followed by "?c=X1".
                                    mUrl = NetworkAPI.getWebUrl("contact") + "?c=" + code;
                                    Log.d(TAG, "Loading...Url=" + mUrl);
                                    // The dialog is indeterminate and cancelable; onPageFinished
                                    // or onDestroyView closes it.
                                    mProgressDialog = ProgressDialog.show(ContactView.this.getActivity(), "", "Loading...", true, true, null);
                                    mWebView.loadUrl(mUrl);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A reply without "Code" shows the same alert as a failed
                                    // request, while any other exception is only logged.
                                    ContactView.this.showGetCustomerErrors();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new ApiResponseHandler.OnFailureListener() {
                            public void onFailure() {
                                ContactView.this.showGetCustomerErrors();
                            }
                        }
                )
        );
    }

    private void showGetCustomerErrors() {
        // The alert says an error occurred and member information could not be fetched, asks the
        // user to try again, and has a confirm button.
        showAlert("エラーが発生しました", "会員情報を取得できませんでした。申し訳ございませんが再度お試しください。", "確認");
    }

    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
