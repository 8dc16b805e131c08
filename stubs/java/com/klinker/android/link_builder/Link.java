// Stand-in for the Link class of the com.klinker.android.link_builder library (not served here):
// one word or phrase of a TextView's text that LinkBuilder makes clickable, with only the members
// this app calls.
package com.klinker.android.link_builder;

public class Link {

    /** Called with the link's text when the user clicks it. */
    public interface OnClickListener {
        void onClick(String clickedText);
    }

    final String text;
    int textColor = 0;
    int textColorOfHighlightedLink = 0;
    float highlightAlpha = .20f;
    boolean underlined = true;
    boolean bold = false;
    OnClickListener clickListener;

    public Link(String text) {
        this.text = text;
    }

    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Link setTextColorOfHighlightedLink(int textColorOfHighlightedLink) {
        this.textColorOfHighlightedLink = textColorOfHighlightedLink;
        return this;
    }

    public Link setHighlightAlpha(float highlightAlpha) {
        this.highlightAlpha = highlightAlpha;
        return this;
    }

    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    public Link setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Link setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
