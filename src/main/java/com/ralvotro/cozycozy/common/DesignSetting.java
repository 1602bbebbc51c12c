/*
 * Holds the home screen's design, read from one JSON object. setup copies colours, the button
 * shape, the side-menu flag and image URLs into fields, builds main and side menu lists, and
 * pre-renders a 256×256 background bitmap for main menu buttons. After setup, loadImagesFromServer
 * starts an AsyncTask that downloads the top, start and news images and every main-menu image, and
 * saves each as a PNG in app-private storage. When the task finishes, the registered listener is
 * called on the UI thread. setup must run first, because the task and the menu accessors read the
 * lists it builds.
 */
package com.ralvotro.cozycozy.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesignSetting {
    private static final String TAG = DesignSetting.class.getSimpleName();

    /**
     * Fixed local file names the download task writes into. Readers open the same names to show
     * the saved images.
     */
    public static final String TopImageFileName = "bg.png";
    public static final String StartImageFileName = "start.png";
    public static final String NewsIconFileName = "news_icon.png";

    private String mMainMenuTextColor;          // メインメニューの文字色
    private String mMainMenuTextShadowColor;    // メインメニューの文字影色
    /**
     * Only values 0, 1 and 2 draw a shape. Any other value leaves the background bitmap fully
     * transparent.
     */
    private int mMainMenuButtonRadius;          // メインメニューの背景の形(0:四角 1:角丸 2:丸)
    private String mMainMenuButtonBackColor;    // メインメニューの背景色
    private int mSideMenuFlag;                  // サイドメニューの有無
    private String mTopBackImage;               // 背景画像
    private String mStartImage;                 // 初期画面
    private String mNewsIcon;                   // ニュースアイコン
    private ArrayList<MenuDescription> mTopMenuDescription; // MainMenuList
    private ArrayList<MenuDescription> mSideMenuDescription; // SideMenuList

    // メインメニューの背景
    private Bitmap mMainMenuBackBitmap;

    /**
     * A JSONException stops parsing at the failing key. Fields after that key keep their previous
     * values, and the error is only printed.
     */
    public void setup(JSONObject json) {
        try {
            mMainMenuTextColor = json.getString("MainMenuTextColor");
            mMainMenuTextShadowColor = json.getString("MainMenuTextShadowColor");
            mMainMenuButtonRadius = json.getInt("MainMenuButtonRadius");
            // The '#' is removed here so that an empty value means "no background" in
            // createMainMenuBack, and so that parsing sees bare hex.
            mMainMenuButtonBackColor = json.getString("MainMenuButtonBackColor").replace("#","");
            mSideMenuFlag = json.getInt("SideMenuFlag");
            mTopBackImage = json.getString("TopBackImage");
            mStartImage = json.getString("StartImage");
            mNewsIcon = json.getString("NewsIcon");

            mTopMenuDescription = getMainMenuDescription(json);
            mSideMenuDescription = getSideMenuDescription(json);
        } catch (JSONException e ) {
            e.printStackTrace();
        }
        // Runs after the try block, so it works with whatever fields were set before any parse
        // failure.
        createMainMenuBack();
    }

    /**
     * Draws the button background once at 256×256, filling the shape within 0 to 255 on each axis.
     * For example, shape 1 uses a corner radius of 256 × 0.125 = 32 px. Shape 2 is a circle
     * centred at (128,128) with radius 127.
     */
    private void createMainMenuBack() {
        // An empty colour means no background, so callers get null from getMainMenuBackBitmap.
        if( mMainMenuButtonBackColor.length() == 0 ) {  // 背景色なし
            mMainMenuBackBitmap = null;
            return;
        }
        final int ImageWidth = 256;
        final int ImageHeight = 256;
        mMainMenuBackBitmap = Bitmap.createBitmap(ImageWidth,ImageHeight,Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(getColorFromString(mMainMenuButtonBackColor)); // 色
        Canvas canvas = new Canvas(mMainMenuBackBitmap);

        RectF rect = new RectF(0,0,ImageWidth-1,ImageHeight-1);
        switch( mMainMenuButtonRadius ) {
            case 0: // 四角
                canvas.drawRect(rect, paint);
                break;
            case 1: // 角丸
                canvas.drawRoundRect(rect, ImageWidth*0.125f, ImageHeight*0.125f, paint);
                break;
            case 2: // 丸
                canvas.drawCircle(ImageWidth/2f, ImageHeight/2f, ImageWidth/2f-1, paint);
                break;
        }
    }

    public Bitmap getMainMenuBackBitmap() {
        return mMainMenuBackBitmap;
    }

    public String getTopImage() {
        return mTopBackImage;
    }
    public String getStartImage() {
        return mStartImage;
    }
    public String getNewsIcon() {
        return mNewsIcon;
    }

    public int getMainMenuTextColor() {
        return getColorFromString(mMainMenuTextColor); // 色
    }

    /**
     * Parses hex without '#' and forces full opacity. For example, "FF0000" gives 0x00FF0000 |
     * 0xFF000000 = 0xFFFF0000, opaque red. An empty string gives opaque black.
     */
    private int getColorFromString(String color) {
        int rtn;
        if( color.length() != 0 ) {
            rtn = Integer.parseInt(color.replace("#",""), 16);
            rtn = rtn | 0xFF000000;
        } else {
            rtn = 0xFF000000;
        }
        return rtn;
    }

    /**
     * Same parsing as getColorFromString, except that an empty value falls back to opaque white,
     * not black.
     */
    public int getMainMenuTextShadowColor() {
        int rtn;
        if( mMainMenuTextShadowColor.length() == 0 ) {
            rtn = 0xFFFFFFFF;
        } else {
            rtn = Integer.parseInt(mMainMenuTextShadowColor.replace("#",""), 16);
            rtn = rtn | 0xFF000000;
        }
        return rtn;
    }

    public interface ImagesLoadedListener {
        void onImageLoaded(boolean result);
    }

    private ImagesLoadedListener mImagesLoadedListener;
    /**
     * Keeps one listener at a time, so a second call replaces the first listener before either
     * task finishes.
     */
    public void loadImagesFromServer(Context context, ImagesLoadedListener listener) {
        mImagesLoadedListener = listener;
        new ImageLoadTask().setContext(context).execute(this);
    }

    /**
     * Static, so it holds no implicit reference to an outer instance. The DesignSetting arrives as
     * the execute() argument, and the Context through setContext.
     */
    private static class ImageLoadTask extends AsyncTask<DesignSetting,Void,Boolean> {
        private DesignSetting mDesignSetting;
        private Context mContext;
        public ImageLoadTask setContext(Context context) {
            mContext = context;
            return this;
        }
        @Override
        protected Boolean doInBackground(DesignSetting... param) {
            mDesignSetting = param[0];
            Bitmap bm;
            // The top, start and news images are fetched only when their URL is non-null and
            // non-empty.
            if( mDesignSetting.mTopBackImage != null && mDesignSetting.mTopBackImage.length() > 0 ) {
                bm = loadBitmap(mDesignSetting.mTopBackImage);
                if( bm != null ) {
                    saveBitmap(bm, TopImageFileName);
                }
            }
            if( mDesignSetting.mStartImage != null && mDesignSetting.mStartImage.length() > 0 ) {
                bm = loadBitmap(mDesignSetting.mStartImage);
                if( bm != null ) {
                    saveBitmap(bm, StartImageFileName);
                }
            }
            if( mDesignSetting.mNewsIcon != null && mDesignSetting.mNewsIcon.length() > 0 ) {
                bm = loadBitmap(mDesignSetting.mNewsIcon);
                if( bm != null ) {
                    saveBitmap(bm, NewsIconFileName);
                }
            }

            // メインメニュー等の画像データ
            int index = 0;
            Iterator<MenuDescription> iterator = mDesignSetting.getTopMenuIterator();
            while( iterator.hasNext() ) {
                MenuDescription menu = iterator.next();
                bm = loadBitmap(menu.mImage);
                if( bm != null ) {
                    saveBitmap(bm, mDesignSetting.getTopMenuImageFilename(index));
                }
                // index advances even when a download fails, so each file name matches the item's
                // list position. For example, the third menu always saves as menu2.png.
                index++;
            }
            return true;
        }

        /**
         * Opens an HttpURLConnection and decodes the response body. It returns null on
         * IOException, or when BitmapFactory cannot decode the data.
         */
        private Bitmap loadBitmap(String url) {
            Bitmap bitmap = null;
            InputStream in = null;

            try {
                URL imageUrl = new URL(url);

                HttpURLConnection con = (HttpURLConnection) imageUrl.openConnection();
                con.setDoInput(true);
                con.connect();
                in = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;
        }
        /**
         * openFileOutput with MODE_PRIVATE replaces any earlier file of that name in app-private
         * storage. PNG is lossless, so the quality value of 100 has no effect.
         */
        private void saveBitmap(Bitmap bm, String filename) {
            try {
                FileOutputStream fos;
                fos = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
                bm.compress(Bitmap.CompressFormat.PNG,100,fos);
                fos.flush();
                fos.close();
                Log.d(TAG,"Save:"+filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mDesignSetting.mImagesLoadedListener.onImageLoaded(result);
        }
    }



    /**
     * A missing MainMenuList gives an empty list. Inside each item, the type, image and title keys
     * are required, and a missing one throws. A missing URL becomes "". A missing List leaves
     * mWebInfoList null, so callers must check it.
     */
    private ArrayList<MenuDescription> getMainMenuDescription(JSONObject baseJson) throws JSONException {
        ArrayList<MenuDescription> list = new ArrayList<>();
        if( baseJson.has("MainMenuList") ) {
            JSONArray array = baseJson.getJSONArray("MainMenuList");
            int num = array.length();
            for( int i = 0; i< num; i++ ) {
                JSONObject json = array.getJSONObject(i);
                MenuDescription description = new MenuDescription();
                description.mType = json.getInt("MainMenuType");
                description.mImage = json.getString("MainMenuImage");
                description.mTitle = json.getString("MainMenuTitle");
                if( json.has("MainMenuUrl") ) {
                    description.mUrl = json.getString("MainMenuUrl");
                } else {
                    description.mUrl = "";
                }
                if( json.has("List") ) {
                    WebInfoList infoList = new WebInfoList();
                    JSONArray webArray = json.getJSONArray("List");
                    for( int j = 0; j < webArray.length(); j++ ) {
                        JSONObject webJson = webArray.getJSONObject(j);
                        WebInfo info = new WebInfo(webJson);
                        infoList.add(info);
                    }
                    description.mWebInfoList = infoList;
                } else {
                    description.mWebInfoList = null;
                }

                list.add(description);
            }

        }
        return list;
    }
    /**
     * Index-checked lookup that returns null when the index is out of range.
     */
    public MenuDescription getMainMenuDescription(int index) {
        if( index >= 0 && index < mTopMenuDescription.size() ) {
            return mTopMenuDescription.get(index);
        } else {
            return null;
        }
    }
    /**
     * Same rules as the main-menu parser, except that the side menu's icon key fills mImage.
     */
    private ArrayList<MenuDescription> getSideMenuDescription(JSONObject baseJson) throws JSONException {
        ArrayList<MenuDescription> list = new ArrayList<>();
        if( baseJson.has("SideMenuList") ) {
            JSONArray array = baseJson.getJSONArray("SideMenuList");
            int num = array.length();
            for( int i = 0; i< num; i++ ) {
                JSONObject json = array.getJSONObject(i);
                MenuDescription description = new MenuDescription();
                description.mType = json.getInt("SideMenuType");
                description.mTitle = json.getString("SideMenuTitle");
                description.mImage = json.getString("SideMenuIcon");
                if( json.has("SideMenuUrl") ) {
                    description.mUrl = json.getString("SideMenuUrl");
                } else {
                    description.mUrl = "";
                }
                if( json.has("List") ) {
                    WebInfoList infoList = new WebInfoList();
                    JSONArray webArray = json.getJSONArray("List");
                    for( int j = 0; j < webArray.length(); j++ ) {
                        JSONObject webJson = webArray.getJSONObject(j);
                        WebInfo info = new WebInfo(webJson);
                        infoList.add(info);
                    }
                    description.mWebInfoList = infoList;
                } else {
                    description.mWebInfoList = null;
                }
                list.add(description);
            }
        }
        return list;
    }

    public int getTopMenuSize() {
        return mTopMenuDescription.size();
    }
    public Iterator<MenuDescription> getTopMenuIterator() {
        return mTopMenuDescription.iterator();
    }

    /**
     * Only the value 1 turns the side menu on.
     */
    public boolean isSideMenu() { return mSideMenuFlag == 1;}
    public Iterator<MenuDescription> getSideMenuIterator() {
        return mSideMenuDescription.iterator();
    }

    /**
     * Not index-checked: an out-of-range index throws from ArrayList.get.
     */
    public String getTopMenuText(int index) {
        return mTopMenuDescription.get(index).mTitle;
    }
    /**
     * Builds the same name that the download task used for the item at this position, for example
     * index 0 gives menu0.png.
     */
    public String getTopMenuImageFilename(int index) {
        return "menu"+index+".png";
    }

    /**
     * Fields are private but can be assigned by the enclosing class's parsers. Outside code gets
     * read-only access through the getters.
     */
    public static class MenuDescription {
        private int mType;  // MainMenuType
        private String mTitle;  // MainMenuTitle
        private String mImage;  // MainMenuImage
        private String mUrl;    // MainMenuUrl
        private WebInfoList mWebInfoList;   // WebInfoList

        public int getType() {
            return mType;
        }
        public String getUrl() {
            return mUrl;
        }
        public String getTitle() {
            return mTitle;
        }
        public String getImage() { return mImage; }
        public WebInfoList getWebInfoList() {
            return mWebInfoList;
        }
    }
}
