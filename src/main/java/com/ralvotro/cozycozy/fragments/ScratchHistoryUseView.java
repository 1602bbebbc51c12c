/*
 * Shows one scratch card from the history and lets the user redeem it. The ScratchDescription
 * passed as "scratch" supplies the text, button label, button flag, history id and an optional
 * background image, which is downloaded in the background. Pressing the use button hides it and
 * asks for confirmation. Confirming sends request "U08" with the history id. When the reply has
 * Update 1, the returned used-image is downloaded and handed to the ScratchPaintView; other
 * replies and failures show an error alert. Cancelling the dialog shows the button again.
 */
package com.ralvotro.cozycozy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.ralvotro.cozycozy.fragments.common.BaseFragment;
import com.ralvotro.cozycozy.network.ApiResponseHandler;
import com.ralvotro.cozycozy.network.NetworkAPI;
import com.ralvotro.cozycozy.network.RequestParams;
import com.ralvotro.cozycozy.view.common.ImageDownloadTask;
import com.ralvotro.cozycozy.view.common.ScratchDescription;
import com.ralvotro.cozycozy.view.common.ScratchPaintView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchHistoryUseView extends BaseFragment {
    private static final String TAG = ScratchHistoryUseView.class.getSimpleName();
    
    private TextView mScratchUseButton;
    private ScratchPaintView mScratchPaintView;
    private ImageView mBackImage;
    private int mHistoryID;
    
    /**
     * The button is hidden before the dialog opens, so it cannot be pressed twice; only the
     * dialog's cancel paths show it again.
     */
    private View.OnClickListener mOnScratchUseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            mScratchUseButton.setVisibility(View.INVISIBLE);
            confirm("使用してよろしいですか？");
		}
	};
    		
	/**
	 * Turns the button text red while pressed and white on release or outside touch; returning
	 * false leaves the event unconsumed, so the click listener still fires.
	 */
	private View.OnTouchListener mOnScratchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
            	mScratchUseButton.setTextColor(Color.RED);
            	break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            	mScratchUseButton.setTextColor(Color.WHITE);
            	break;
            }

            return false;
        }
    };
    
    
    /**
     * A null bitmap, meaning the download failed, leaves the background image unchanged.
     */
    public ImageDownloadTask.OnDownloadCompleteListener mOnDownloadCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(Bitmap bitmap) {
            if (bitmap != null) {
            	mBackImage.setImageBitmap(bitmap);
            }
        }
    };

    
    public ImageDownloadTask.OnDownloadCompleteListener mOnUseImageCompleteListener = new ImageDownloadTask.OnDownloadCompleteListener() {
    	@Override
    	public void onDownloadComplete(Bitmap bitmap) {
	    	if (bitmap != null) {
	    		// The bitmap is recycled right after setUsed, so ScratchPaintView must not keep
	    		// drawing from this instance later.
	    		mScratchPaintView.setUsed(bitmap);
	    		bitmap.recycle();
	    	}
    	}
    };


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.setTitle(6, "", null);

        Bundle bundle = getArguments();
        // The arguments must carry a ScratchDescription under "scratch", as ScratchHistoryListView
        // puts it.
        ScratchDescription sd = (ScratchDescription) bundle.getParcelable("scratch");

        View v = inflater.inflate(R.layout.scratch, container, false);

        // スクラッチなしのテキストを消す
        TextView noScartch = (TextView) v.findViewById(R.id.textNoScratch);
        // This reuses the normal scratch layout, so the parts meant for the live scratch screen
        // are hidden here.
        noScartch.setVisibility(View.GONE);

        // 履歴画像を非表示にする
        ImageView historyImage = (ImageView) v.findViewById(R.id.scratchHistory);
        historyImage.setVisibility(View.INVISIBLE);

        // スクラッチの表示
        mScratchPaintView = (ScratchPaintView) v.findViewById(R.id.imageScratch);
        mScratchPaintView.open(getActivity(), sd.getText());

        // 背景画像とスクラッチ使用ボタン
        mBackImage = (ImageView) v.findViewById(R.id.imageBG);
        mScratchUseButton = (TextView) v.findViewById(R.id.buttonScratchUse);
        mScratchUseButton.setOnClickListener(mOnScratchUseListener);
        mScratchUseButton.setText(sd.getButtonName());
        mScratchUseButton.setOnTouchListener(mOnScratchTouchListener);
        // The use button is shown only when the flag is exactly 1; any other value removes it from
        // the layout.
        if (sd.getButtonFlag() == 1) {
        	mScratchUseButton.setVisibility(View.VISIBLE);
        } else {
        	mScratchUseButton.setVisibility(View.GONE);
        }
        
        // Kept for useScratch, which sends it as HistoryID.
        mHistoryID = sd.getHistoryID(); 
        String backImage = sd.getBackImage();
        // The background download is skipped when the image URL is null or empty, leaving the
        // layout's own background.
        if ((backImage != null) && (backImage.length() > 0)) {
            ImageDownloadTask task = new ImageDownloadTask(getActivity(), mOnDownloadCompleteListener);
            task.execute(new String [] { backImage });
        }
        
        MainActivity main = (MainActivity) getActivity();
        main.selectBottomTab(R.id.buttonHome);

        return v;
    }

    
    @Override
	public void onDestroyView() {
		super.onDestroyView();

	}
    
    
    /**
     * Builds a fresh dialog on each call. The confirming action "使用" sits in the negative-button
     * slot and "キャンセル" in the positive slot, so moving a listener to another slot changes which
     * label does what.
     */
    private void confirm(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("スクラッチを使用");
        builder.setMessage(message);

        builder.setNegativeButton("使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                useScratch();
            }
        });

        builder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	// Resets the colour as well as the visibility, so the button comes back in its
            	// unpressed look.
            	mScratchUseButton.setTextColor(Color.WHITE);
            	mScratchUseButton.setVisibility(View.VISIBLE);
            	dialog.dismiss();
            }
        });

        // Back or a tap outside cancels as the cancel button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mScratchUseButton.setVisibility(View.VISIBLE);
            }
        });
        // The dialog is not kept in a field; each button dismisses it itself.
        builder.show();
    }

    
    private void useScratch() {
        RequestParams params = new RequestParams();
        params.put("s","12800");
        params.put("os","Android");
        params.put("id", new DeviceUuidFactory(getActivity().getApplicationContext()).getDeviceUuid());
        // The history id is sent as an Integer value.
        params.put("HistoryID", Integer.valueOf(mHistoryID));

        final NetworkAPI _network = NetworkAPI.sharedInstance(getActivity());
        // When the network is reported unavailable, the method returns without an alert and the
        // use button stays hidden.
        if(!_network._networkStatus) return;
        
        // リクエスト送信
        _network.get("U08", params, createApiResponseHandler(new ApiResponseHandler.OnJsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                try {
                    Log.d(TAG,"U07 onApiRequestSuccess json="+json.toString());
                    
                    int update = json.getInt("Update");
                    // Only Update 1 counts as success and starts the used-image download; any
                    // other value shows the error. In neither case is the use button shown again.
                    if(update == 1) {
                        String usedImage = json.getString("UsedImage");
                        Log.d(TAG, "UsedImage:" + usedImage);

                        ImageDownloadTask task = new ImageDownloadTask(getActivity(), mOnUseImageCompleteListener);
                        task.execute(new String [] { usedImage });
                        	
                    } else {
                        showUseScratchError();
                    }

                } catch (JSONException e) {
                	showUseScratchError();
                } catch (Exception e) {
                    // Errors other than JSON parsing are only logged, with no alert.
                    e.printStackTrace();
                }

            }
        }, new ApiResponseHandler.OnFailureListener() {
            // A failed request shows the same alert as a rejected update.
            @Override
            public void onFailure() {
                // エラー
                showUseScratchError();
            }

        }));

    }
    
    /**
     *　スクラッチの使用に失敗した場合のアラート表示
     */
	private void showUseScratchError() {
		// Shown through BaseFragment.showAlert with a fixed title, message and confirm button.
		String title = "エラーが発生しました";
		String message = "申し訳ございませんが再度お試しください。";
		String button = "確認";
		showAlert(title, message, button);
	}

	
    @Override
    public boolean isPushBackStack() {
        return true;
    }

}
