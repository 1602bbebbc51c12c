/*
 * Shows a branch's scratch card and keeps it in step with the server. Each resume sends an A25
 * request and loads the reply into mScratchInfo, then setupScratch takes one of two paths: when
 * scratching is allowed it prepares the paint view and downloads the background, and otherwise it
 * shows the no-scratch text and may start a Timer countdown that sends A25 again once the next
 * allowed time passes. A finished scratch sends U07, which either shows the use button and sets an
 * alarm notification or resets the card. The use button asks for confirmation, then sends U08 and
 * draws the returned image onto the card. mMainActivity is non-null only between onAttach and
 * onDetach, and most steps return early when it is null.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotro.cozycozy.MainActivity;
import com.ralvotro.cozycozy.R;
import com.ralvotro.cozycozy.common.DeviceUuidFactory;
import com.ralvotro.cozycozy.common.ScratchInfo;
import com.ralvotro.cozycozy.common.ScratchNotificationReceiver;
import com.ralvotro.cozycozy.common.Screen;
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ImageDownloadTask;
import com.ralvotro.cozycozy.view.common.ImageMultiDownloadTask;
import com.ralvotro.cozycozy.view.common.ScratchPaintView;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スクラッチのフラグメント
 */
public class ScratchView extends BaseFragment {
    /**
     * Log tag for most of this class's messages.
     */
    private static final String TAG = "ScratchView";
    
    /**
     * スクラッチ獲得状態
     */
    private ScratchInfo mScratchInfo = new ScratchInfo();
    
    /**
     * Starts invisible and is shown only when mScratchInfo.isHistory() is true.
     */
    private ImageView mScratchHistory;
    /**
     * Countdown text, written from showScratchTimer on the UI thread.
     */
    private TextView mScratchTimer;
    private TextView mScratchUseButton;
    private TextView mNoScratchText;
    private TextView mNoScratchText2;
    /**
     * Set in onAttach only when the host is a MainActivity, and cleared in onDetach. Async
     * callbacks and timer ticks check it to skip work after detach.
     */
    private MainActivity mMainActivity;
    /**
     * Released and nulled in onDestroyView, so the download listeners check it for null before
     * touching it.
     */
    private ScratchPaintView mScratchPaintView;
    private ImageView mBackImage;
    /**
     * Copied from the arguments in onCreateView and used only as the branchId extra of the alarm
     * intent.
     */
    private String mBranchId;
    /**
     * Epoch milliseconds of the next allowed scratch. Zero means there is none or that it has
     * already passed.
     */
    private long mNextScratchTime;
    /**
     * At most one countdown Timer: it is cancelled before it is replaced, when its deadline
     * passes, and in onDestroyView.
     */
    private Timer mTimer;
    /**
     * Notification text from the U07 reply, set only when that reply reports an update.
     */
    private String mPushText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.setTitle(6, "", null);
        
        // Every widget below starts hidden, and setupScratch decides what to reveal once the
        // server state arrives.
        View view = inflater.inflate(R.layout.scratch, container, false);
        
        mNoScratchText = (TextView) view.findViewById(R.id.textNoScratch);
        mNoScratchText.setVisibility(View.GONE);
        mNoScratchText2 = (TextView) view.findViewById(R.id.textNoScratch2);
        mNoScratchText2.setVisibility(View.GONE);
        
        mScratchTimer = (TextView) view.findViewById(R.id.textScratchTimer);
        mScratchTimer.setVisibility(View.GONE);
        
        mScratchHistory = (ImageView) view.findViewById(R.id.scratchHistory);
        mScratchHistory.setOnClickListener(mOnHistoryClickListener);
        mScratchHistory.setVisibility(View.INVISIBLE);
        
        mScratchPaintView = (ScratchPaintView) view.findViewById(R.id.imageScratch);
        // The scratch surface stays invisible until the background download completes, so an empty
        // background URL leaves it hidden.
        mScratchPaintView.setVisibility(View.INVISIBLE);
        mBackImage = (ImageView) view.findViewById(R.id.imageBG);
        
        mScratchUseButton = (TextView) view.findViewById(R.id.buttonScratchUse);
        mScratchUseButton.setOnClickListener(mOnScratchUseListener);
        // The touch listener only recolours the text and returns false, so the click listener
        // still fires.
        mScratchUseButton.setOnTouchListener(mOnScratchTouchListener);
        mScratchUseButton.setVisibility(View.GONE);
        
        mTimer = null;
        
        Bundle args = getArguments();
        // The fragment needs an arguments bundle. A missing branchId comes back as null, and
        // getScratch and the history screen read the same key again.
        mBranchId = args.getString("branchId");
        Log.d("DEBUG_", "ScratchView:onCreateView:BranchID:"+mBranchId);
        
        // ボトムメニューのボタン
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.selectBottomTab(R.id.buttonHome);
        
        return view;
    }

    /*
     * Fragmentがアタッチされた時
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a MainActivity leaves mMainActivity null, which turns getScratch,
        // setupScratch and the alarm setup into no-ops.
        if (activity instanceof MainActivity) {
            mMainActivity = (MainActivity) activity;
        }
    }

    /*
     * Fragmentがデタッチされた時
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Pending network replies and timer ticks that test mMainActivity stop doing work after
        // this point.
        mMainActivity = null;
    }

    /*
     * FragmentのViewが破棄された時
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mScratchPaintView.release();
        mScratchPaintView = null;
        // Cancelling the countdown keeps the background thread from posting updates to views that
        // no longer exist.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    /*
     * 履歴画面
     */
    private View.OnClickListener mOnHistoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            args.putInt("screenId", Screen.ScratchHistoryList);
            // The branch id is read from the arguments again, not from mBranchId, and passed to
            // the history screen under the key bid.
            String bid = getArguments().getString("branchId");
            args.putString("bid", bid);
            args.putString("mTitle", "");
            if (mMainActivity != null) {
                mMainActivity.changeScreen(args);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The state is fetched again on every resume, for example after coming back from the
        // history screen.
        getScratch();
    }
    /*
     * スクラッチの状態を取得する
     */
    private void getScratch() {
        Log.d(TAG, "getScratch");
        if (mMainActivity == null) {
            return;
        }
        Bundle args = getArguments();

        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(mMainActivity.getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));
        
        NetworkAPI api = NetworkAPI.sharedInstance(mMainActivity);
        // With no network the method returns silently, so the widgets stay hidden and no error
        // dialog appears.
        if (!api._networkStatus) {
            // ネットワーク接続無し
            return;
        }
        // A reply that ScratchInfo.init cannot parse shows the error dialog. Any other exception
        // is only printed.
        api.get("A25", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "A25 onApiRequestSuccess json="+json.toString());
                    mScratchInfo.init(json);
                    setupScratch();
                } catch (JSONException e) {
                    showScratchErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // MEMO レスポンスが無いのでエラー表示
                showScratchErrors();
            }
        }));
    }
    
    /*
     * スクラッチを準備
     */
    private void setupScratch() {
        Log.d(TAG, "setupScratch");
        if (mMainActivity == null) {
            return;
        }
        
        // Only condition 1 prepares a scratchable card. Every other value shows the no-scratch
        // text, and only 2 also starts a countdown.
        if (mScratchInfo.getScratchCondition() == 1) {
            // スクラッチ可能
            mNoScratchText.setVisibility(View.GONE);
            mNoScratchText2.setVisibility(View.GONE);
            mScratchTimer.setVisibility(View.GONE);
            // Clears any earlier deadline so a stale countdown value cannot carry over.
            mNextScratchTime = 0;
            
            // The paint view can already be released if the reply arrives after onDestroyView.
            if (mScratchPaintView != null) {
                mScratchUseButton.setText(mScratchInfo.getButtonName());
                mScratchPaintView.setScratchText(mMainActivity, mScratchInfo.getText());
                mScratchPaintView.setOnScratchListener(mOnScratchListener);
            }
            String backImage = mScratchInfo.getBackImage();
            // With no background image there is no download, and because the download listener is
            // what reveals the paint view, the card stays invisible.
            if (backImage != null && backImage.length() > 0) {
                ImageMultiDownloadTask task = new ImageMultiDownloadTask(mMainActivity, mOnDownloadCompleteListener);
                task.execute(new String[] { backImage });
            }
        } else {
            // スクラッチ不可
            mNoScratchText.setVisibility(View.VISIBLE);
            mNoScratchText2.setVisibility(View.GONE);
            mScratchTimer.setVisibility(View.GONE);

            if (mScratchInfo.getScratchCondition() == 2) {
                // 次回スクラッチ時間あり
                String nextTime = mScratchInfo.getNextScratchDayTime();
                // Strict parsing rejects out-of-range fields. On any parse failure
                // mNextScratchTime keeps its previous value.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setLenient(false);
                try {
                    mNextScratchTime = format.parse(nextTime).getTime();
                } catch (Exception e) {
                    // nop
                }
                
                long delayTime = 1000; // カウントダウンの間隔
                // A future deadline shows the countdown at once and ticks every second. A past
                // deadline becomes 0 and ticks after 5 seconds, and that tick sends A25 again.
                if (mNextScratchTime >= System.currentTimeMillis()) {
                    // 時間以内
                    showScratchTimer();

                    Log.d(TAG, "Check mNextScratchTime >= System.currentTimeMillis()");
                }
                else
                {
                    mNextScratchTime = 0;
                    delayTime = 5000; // ５秒毎に再チェック
                    Log.d(TAG, " mNextScratchTime = 0");
                }

                // Replaces any running countdown so that repeated A25 replies never leave two
                // timers posting at once.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                // カウントダウンタイマー
                mTimer = new Timer();
                MyTimerTask myTimerTask = new MyTimerTask(this);
                // The first tick runs one interval after scheduling, which is why the
                // future-deadline case calls showScratchTimer directly.
                mTimer.scheduleAtFixedRate(myTimerTask, delayTime, delayTime);
            }
        }
        
        // 履歴画面のボタン
        if (mScratchInfo.isHistory()) {
            mScratchHistory.setVisibility(View.VISIBLE);
        } else {
            mScratchHistory.setVisibility(View.GONE);
        }
    }
    
    /**
     * スクラッチを引ける時間までのカウントダウンを表示します。
     * 
     * 表示されている時間の変更を行う場合、このメソッドから変更してください。
     */
    private void showScratchTimer() {
        // Runs on the Timer's background thread when called from MyTimerTask, so every view change
        // is posted through runOnUiThread.
        long systemTime = System.currentTimeMillis();
        final StringBuilder cdsb = new StringBuilder();

        if (mNextScratchTime > systemTime) {
            // Each unit above seconds appears only when it is non-zero, and seconds are truncated.
            // 93,784,000 ms gives "1日 2時間 3分 4秒", and 65,500 ms gives "1分 5秒".
            long sa = mNextScratchTime - systemTime;
            if (sa >= 86400000) {
                // 1日以上
                cdsb.append(sa / 86400000);
                cdsb.append("日");
                cdsb.append(" ");
                sa %= 86400000;
            }

            if (sa >= 3600000) {
                // 1時間以上
                cdsb.append(sa / 3600000);
                cdsb.append("時間");
                cdsb.append(" ");
                sa %= 3600000;
            }
            if (sa >= 60000) {
                // 1分以上
                cdsb.append(sa / 60000);
                cdsb.append("分");
                cdsb.append(" ");
                sa %= 60000;
            }
            cdsb.append(sa / 1000);
            cdsb.append("秒");

            if (mMainActivity != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScratchTimer.setText(cdsb.toString());
                        mScratchTimer.setVisibility(View.VISIBLE);
                        
                        mNoScratchText2.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            // 次回スクラッチ時間を過ぎた

            if (mTimer != null) {
                // Cancelling from inside the Timer's own task lets the current run finish but
                // stops later ticks.
                mTimer.cancel();
                mTimer = null;
            }
            mNextScratchTime = 0;
            
            if (mMainActivity != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "*********************************************");
                        // Re-fetching on the UI thread lets the server decide the new state once
                        // the deadline has passed.
                        getScratch();
                    }
                });
            }
        }
    }

    /*
     * カウントダウンのタイマータスク
     */
    public static class MyTimerTask extends TimerTask {

        // 対象のフラグメント
        private ScratchView mView;

        // コンストラクタ
        public MyTimerTask(ScratchView view) {
            mView = view;
        }

        @Override
        public void run() {
            // Called on the Timer thread at the interval chosen in setupScratch.
            mView.showScratchTimer();
        }
    };
    
    /*
     * スクラッチ画像のダウンロード完了リスナ
     */
    public ImageMultiDownloadTask.OnDownloadCompleteListener mOnDownloadCompleteListener = new ImageMultiDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(final ArrayList<Bitmap> bms) {
            Log.d(TAG, "OnDownloadCompleteListener");
            // Expects a non-empty list with the single background requested in setupScratch.
            Bitmap bm = bms.get(0);

            if (bm != null) {
                // 背景
                mBackImage.setImageBitmap(bm);
            }
            // The surface is revealed even when the bitmap is null, so the card can be scratched
            // over the default background.
            if (mScratchPaintView != null) {
                mScratchPaintView.setVisibility(View.VISIBLE);
            }
        }
    };
    
    /*
     * スクラッチのレイアウトへタッチされた時
     */
    private View.OnTouchListener mOnScratchTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Red while pressed and white again on release or an outside touch. The cancel
                // path of the dialog also restores white.
                mScratchUseButton.setTextColor(0xffff0000);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                mScratchUseButton.setTextColor(0xffffffff);
                break;
            default:
                break;
            }
            // Returning false leaves the event unconsumed so the click still reaches
            // mOnScratchUseListener.
            return false;
        }
    };
    
    /*
     * スクラッチのイベントリスナ
     */
    private ScratchPaintView.OnScratchListener mOnScratchListener = new ScratchPaintView.OnScratchListener() {
        // Called when the scratch is completed, which reports the result to the server.
        @Override
        public void onScratched() {
            // スクラッチされた
            updateScratch();
        }
        
        // Called when the card opens, which swaps the background for the after-image.
        @Override
        public void onOpen() {
            // 背景変更
            changeBackImage();
        }
    };
    
    /*
     * スクラッチ背景変更
     */
    private void changeBackImage() {
        // Uses getActivity rather than mMainActivity, so it depends on the fragment still being
        // attached when onOpen fires.
        Glide.with(getActivity())
            .load(mScratchInfo.getBackAfterImage())
            .into(mBackImage);
    }
    
    /**
     * スクラッチ結果をサーバーへ送信する。次回スクラッチ時刻とプッシュ文言が返された場合は通知を設定する。
     */
    private void updateScratch() {
        Log.d(TAG, "updateScratch");
        Bundle args = getArguments();
        
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        // Unlike getScratch, this does not check mMainActivity and calls getActivity directly.
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("bid", args.getString("branchId"));
        // The ScratchID and WinNo values come from the last A25 reply stored in mScratchInfo.
        params.put("ScratchID", mScratchInfo.getScratchID());
        params.put("WinNo", mScratchInfo.getWinNo());
        
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) {
            // ネットワーク接続無し
            return;
        }
        api.get("U07", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "U07 onApiRequestSuccess json="+json.toString());
                    // An Update value other than 1 resets the card so the user can scratch again.
                    // A missing Update key raises JSONException and shows the error dialog.
                    if (json.getInt("Update") == 1) {
                        // 更新成功

                        if (mScratchInfo.isButton()) {
                            // ボタンの表示
                            mScratchUseButton.setVisibility(View.VISIBLE);
                        }

                        String nextTime = json.getString("NextScratchTime");
                        // Unlike the absolute yyyyMMddHHmmss time in A25, this field is an 8-digit
                        // remaining duration that calcNextTime turns into an absolute time.
                        mNextScratchTime = calcNextTime(nextTime);
                        mPushText = json.getString("PushText");
                        long systemTime = System.currentTimeMillis();
                        // An alarm is set only for a future time with non-empty text. calcNextTime
                        // returns 0 for a malformed value, so no alarm follows. The delay is
                        // truncated to whole seconds, so 93,784,000 ms becomes 93,784.
                        if (mNextScratchTime > systemTime && mPushText.length() > 0) {
                            setScratchNotification(mPushText, (int) ((mNextScratchTime - systemTime) / 1000));
                        }
                    } else {
                        // 更新されなかったので再描画
                        redrawScratch();
                    }
                } catch (JSONException e) {
                    showScratchErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // MEMO レスポンスが無いのでエラー表示
                showScratchErrors();
            }
        }));
    }

    /**
     * 指定秒数後に通知が届くようアラームを設定する。
     * 
     * @param message 表示するメッセージ
     * @param range 次回スクラッチまでの秒数
     */
    private void setScratchNotification(String message, int range) {
        if (mMainActivity == null) {
            return;
        }
        // The message and branchId extras travel to ScratchNotificationReceiver when the alarm
        // fires.
        Intent intent = new Intent(mMainActivity, ScratchNotificationReceiver.class);
        intent.putExtra("message", message);
        intent.putExtra("branchId", mBranchId);
        // The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent, and
        // AlarmManager.set replaces an earlier alarm for an equal PendingIntent, so only the
        // latest alarm stays pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mMainActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());
        // The range argument is in seconds, and adding it to the current time gives the wall-clock
        // trigger.
        calendar.add(Calendar.SECOND, range);
        AlarmManager alarmManager = (AlarmManager) mMainActivity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm is due.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * 8桁の残り時間（日・時・分・秒 各2桁）から次回スクラッチ可能時刻を算出するメソッド。
     * 
     * 端末の現在時刻を基準に計算します。
     * 
     */
    private long calcNextTime(String time) {
        // Any length other than 8 yields 0, which the caller treats as no next time.
        if (time.length() != 8) {
            return 0;
        }
        long days = Long.parseLong(time.substring(0, 2));
        long hours = Long.parseLong(time.substring(2, 4));
        long minutes = Long.parseLong(time.substring(4, 6));
        long seconds = Long.parseLong(time.substring(6, 8));
        // For "01020304": 86,400,000 + 7,200,000 + 180,000 + 4,000 = 93,784,000 ms after the
        // device's current time. A non-digit field throws NumberFormatException, which the generic
        // catch in the U07 handler swallows, so no alarm is set.
        long nextTime = System.currentTimeMillis() + seconds * 1000 + minutes * 60 * 1000 + hours * 60 * 60 * 1000 + days * 24 * 60 * 60 * 1000;

        return nextTime;
    }
    
    /*
     * レイアウトの再描画
     */
    private void redrawScratch() {
        // Resets the card to its unscratched state with the current text and hides the use button
        // again.
        if (mMainActivity != null) {
            mScratchPaintView.setEnabled(true);
            mScratchPaintView.initBitmaps(mMainActivity);
            mScratchPaintView.setScratchText(mMainActivity, mScratchInfo.getText());
            mScratchPaintView.drawCanvas();
            mScratchUseButton.setEnabled(true);
            mScratchUseButton.setVisibility(View.INVISIBLE);
        }
    }
    
    /*
     * エラーのダイアログを表示
     */
    private void showScratchErrors() {
        // Uses BaseFragment's showAlert with a fixed title, message and button label.
        showAlert("エラーが発生しました", "申し訳ございませんが再度お試しください。", "確認");
    }
    
    private View.OnClickListener mOnScratchUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Hidden while the dialog is open. Only the cancel choice makes it visible again.
            mScratchUseButton.setVisibility(View.INVISIBLE);
            confirm("使用してよろしいですか？");
        }
    };
    
    /*
     * 使用の確認
     */
    private void confirm(String text) {
        // The "使用" label is on the negative button and runs useScratch. The "キャンセル" label is on
        // the positive button and restores the use button.
        new AlertDialog.Builder(getActivity()).setTitle("スクラッチを使用").setMessage(text)
                .setNegativeButton("使用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        useScratch();
                    }
                }).setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mScratchUseButton.setVisibility(View.VISIBLE);
                        mScratchUseButton.setTextColor(0xffffffff);
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /*
     * スクラッチの使用
     */
    private void useScratch() {
        // Only the HistoryID from the last A25 reply identifies what is used. No branch id is
        // sent.
        RequestParams params = new RequestParams();
        params.put("s", "12800");
        params.put("os", "Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        params.put("HistoryID", mScratchInfo.getHistoryID());
        
        NetworkAPI api = NetworkAPI.sharedInstance(getActivity());
        if (!api._networkStatus) {
            // ネットワーク接続無し
            return;
        }
        api.get("U08", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG, "U07 onApiRequestSuccess json="+json.toString());
                    // On success the UsedImage URL is downloaded and drawn onto the card. Any
                    // other Update value shows the error dialog.
                    if (json.getInt("Update") == 1) {
                        String imageUrl = json.getString("UsedImage");
                        Log.d(TAG, "UsedImage:"+imageUrl);
                        ImageDownloadTask imageTask = new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener);
                        imageTask.execute(new String[]{imageUrl});
                    } else {
                        // エラー
                        showScratchErrors();
                    }
                } catch (JSONException e) {
                    showScratchErrors();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new ApiResponseHandler.OnFailureListener() {
            @Override
            public void onFailure() {
                // MEMO レスポンスが無いのでエラー表示
                showScratchErrors();
            }
        }));
    }
    
    public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(final Bitmap bm) {
            // The image is applied only when the paint view still exists. The bitmap is recycled
            // as soon as setUsed returns.
            if (bm != null && mScratchPaintView != null) {
                mScratchPaintView.setUsed(bm);
                bm.recycle();
            }
        }
    };
    
    @Override
    public boolean isPushBackStack() {
        return true;
    }
}
