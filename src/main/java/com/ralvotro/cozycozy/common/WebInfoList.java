/*
 * Keeps WebInfo items in insertion order behind add, size and get; get throws for any index
 * outside 0 to size-1.
 */
package com.ralvotro.cozycozy.common;

import java.util.ArrayList;

public class WebInfoList {
    private ArrayList<WebInfo> mList = new ArrayList<>();

    public void add(WebInfo webInfo) {
        mList.add(webInfo);
    }

    public int size() {
        return mList.size();
    }

    public WebInfo get(int index) {
        return mList.get(index);
    }
}
