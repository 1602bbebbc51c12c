/*
 * A single no-argument callback for talk receipt; it passes no data to the implementer.
 */
package com.ralvotro.cozycozy.common;

public interface TalkReceive {
    public void onTalkReceive();
}
