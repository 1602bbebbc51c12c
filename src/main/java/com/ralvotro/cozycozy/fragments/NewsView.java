/*
 * Shows a list of news items for this device, fetched from the backend. onCreateView creates one
 * ArrayList, hands it to NewsAdapter along with colors from the app settings, then sends a
 * read-status POST and a news GET. The GET callback clears and refills that same list and notifies
 * the adapter, so the list has to stay the same instance. Each row shows a reformatted date, a
 * title, an optional Picasso image, optional text with tappable links and an optional embedded web
 * page with a button. Link taps and button clicks ask MainActivity to change screen, passing the
 * URL in a Bundle.
 */
package com.ralvotro.cozycozy.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.fragments.common.MutableLinkMovementMethod;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.MMButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief ニュース
 */
public class NewsView extends BaseFragment {
    private static final String TAG = "NewsView";
    /**
     * The adapter keeps a reference to the same ArrayList as mList, so the news callback changes
     * the rows only by clearing and adding to this list in place.
     */
    private NewsAdapter mAdapter;
    private ArrayList<NewsNode> mList;

    /**
     * Caches one row's child views so a recycled row skips findViewById; getView stores it as the
     * row view's tag.
     */
    private static class ViewHolder {
        TextView dateView;
        TextView titleView;
        ImageView imageView;
        TextView newsView;
        WebView newsWeb;
        RelativeLayout newsWebLayout;
        MMButton newsButton;
        ImageView buttonBack;
    }

    /**
     * One news entry built from one element of the news response array.
     */
    private static class NewsNode {
        private String mDate;
        private String mTitle;
        /**
         * True only when "Flag" exists and equals the string "1"; any other value, or no Flag,
         * means no image.
         */
        private boolean mImage;
        private String mImageUrl;
        private int mImageWidth;
        private int mImageHeight;
        private String mNews;
        private String mPushInfoUrl;

        public String getDate() {
            return this.mDate;
        }

        public String getTitle() {
            return this.mTitle;
        }

        public boolean isImage() {
            return this.mImage;
        }

        public String getImageUrl() {
            return this.mImageUrl;
        }

        public String getNews() {
            return this.mNews;
        }

        public String getPushInfoUrl() { return this.mPushInfoUrl; }

        /**
         * Date and Title are required, and so are Image, ImageWidth and ImageHeight when Flag is
         * "1"; a missing one throws JSONException, which stops the loop in newsLoad. A missing
         * News becomes an empty string and a missing PushInfoUrl becomes null, which is how
         * getView decides to hide the text and the web area.
         */
        public NewsNode(JSONObject info) throws JSONException {
            this.mDate = info.getString("Date");
            this.mTitle = info.getString("Title");
            if(info.has("Flag")){
                this.mImage = info.getString("Flag").equals("1");
            }else{
                this.mImage = false;
            }

            if(this.mImage) {
                this.mImageUrl = info.getString("Image");
                this.mImageWidth = info.getInt("ImageWidth");
                this.mImageHeight = info.getInt("ImageHeight");
            }
            else {
                this.mImageUrl = "";
                this.mImageWidth = 0;
                this.mImageHeight = 0;
            }
            if(info.has("News")){
                this.mNews = info.getString("News");
            }else{
                this.mNews = "";
            }
            if(info.has("PushInfoUrl")){
                this.mPushInfoUrl = info.getString("PushInfoUrl");
            }else{
                this.mPushInfoUrl = null;
            }
        }
    }

    /**
     * Binds NewsNode entries to rows inflated from the newsitem layout.
     */
    private static class NewsAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private ArrayList<NewsNode> mList;
        /**
         * The three colors are applied only when a row is first inflated, so the setters must be
         * called before the list draws rows, as onCreateView does before setAdapter.
         */
        private int mButtonColor;
        private int mButtonTextColor;
        private int mTextColor;
        /**
         * One 96x32 bitmap shared by every row as the image behind its button.
         */
        private Bitmap mButtonBack;

        public NewsAdapter(Context context, ArrayList<NewsNode> list) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);

            this.mList = list;

            // Fills the bitmap white and then strokes an outline in APP_Tint; the rectangle runs
            // to 95,31, the last pixel column and row of the 96x32 bitmap.
            this.mButtonBack = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mButtonBack);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 95, 31, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(this.mContext.getResources().getColor(R.color.APP_Tint));
            canvas.drawRect(0, 0, 95, 31, paint);
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return this.mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Listeners and colors are set up only when a row is inflated; a recycled row reuses its
         * holder and is only rebound. Each field below is set in both the shown and the hidden
         * case, so a recycled row never keeps the previous item's image, text or web page.
         */
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;

            View convertView;
            if(view == null){
                holder = new ViewHolder();
                // Viewのインフレート
                convertView = this.mInflater.inflate(R.layout.newsitem, parent, false);
                holder.dateView = (TextView)convertView.findViewById(R.id.newsDate);
                holder.dateView.setTextColor(this.mTextColor);
                holder.titleView = (TextView)convertView.findViewById(R.id.newsTitle);
                holder.imageView = (ImageView)convertView.findViewById(R.id.newsImage);
                holder.newsView = (TextView)convertView.findViewById(R.id.newsDetail);
                holder.newsWebLayout = (RelativeLayout)convertView.findViewById(R.id.newsWebLayout);
                holder.newsWeb = (WebView)convertView.findViewById(R.id.newsWeb);
                holder.newsButton = (MMButton)convertView.findViewById(R.id.newsButton);
                holder.newsButton.setTextColor(mContext.getResources().getColor(R.color.APP_Tint));
                holder.buttonBack = (ImageView)convertView.findViewById(R.id.buttonBack);

                holder.buttonBack.setImageBitmap(mButtonBack);
                // Attached once per inflated row, so it reads the URL from the button's tag, which
                // binding resets for each item; the context must be a MainActivity for the cast to
                // work.
                holder.newsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = (String)view.getTag();
                        Bundle args = new Bundle();
                        args.putString("url", url);
                        ((MainActivity)NewsAdapter.this.mContext).changeScreen(Screen.Web, args);
                    }
                });
                // These colors replace the APP_Tint text color set a few lines above.
                holder.newsButton.setBackgroundColor(this.mButtonColor);
                holder.newsButton.setTextColor(this.mButtonTextColor);
                convertView.setTag(holder);
            }else{
                convertView = view;
                holder = (ViewHolder)convertView.getTag();
            }

            NewsNode node = this.mList.get(pos);
            String date = node.getDate();
            // Only an 8-character date is reformatted: "abcdefgh" becomes "abcd年ef月gh日"
            // (characters 0-4, 4-6 and 6-8). Any other length shows empty text.
            if(date.length() == 8){
                StringBuilder sb = new StringBuilder();
                sb.append(date.substring(0, 4));
                sb.append("年");
                sb.append(date.substring(4, 6));
                sb.append("月");
                sb.append(date.substring(6, 8));
                sb.append("日");
                holder.dateView.setText(sb.toString());
            } else {
                holder.dateView.setText("");
            }
            holder.titleView.setText(node.getTitle());
            if(node.isImage()) {
                Uri uri = Uri.parse(node.getImageUrl());
                // Picasso loads the image asynchronously and shows the spinner placeholder until
                // it arrives.
                Picasso.with(this.mContext).load(uri)
                        .placeholder(R.drawable.loading_spinner)
                        .into(holder.imageView);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            String news = node.getNews();
            if(news.length() > 0) {
                holder.newsView.setText(news);
                holder.newsView.setVisibility(View.VISIBLE);

                // A new MutableLinkMovementMethod is made for every bind; its listener sends a
                // tapped link to the HomeWeb screen with both "url" and "screenId" in the Bundle.
                MutableLinkMovementMethod method = new MutableLinkMovementMethod();
                method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
                    @Override
                    public void onUrlClick(TextView widget, Uri url) {
                        Bundle args = new Bundle();
                        args.putString("url", url.toString());
                        args.putInt("screenId",Screen.HomeWeb);
                        ((MainActivity)mContext).changeScreen(Screen.HomeWeb, args);
                    }
                });
                holder.newsView.setMovementMethod(method);
            } else {
                holder.newsView.setVisibility(View.GONE);
            }
            String url = node.getPushInfoUrl();
            if(url != null) {
                // The WebView loads the page, and the button's tag gets the same URL for the click
                // listener above.
                holder.newsWeb.loadUrl(url);
                holder.newsWebLayout.setVisibility(View.VISIBLE);
                holder.newsButton.setTag(url);
            } else {
                holder.newsWebLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        public void setButtonColor(int color){
            this.mButtonColor = color;
        }
        public void setTextColor(int color){
            this.mTextColor = color;
        }
        public void setButtonTextColor(int color) { this.mButtonTextColor = color; }
    }

    /**
     * The list and the adapter are created before either request is sent, because both callbacks
     * write into mList and notify mAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.setTitle(6, "", "戻る");
        View view = inflater.inflate(R.layout.news, container, false);
        ListView listView = (ListView)view.findViewById(R.id.newsList);
        this.mList = new ArrayList<NewsNode>();
        this.mAdapter = new NewsAdapter(this.getActivity(), this.mList);
        this.mAdapter.setButtonColor(getMMApplication().setting.buttonColor);
        this.mAdapter.setButtonTextColor(getMMApplication().setting.buttonTextColor);
        this.mAdapter.setTextColor(getMMApplication().setting.textColor);
        listView.setAdapter(this.mAdapter);

        // Both requests are asynchronous; the news load does not wait for the read update to
        // finish.
        updateNewsRead();
        newsLoad();

        ((MainActivity)this.getActivity()).selectBottomTab(R.id.buttonHome);

        return view;
    }

    /**
     * Drops the adapter and the list along with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mAdapter = null;
        this.mList = null;
    }

    //====================================================================================
    // service(BackEnd)セッター
    //------------------------------------------------------------------------------------
    private void newsLoad() {
        // ニュース取得APIの設定と発行
        RequestParams params = new RequestParams();
        // The device id comes from DeviceUuidFactory and is built anew for each request.
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());

        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());
        // With no network, no request is sent and no alert is shown, so the list stays empty.
        if(!api._networkStatus){
            return;
        }
        api.get("A29", params, createApiResponseHandler(
                new ApiResponseHandler.OnJsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray json) {
                        // Replaces the whole list: it clears, then adds one node per array
                        // element. A JSONException stops the loop, keeps the nodes parsed before
                        // it, refreshes the list and shows the error alert. Any other exception is
                        // only printed.
                        try {
                            Log.d(TAG, "A02 json=" + json.toString());
                            int listCount = json.length();
                            mList.clear();
                            for (int i = 0; i < listCount; i++) {
                                JSONObject news = json.getJSONObject(i);
                                NewsNode node = new NewsNode(news);
                                mList.add(node);
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            mAdapter.notifyDataSetChanged();
                            showGetNewsErrors();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }, new ApiResponseHandler.OnFailureListener() {
                    @Override
                    public void onFailure() {
                        // A failed request shows the same alert as bad JSON.
                        showGetNewsErrors();
                    }
                }));
    }

    //------------------------------------------------------------------------------------
    private void showGetNewsErrors() {
        // Shows an error alert whose message asks the user to try again, with a single confirm
        // button.
        showAlert("エラーが発生しました", "ニュースを取得できませんでした。" +
                "申し訳ございませんが再度お試しください。", "確認");
    };

    /**
     * Sends the same device parameters by POST to mark the news as read. The "Update" value in the
     * reply is only logged, and a failure is ignored.
     */
    private void updateNewsRead() {
        // ニュース既読更新APIの設定と発行
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        Log.d(TAG, "udid=" + new DeviceUuidFactory(this.getActivity().getApplicationContext()).getDeviceUuid());
        NetworkAPI api = NetworkAPI.sharedInstance(this.getActivity());
        if(!api._networkStatus){
            return;
        }
        api.post("U01", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
            try {
                Log.d(TAG, "onApiRequestSuccess(int statusCode, Header[] headers, JSONObject point)");
                String Update = json.getString("Update");
                Log.d(TAG,"Update:"+Update);

            } catch (JSONException ex) {
                ex.printStackTrace();

            }catch (Exception err) {
                err.printStackTrace();
            }
            }}, new ApiResponseHandler.OnFailureListener() {
        		@Override
        		public void onFailure() {
        		}
        	}));
    };

    @Override public boolean isPushBackStack() { return true; }
}
