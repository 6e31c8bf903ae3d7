// Stand-in for html-textview's HtmlTextView (the library is not served), written from this app's calls.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.util.AttributeSet;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * TextView that shows HTML: links are clickable, images come from the given getter, and ordered
 * lists are numbered with OrderedListSpan.
 */
public class HtmlTextView extends SpanFixTextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // List tags are renamed so that they reach the tag handler instead of Html's own bullets.
        String source = html.replaceAll("(?i)<(/?)(ol|ul|li)\\b", "<$1x-$2");
        setText(Html.fromHtml(source, imageGetter, new ListTagHandler())); // the form API 21 has
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Tracks the open lists; each closed item gets a number label (ordered) or a bullet.
     */
    private static class ListTagHandler implements Html.TagHandler {
        private final Deque<int[]> lists = new ArrayDeque<>(); // {ordered, items so far}
        private final Deque<Integer> itemStarts = new ArrayDeque<>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("x-ol") || tag.equalsIgnoreCase("x-ul")) {
                if (opening) lists.push(new int[]{tag.equalsIgnoreCase("x-ol") ? 1 : 0, 0});
                else if (!lists.isEmpty()) lists.pop();
                newLine(output);
            } else if (tag.equalsIgnoreCase("x-li")) {
                if (opening) {
                    newLine(output);
                    itemStarts.push(output.length());
                } else if (!itemStarts.isEmpty()) {
                    int start = itemStarts.pop();
                    newLine(output);
                    int[] list = lists.isEmpty() ? new int[]{0, 0} : lists.peek();
                    int depth = Math.max(lists.size() - 1, 0);
                    Object span = list[0] == 1 ? new OrderedListSpan(depth * 20, ++list[1]) : new BulletSpan(20 + depth * 20);
                    output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        private static void newLine(Editable output) {
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') output.append('\n');
        }
    }
}
