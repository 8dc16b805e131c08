/*
 * A full-screen consent dialog for the privacy statement. onCreateView styles the window and
 * inflates the layout. onViewCreated wires both buttons, chooses Chinese or English URLs from the
 * default locale, and turns two phrases of the statement text into tappable links.
 * onActivityCreated then blocks the back key and outside touches, so only the two buttons can
 * close it. Each link opens Html5Activity with its URL as an extra.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.tv.Activity.Html5Activity;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.album.AlbumManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.Locale;

import app.util.AppConstants;

/**
 * A consent dialog that cannot be cancelled. Agree starts the DLNA service, connects the album
 * service and the mirror service, then closes. Exit closes the dialog and finishes the host activity.
 */
public class PrivacyStatementDialog extends DialogFragment {
    private TextView mTxtStatement;

    private TextView mExit;
    private TextView mAgree;
    /**
     * Both URL fields are set in onViewCreated and read later inside the link callbacks, so they
     * reflect the locale at view creation.
     */
    private String mPrivacyUrl;
    private String mLicenseUrl;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnAgree:
                    // The services are connected in this fixed order, DLNA, album, mirror, before
                    // the dialog closes.
                    DLNAManager.getInstance().connectService();
                    AlbumManager.getInstance().connect();
                    MirrorManager.getInstance().connectService();
                    dismiss();
                    break;

                case R.id.btnExit:
                    // Dismisses first, then finishes the host while the fragment is still attached
                    // and getActivity() is non-null.
                    dismiss();
                    getActivity().finish();
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 不允许取消对话框
        getDialog().setCancelable(false);
        // 点击空白处不退出对话框
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        window.setBackgroundDrawableResource(R.color.dialog_background);

        View view = inflater.inflate(R.layout.dialog_privacy_statment, (ViewGroup) window.findViewById(android.R.id
            .content), false);

        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT in both directions makes the window cover the whole screen.
        window.setLayout(dialogWidth, dialogHeight);

        // 灰化值可以修改，0为透明。0.5是视频看起来明亮一半
        window.setDimAmount(0.35f);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTxtStatement = view.findViewById(R.id.txtStatement);

        mExit = view.findViewById(R.id.btnExit);
        mExit.setOnClickListener(mOnClickListener);

        mAgree = view.findViewById(R.id.btnAgree);
        mAgree.setOnClickListener(mOnClickListener);

        mAgree.requestFocus();

        // getLanguage() returns only the language code, so every Chinese locale, such as zh_CN or
        // zh_TW, picks the Chinese URLs. All other languages get the English ones.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            mPrivacyUrl = AppConstants.PRIVACY_URL_ZH;
            mLicenseUrl = AppConstants.LICENSE_URL_ZH;
        } else {
            mPrivacyUrl = AppConstants.PRIVACY_URL_EN;
            mLicenseUrl = AppConstants.LICENSE_URL_EN;
        }

        // The link is keyed by the text of this string resource, so it applies only where the
        // statement contains that exact phrase.
        Link licenseHyperlink = new Link(getString(R.string.end_user_license_agreement))
            .setTextColor(Color.parseColor("#007aff"))
            .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
            .setHighlightAlpha(0.4f).setUnderlined(true)
            .setBold(false).setOnClickListener(new Link.OnClickListener() {

                @Override
                public void onClick(String htext) {
                    Intent intent = new Intent(getActivity(), Html5Activity.class);
                    // The license URL picked for the locale is handed to Html5Activity under this
                    // extra key.
                    intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", mLicenseUrl);
                    startActivity(intent);
                }
            });

        Link privacyHyperlink = new Link(getString(R.string.end_user_privacy))
            .setTextColor(Color.parseColor("#007aff"))
            .setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C"))
            .setHighlightAlpha(0.4f).setUnderlined(true)
            .setBold(false).setOnClickListener(new Link.OnClickListener() {

                @Override
                public void onClick(String htext) {
                    Intent intent = new Intent(getActivity(), Html5Activity.class);
                    // Same launch as the license link, but with the privacy URL picked for the
                    // locale.
                    intent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL", mPrivacyUrl);
                    startActivity(intent);
                }
            });

        // Both links are built before being attached to mTxtStatement, so the statement text
        // becomes clickable only once build() runs.
        LinkBuilder.on(mTxtStatement)
            .addLink(licenseHyperlink)
            .addLink(privacyHyperlink)
            .build();
    }
}
