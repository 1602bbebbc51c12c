/*
 * Keeps a separate history of navigation Bundles for each of four tabs. Each Bundle carries its
 * own tab index under Constants.TABID, and push files it on that tab's stack. size, pop and clear
 * take the tab index directly and ignore indexes outside 0 to 3.
 */
package com.ralvotro.cozycozy.common;

import android.os.Bundle;

import java.util.Stack;

public class BackStack {
    private static final String TAG = "BackStack";
    /**
     * One java.util.Stack per tab, indexed 0 to 3. The constructor fills all four, so no slot is
     * ever null.
     */
    private Stack<Bundle>[] mStack;

    public BackStack() {
        mStack = new Stack[4];
        for( int i = 0; i < 4; i++ ) {
            mStack[i] = new Stack<>();
        }
    }

    public void push(Bundle bundle) {
        // Bundle.getInt returns 0 for a missing key, so a bundle without a tab id lands on tab 0's
        // stack.
        int id = bundle.getInt(Constants.TABID);
        // Only -1 is skipped, so a stored tab id must be -1 or 0 to 3.
        if( id != -1 ) {
            mStack[id].push(bundle);
        }
    }

    public int size(int id) {
        if( id >= 0 && id < 4 ) {
            return mStack[id].size();
        }
        return 0;
    }

    public Bundle pop(int id) {
        if( id >= 0 && id < 4 ) {
            // Expects a non-empty stack: java.util.Stack.pop throws EmptyStackException when it is
            // empty, so check size(id) first.
            return mStack[id].pop();
        }
        return null;
    }

    public void clear(int id) {
        if( id >= 0 && id < 4 ) {
            mStack[id].clear();
        }
    }
}
