/*
 * Shows the user agreement on a TV screen and records the user's choice. onCreate binds the views,
 * picks the privacy and terms URLs by language and wires both cards. It also builds the agreement
 * text, whose first two bracketed phrases become links that open Html5Activity. Agreeing starts
 * analytics and networking, stores the acceptance and starts SplashActivity, forwarding a VIEW
 * action and URI if one was passed in; disagreeing just closes. SpanFocusMovement and the
 * activity's onKeyDown move D-pad focus between the agree card and the links, and scroll the text
 * while the last link is selected and more lies below.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsManager;
import app.util.AppConstants;
import app.util.NetworkUtil;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class UserAgreementActivity extends AppCompatActivity {
    /**
     * Assigned in applyClickableLinks; the focus listener and onKeyDown depend on it being set.
     */
    private SpanFocusMovement spanFocusMovement;
    private ColorfulStrokeCard agreeCard;
    private ColorfulStrokeCard disagreeCard;
    private TextView agreementText;
    private ScrollView agreementScroll;
    private String privacyUrl;
    private String serviceTermsUrl;
    private Logger logger = Logger.getLogger("UserAgreementActivity");
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    private void bindViews() {
        agreeCard = findViewById(R.id.agree);
        disagreeCard = findViewById(R.id.disagree);
        agreementText = findViewById(R.id.Agreement_text);
        agreementScroll = findViewById(R.id.user_agreement_scroll);
    }

    private void resolveUrls() {
        // Only the language code decides: a zh locale gets the Chinese URLs and every other
        // language gets the English ones. The choice is read once, when the activity is created.
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("zh")) {
            privacyUrl = AppConstants.PRIVACY_URL_ZH;
            serviceTermsUrl = AppConstants.LICENSE_URL_ZH;
        } else {
            privacyUrl = AppConstants.PRIVACY_URL_EN;
            serviceTermsUrl = AppConstants.LICENSE_URL_EN;
        }
    }

    private void setupListeners() {
        agreeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().startInitialize();
                MirrorApplication.getInstance().setAgreementAccepted(true);
                MirrorApplication.getInstance().markUserAgreementAgreed();
                NetworkUtil.getInstance().init(MirrorApplication.getInstance().getApplicationContext());
                Intent intent = getIntent();
                Intent splashIntent = new Intent(UserAgreementActivity.this, SplashActivity.class);
                // A deep link is forwarded only when the caller stored an action equal to
                // ACTION_VIEW, ignoring case. A missing or different action starts SplashActivity
                // plainly, and the URI extra is read only in the matching case.
                if (!TextUtils.isEmpty(intent.getStringExtra("SPLASH_INTENT_ACTION")) && intent.getStringExtra("SPLASH_INTENT_ACTION").equalsIgnoreCase(Intent.ACTION_VIEW)) {
                    splashIntent.setAction(intent.getStringExtra("SPLASH_INTENT_ACTION"));
                    splashIntent.setData(Uri.parse(intent.getStringExtra("SPLASH_INTENT_URI")));
                }
                startActivity(splashIntent);
                finish();
            }
        });
        disagreeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyClickableLinks(agreementText, getString(R.string.agreement_text), getString(R.string.privacy_politics), getString(R.string.service_terms));
    }

    public void applyClickableLinks(TextView textView, String text, String privacyText, String serviceText) {
        // When the text gains focus, the first link is selected so the center key can open it at
        // once. The instanceof check skips this until the custom movement method is installed
        // further down.
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    MovementMethod movementMethod = textView.getMovementMethod();
                    if (movementMethod instanceof SpanFocusMovement) {
                        spanFocusMovement.selectSpan(0);
                    }
                }
            }
        });


        // Matches a phrase in square brackets or 《 》 brackets, with the inner text in group 1.
        // Matching is lazy, so each pair is taken separately, and the opening and closing marks
        // need not be the same kind. For "See [A] and 《B》", the first match is rebuilt as "[" +
        // privacyText + "]".
        Pattern pattern = Pattern.compile("[\\[《](.*?)[\\]》]");
        Matcher matcher = pattern.matcher(text);

        int start = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int spanIndex = 0;
        while (matcher.find()) {
            // Append plain text before the match
            builder.append(text.substring(start, matcher.start()));

            // Determine the replacement text
            final String replacementText;
            if (spanIndex == 0) {
                replacementText = privacyText;
            } else if (spanIndex == 1) {           // Second occurrence
                replacementText = serviceText;
            } else {
                // Third and later matches keep their own text and still get a clickable span, but
                // clicking it starts nothing because no intent is built for those indexes.
                replacementText = matcher.group(1);
            }
            // The opening mark of the match, held as an int and cast back to char when appended.
            final int spanType = matcher.group().charAt(0);

            final int spanIndex1 = spanIndex;
            // Append the opening bracket
            builder.append((char) spanType);
            // Append the extracted/replacement text
            int spanStart = builder.length();
            builder.append(replacementText);
            // The link ends before the closing mark, so neither bracket is colored or clickable.
            // That mark is ']' after '[', otherwise the char with code 12299; because 12299 fits
            // in char, the ternary yields a char, not digits.
            int spanEnd = builder.length();

            // Append the closing bracket
            builder.append(spanType == '[' ? ']' : 12299);

            // Apply clickable span
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Handle click
                    Intent i = null;
                    // Indexes 0 and 1 follow the order in which privacyText and serviceText were
                    // substituted, so each link opens the URL chosen in resolveUrls.
                    if (spanIndex1 == 0) {
                        i = new Intent(UserAgreementActivity.this, Html5Activity.class);
                        i.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", privacyUrl);
                    } else if (spanIndex1 == 1) {
                        i = new Intent(UserAgreementActivity.this, Html5Activity.class);
                        i.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", serviceTermsUrl);
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#01E3FB"));
                    ds.setUnderlineText(false);
                }
            }, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Update start position
            start = matcher.end();
            spanIndex++;
        }

        // Append remaining text (if any)
        if (start < text.length()) {
            builder.append(text.substring(start));
        }

        // Set the text with span to your view
        textView.setText(builder);
        // spanFocusMovement is assigned here, after the text is set. agreeCard is the view that
        // gets focus when the user moves past the last link.
        textView.setMovementMethod(spanFocusMovement = new SpanFocusMovement(agreeCard, textView));
        textView.setHighlightColor(Color.parseColor("#0D3D0C"));
        textView.setFocusable(true);

    }

    class SpanFocusMovement extends LinkMovementMethod {

        private int fallbackFocusId = -1;

        private View focusTarget; // 焦点移出时的目标视图(例如 agreeCard)
        private TextView linkTextView;

        public SpanFocusMovement(View focusTarget, TextView linkTextView) {
            this.focusTarget = focusTarget;
            this.linkTextView = linkTextView;
        }


        /**
         * Tries, in order, the view given to the constructor, a view found by fallbackFocusId when
         * one is set, and R.id.agree under the root. As built in this activity, the first step
         * returns agreeCard.
         */
        private View resolveFallbackFocus(TextView widget) {
            if (focusTarget != null) {
                return focusTarget;
            }
            if (fallbackFocusId != -1 && widget.getRootView() != null) {
                return widget.getRootView().findViewById(fallbackFocusId);
            }
            View root = widget.getRootView();
            return root == null ? null : root.findViewById(R.id.agree);
        }

        /**
         * The index follows the array from getSpans; non-spannable text, text without links or an
         * out-of-range index leaves the selection unchanged. LinkMovementMethod uses the selected
         * range to decide which link the center key clicks.
         */
        public void selectSpan(int index) {
            if (!(linkTextView.getText() instanceof Spannable)) return;
            Spannable buffer = (Spannable) linkTextView.getText();

            // 取得所有可点击span并按顺序选择
            ClickableSpan[] spans = buffer.getSpans(0, buffer.length(), ClickableSpan.class);
            if (spans == null || spans.length == 0) return;
            if (index < 0 || index >= spans.length) return;

            ClickableSpan s = spans[index];
            int start = buffer.getSpanStart(s);
            int end = buffer.getSpanEnd(s);

            Selection.setSelection(buffer, start, end);
        }

        @Override
        public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
            return super.onKeyOther(view, text, event);
        }

        @Override
        public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
            // Only right and down while a selection exists are handled here; every other case goes
            // to LinkMovementMethod's normal stepping between links.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                int selectionStart = Selection.getSelectionStart(buffer);
                if (selectionStart >= 0) {
                    ClickableSpan[] spans = buffer.getSpans(0, buffer.length(), ClickableSpan.class);
                    if (spans.length > 0) {
                        ClickableSpan lastSpan = null;
                        // The last link is found by its greatest end offset, not by its position
                        // in the array.
                        int maxEnd = -1;
                        // 遍历所有 span 找到最后一个（按 end 最大）
                        for (ClickableSpan cs : spans) {
                            buffer.getSpanStart(cs);
                            int spanEnd = buffer.getSpanEnd(cs);
                            if (spanEnd > maxEnd) {
                                maxEnd = spanEnd;
                                lastSpan = cs;
                            }
                        }
                        if (lastSpan != null) {
                            int lastSpanStart = buffer.getSpanStart(lastSpan);

                            // 判断当前 selectionStart 是否落在最后一个 span 内
                            boolean inLastLine = selectionStart >= lastSpanStart && selectionStart <= maxEnd;
                            if (inLastLine) {
                                // ScrollView 未到底部时先向下滚动，否则把焦点移交给外部视图
                                if (agreementScroll.canScrollVertically(1)) {
                                    agreementScroll.smoothScrollBy(0, 50);
                                    return true;
                                }
                                View next = resolveFallbackFocus(widget);
                                if (next != null && next.requestFocus()) {
                                    // Clearing the selection stops the link from staying
                                    // highlighted after focus moves to the card.
                                    Selection.removeSelection(buffer);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return super.onKeyDown(widget, buffer, keyCode, event);
        }

        @Override
        public boolean onKeyUp(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
            return super.onKeyUp(widget, buffer, keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        bindViews();
        resolveUrls();
        setupListeners();
        agreeCard.requestFocus();
        MirrorApplication.getInstance().setLandscapeBackground((ViewGroup) findViewById(R.id.user_agreement_bg));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up from either card moves focus into the text and selects the first link, instead of
        // leaving the target to default focus search. The null check covers calls made before
        // applyClickableLinks has run.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                int focusViewId = currentFocus.getId();
                if ((focusViewId == R.id.agree || focusViewId == R.id.disagree)
                        && agreementText != null && spanFocusMovement != null) {
                    // 焦点移到协议文本并选中第一个链接
                    agreementText.requestFocus();
                    spanFocusMovement.selectSpan(0);
                    return true; // 消费事件，阻止默认查找
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is reset to the agree card on every resume, so returning from a link page puts the
        // user back on the main action.
        agreeCard.requestFocus();
    }
}
