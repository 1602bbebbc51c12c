/*
 * Holds one scratch-card state read from a JSON object. init() copies twelve values by fixed key
 * names, and the getters return them, turning the three integer flags into booleans.
 */
package com.ralvotro.cozycozy.common;

import org.json.JSONException;
import org.json.JSONObject;

public class ScratchInfo {

    private int mDoScratch;
    private int mScratchID;
    private int mScratchCondition;
    private int mHistoryID;
    private int mWinNo;
    private String mText;
    private String mBackImage;
    private String mBackAfterImage;
    private int mButtonFlag;
    private String mButtonName;
    private int mHistoryFlag;
    private String mNextScratchDayTime;

    public ScratchInfo() {
    }

    /**
     * getInt and getString throw JSONException when a key is missing or cannot be converted.
     * Fields are assigned in order, so a failure part way leaves the earlier fields updated and
     * the rest unchanged. A new instance holds zeros and nulls until init() succeeds.
     */
    public void init(JSONObject json) throws JSONException {
        this.mDoScratch         = json.getInt("DoScratch");
        this.mScratchID         = json.getInt("ScratchID");
        this.mScratchCondition  = json.getInt("ScratchCondition");
        this.mHistoryID         = json.getInt("HistoryID");
        this.mWinNo             = json.getInt("WinNo");
        this.mText              = json.getString("Text");
        this.mBackImage         = json.getString("BackImage");
        this.mBackAfterImage    = json.getString("BackImageAfter");
        this.mButtonFlag        = json.getInt("ButtonFlag");
        this.mButtonName        = json.getString("ButtonName");
        this.mHistoryFlag       = json.getInt("HistoryFlag");
        this.mNextScratchDayTime= json.getString("NextScratchDayTime");
    }

    /**
     * Only the value 1 counts as true, so 0, 2 or any other value gives false. isButton() and
     * isHistory() follow the same rule.
     */
    public boolean isDoScratch() {
        return this.mDoScratch == 1;
    }

    public int getScratchID() {
        return mScratchID;
    }

    public int getScratchCondition() {
        return mScratchCondition;
    }

    public int getHistoryID() {
        return mHistoryID;
    }

    public int getWinNo() {
        return mWinNo;
    }

    public String getText() {
        return mText;
    }

    public String getBackImage() {
        return mBackImage;
    }

    public String getBackAfterImage() {
        return mBackAfterImage;
    }

    public boolean isButton() {
        return this.mButtonFlag == 1;
    }

    public String getButtonName() {
        return mButtonName;
    }

    public boolean isHistory() {
        return this.mHistoryFlag == 1;
    }

    public String getNextScratchDayTime() {
        return mNextScratchDayTime;
    }
}
