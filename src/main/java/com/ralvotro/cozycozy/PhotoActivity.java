/*
 * Shows one category's photos in a swipeable pager. onCreate reads the category, start index and
 * branch id from the launching intent, and getPhotoList then fetches the list over the network and
 * fills mPhotoInfos, the list that PhotoPageAdapter reads. When the list arrives, completeLoadData
 * refreshes the pager, jumps to the start page and sets the caption and prev/next buttons. Later
 * page changes update them only once scrolling goes idle. A long press on a photo opens a popup
 * whose button saves the image; on API 23 and above it may first ask for storage write permission,
 * and the save then resumes in onRequestPermissionsResult.
 */
package com.ralvotro.cozycozy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.MMApplication;
import com.ralvotro.cozycozy.common.PhotoInfo;
import com.ralvotro.cozycozy.common.Setting;
import com.ralvotro.cozycozy.fragments.common.MutableLinkMovementMethod;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ImageGetAndSaveTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoActivity extends Activity {
    private static final String TAG = PhotoActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private TextView mPrevButton;
    private TextView mNextButton;
    private TextView mDateView;
    private TextView mTitleView;
    private TextView mCommentView;
    private PhotoPageAdapter mAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced, and the pager picks up the new items only after notifyDataSetChanged.
     */
    private List<PhotoInfo> mPhotoInfos = new ArrayList<>();
    /**
     * Page index to show once the list has loaded, from the "photoStart" extra with a default of
     * 0; it is also passed straight to setText.
     */
    private int mStart;
    private String mBid;
    private String mCategoryID;
    /**
     * Keeps the URL picked in the popup while the permission dialog is open, so
     * onRequestPermissionsResult can save it after the user answers.
     */
    private String mSaveUrl;

    private View.OnClickListener mOnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setButtonVisible hides this button on the first page, so this is normally reached
            // with a current item of at least 1.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    };

    private View.OnClickListener mOnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    };

    private View.OnClickListener mOnCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only the idle scroll state updates the caption and buttons; the other two callbacks just
     * log. Button taps and swipes therefore update them the same way, after the page settles.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int pos, float argv1, int argv2) {
            Log.d(TAG, "onPageScrolled");
        }

        public void onPageSelected(int pos) {
            Log.d(TAG, "onPageSelected");
        }

        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged:" + state);
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                setText(mViewPager.getCurrentItem());
                setButtonVisible();
            }
        }
    };

    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The tag is the image URL that instantiateItem set on each photo's ImageView.
            String url = (String)v.getTag();
            Log.d(TAG, "Imaga get and save:" + url);
            LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.popup_imagesave, null);
            PopupWindow popup = new PopupWindow(PhotoActivity.this);
            popup.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popup.setContentView(layout);
            popup.setOutsideTouchable(true);
            popup.setBackgroundDrawable(null);
            popup.showAtLocation(v, Gravity.CENTER, 0, 0);
            // The holder goes on the popup's button as its tag, so the click handler can read the
            // URL and dismiss this same popup.
            PopupHolder holder = new PopupHolder();
            holder.url = url;
            holder.popup = popup;
            View button = layout.findViewById(R.id.textButton);
            button.setTag(holder);
            button.setOnClickListener(mGetAndSaveClickListener);
            // Returning false means the long press is not reported as consumed.
            return false;
        }
    };

    private View.OnClickListener mGetAndSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mSaveUrl is cleared first and set only from a holder. Because the tag is removed
            // after use, a second click on the same button finds no holder and saves nothing.
            mSaveUrl = null;
            PopupHolder holder = (PopupHolder)v.getTag();
            if (null != holder) {
                mSaveUrl = holder.url;
                holder.popup.dismiss();
                v.setTag(null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The code 10020 is checked again in onRequestPermissionsResult. Returning
                    // here leaves mSaveUrl set so the save can continue there.
                    ActivityCompat.requestPermissions(PhotoActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10020);
                    return;
                }
            }
            if (null != mSaveUrl) {
                Toast.makeText(PhotoActivity.this, "画像を保存しています...", Toast.LENGTH_LONG).show();
                imageGetAndSave(mSaveUrl);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        MMApplication application = (MMApplication)this.getApplication();
        Setting setting = application.setting;

        // The header background and the prev/next text colors come from the application-wide
        // Setting. The close icon is tinted black instead.
        int headerColor = setting.headerColor;
        int headerTextColor = setting.headerTextColor;

        View header = findViewById(R.id.header);
        header.setBackgroundColor(headerColor);

        Intent intent = getIntent();
        mCategoryID = intent.getStringExtra("photoCategory");
        mStart = intent.getIntExtra("photoStart", 0);
        mBid = intent.getStringExtra("branchId");

        // The adapter is built over the still-empty list, so the pager has no pages until
        // completeLoadData runs.
        mAdapter = new PhotoPageAdapter(this, mPhotoInfos, mOnLongClickListener);
        mViewPager = (ViewPager)findViewById(R.id.photoPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mPrevButton = (TextView)findViewById(R.id.prevView);
        mPrevButton.setOnClickListener(mOnPrevClickListener);
        mPrevButton.setTextColor(headerTextColor);

        mNextButton = (TextView)findViewById(R.id.nextView);
        mNextButton.setOnClickListener(mOnNextClickListener);
        mNextButton.setTextColor(headerTextColor);

        ImageView closeButton = (ImageView)findViewById(R.id.closeView);
        closeButton.setColorFilter(ContextCompat.getColor(this, R.color.black));
        closeButton.setOnClickListener(mOnCloseClickListener);

        mDateView = (TextView)findViewById(R.id.dateView);
        mTitleView = (TextView)findViewById(R.id.titleView);
        mCommentView = (TextView)findViewById(R.id.commentView);

        // This runs last, because the response callback uses the views and the adapter assigned
        // above.
        getPhotoList();
    }

    /**
     * Fills the caption from the photo at pos. Each call installs a new link handler on the
     * comment, and a tapped URL opens WebActivity with that URL and an empty title.
     */
    private void setText(int pos) {
        PhotoInfo photoInfo = mPhotoInfos.get(pos);
        mTitleView.setText(photoInfo.getTitle());
        mCommentView.setText(photoInfo.getComment());
        mDateView.setText(photoInfo.getDate());
        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView view, Uri uri) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("url", uri.toString());
                intent.putExtra("mTitle", "");
                startActivity(intent);
            }
        });
        mCommentView.setMovementMethod(method);
    }

    /**
     * Sends the device UUID, branch id and category id as query parameters with the "A24" request.
     */
    private void getPhotoList() {
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");

        DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getApplicationContext());
        params.put("id", uuidFactory.getDeviceUuid());
        params.put("bid", mBid);
        params.put("caid", mCategoryID);

        NetworkAPI api = NetworkAPI.sharedInstance(this);
        // With no network the method returns quietly: no request is sent, no error is shown, and
        // the pager stays empty.
        if (api._networkStatus == false) {
            return;
        }
        Log.d(TAG, params.toString());
        api.get("A24", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    Log.d(TAG, "A04 onApiRequestSuccess json=" + response.toString());
                    // The list is rebuilt on each response: one PhotoInfo per array element, read
                    // from the Title, Comment, Date and Image keys.
                    mPhotoInfos.clear();
                    for (int i = 0; i < response.length(); i++) {
                        final PhotoInfo photoInfo = new PhotoInfo();
                        photoInfo.setTitle(response.getJSONObject(i).getString("Title"));
                        photoInfo.setComment(response.getJSONObject(i).getString("Comment"));
                        photoInfo.setDate(response.getJSONObject(i).getString("Date"));
                        photoInfo.setImageUrl(response.getJSONObject(i).getString("Image"));
                        Log.d(TAG, "Title:" + photoInfo.getTitle());
                        mPhotoInfos.add(photoInfo);
                    }
                    completeLoadData();
                } catch (JSONException e) {
                    showGetPhotoListErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                showGetPhotoListErrors();
            }
        });
    }

    /**
     * Any exception while building or showing the dialog is printed and ignored.
     */
    private void showGetPhotoListErrors() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("エラーが発生しました")
                    .setMessage("写真リストを取得できませんでした。申し訳ございませんが再度お試しください。")
                    .setPositiveButton("確認", null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void completeLoadData() {
        Log.d(TAG, "completeLoadData");
        // The adapter is notified before setCurrentItem, so the pager knows the new page count
        // when it moves to mStart.
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mStart);
        setButtonVisible();
        setText(mStart);
    }

    /**
     * For example, with 3 photos end is 2. Position 0 hides prev and shows next, position 1 shows
     * both, and position 2 hides next. With a single photo both buttons are hidden. INVISIBLE
     * keeps each button's layout space.
     */
    private void setButtonVisible() {
        int position = mViewPager.getCurrentItem();
        int end = mPhotoInfos.size() - 1;
        if (position > 0) {
            mPrevButton.setVisibility(View.VISIBLE);
        } else {
            mPrevButton.setVisibility(View.INVISIBLE);
        }
        if (position != end) {
            mNextButton.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int grantResults[]) {
        if (requestCode == 10020) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "画像を保存しています...", Toast.LENGTH_LONG).show();
                imageGetAndSave(mSaveUrl);
            }
        }
    }

    private void imageGetAndSave(String url) {
        // The fetch and the save run inside ImageGetAndSaveTask, started with the URL as its
        // single argument.
        new ImageGetAndSaveTask(this).execute(url);
    }

    /**
     * Page views are the objects returned by instantiateItem, so isViewFromObject compares
     * identity. getCount reads the size of the shared list each time it is called.
     */
    private static class PhotoPageAdapter extends PagerAdapter {
        private Context mContext;
        private List<PhotoInfo> mPhotoInfos;
        private LayoutInflater mInflater;
        private View.OnLongClickListener mOnLongClickListener;

        public PhotoPageAdapter(Context context, List<PhotoInfo> photoInfo, View.OnLongClickListener onLongClickListener) {
            this.mContext = context;
            mPhotoInfos = photoInfo;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOnLongClickListener = onLongClickListener;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh and tagged with its URL for the long-press handler.
            // Picasso loads the image into it, with a spinner placeholder until then. The adapter
            // itself must add the page to the container and return it.
            final PhotoInfo photoInfo = mPhotoInfos.get(position);
            View view = mInflater.inflate(R.layout.photopage, container, false);
            ImageView imageView = (ImageView)view.findViewById(R.id.photoImage);
            String url = photoInfo.getImageUrl();
            imageView.setOnLongClickListener(mOnLongClickListener);
            imageView.setTag(url);
            Picasso.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.loading_spinner)
                    .into(imageView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return mPhotoInfos.size();
        }
    }

    /**
     * Passes the URL and its popup from the long-press handler to the popup button's click handler
     * through the view tag.
     */
    private static class PopupHolder {
        String url;
        PopupWindow popup;
    }
}
