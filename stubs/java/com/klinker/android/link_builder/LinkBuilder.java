// Stand-in for the LinkBuilder class of the com.klinker.android.link_builder library (not served
// here): makes every occurrence of each added Link's text in a TextView clickable, drawn in the
// link's colour, underline and weight, and calls the link's listener on a click. Only the members
// this app calls.
package com.klinker.android.link_builder;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LinkBuilder {

    private final TextView textView;
    private final List<Link> links = new ArrayList<>();

    private LinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public static LinkBuilder on(TextView textView) {
        return new LinkBuilder(textView);
    }

    public LinkBuilder addLink(Link link) {
        links.add(link);
        return this;
    }

    /** Applies the links to the TextView's current text. */
    public void build() {
        CharSequence text = textView.getText();
        SpannableString spannable = new SpannableString(text);
        String plain = text.toString();
        for (Link link : links) {
            if (link.text == null || link.text.isEmpty()) {
                continue;
            }
            int start = plain.indexOf(link.text);
            while (start >= 0) {
                spannable.setSpan(new LinkSpan(link), start, start + link.text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = plain.indexOf(link.text, start + link.text.length());
            }
            if (link.textColorOfHighlightedLink != 0) {
                int color = link.textColorOfHighlightedLink;
                textView.setHighlightColor(Color.argb(Math.round(link.highlightAlpha * 255),
                        Color.red(color), Color.green(color), Color.blue(color)));
            }
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static final class LinkSpan extends ClickableSpan {
        private final Link link;

        LinkSpan(Link link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (link.clickListener != null) {
                link.clickListener.onClick(link.text);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (link.textColor != 0) {
                ds.setColor(link.textColor);
            }
            ds.setUnderlineText(link.underlined);
            ds.setFakeBoldText(link.bold);
        }
    }
}
