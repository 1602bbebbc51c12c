/*
 * Turns taps on links inside a TextView into clicks. On touch down it selects the text of the link
 * under the finger. On touch up it either gives a URL link to the registered listener as a Uri or
 * runs the span's own onClick. A touch that misses every link clears the selection, and that touch
 * and all other actions fall through to LinkMovementMethod. Without a listener, URL spans run
 * their own onClick.
 */
package com.ralvotro.cozycozy.fragments.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {
    public interface OnUrlClickListener {
        void onUrlClick(TextView textView, Uri uri);
    }

    /**
     * Null until setOnUrlClickListener is called, so URL spans use their own click until then.
     */
    OnUrlClickListener listener = null;

    public void setOnUrlClickListener(OnUrlClickListener l) {
        listener = l;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into layout coordinates: padding is
            // removed and scroll is added. Example: x=120 with left padding 20 and scrollX 0 gives
            // 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span found at this character offset is used when spans overlap.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (link[0] instanceof URLSpan && listener != null) {
                        Uri uri = Uri.parse(((URLSpan) link[0]).getURL());

                        listener.onUrlClick(widget, uri);
                    } else {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Consuming up and down events on a link means the superclass never handles them.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
