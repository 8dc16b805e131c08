/*
 * Shows the about screen: the app name with its version, the SDK level, and three tappable links
 * built with LinkBuilder. Two links open the license and privacy pages in Html5Activity, and the
 * third opens a dialog that sends logs with a description. A per-day send counter lives in a
 * private SharedPrefs file. onViewCreated resets the counter when the stored year and day are
 * older than today, the send link refuses once the counter reaches 10, and each successful send
 * adds one. sendFeedback runs an RxJava chain on io threads that zips the log files, creates a
 * TicketEntity, then requests its update, and reports the result on the main thread.
 */
package com.obtazo.swiftlink.mirror.tv.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.swiftlink.mirror.tv.Html5Activity;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.feedback.Freshdesk.TicketEntity;
import com.obtazo.swiftlink.mirror.tv.feedback.Freshdesk.TicketMethods;
import com.obtazo.swiftlink.mirror.tv.log.LoggerManager;
import com.obtazo.swiftlink.mirror.tv.util.AppUtil;
import com.obtazo.swiftlink.mirror.tv.util.Constants;
import com.obtazo.swiftlink.mirror.tv.util.SharedPrefs;
import com.obtazo.swiftlink.mirror.tv.util.ToastUtil;
import com.obtazo.swiftlink.mirror.tv.util.ZipUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AboutFragment extends Fragment {
    /**
     * Name of the private preferences file and its keys, which store the sends counted so far and
     * the year and day-of-year of the last reset.
     */
    private static final String PREF_FILE_NAME = "pref_file_feedback";
    private static final String PREF_KEY_SEND_COUNT = "send_count";
    private static final String PREF_KEY_SEND_YEAR = "send_year";
    private static final String PREF_KEY_SEND_DAY = "send_day";
    private TextView mTxtLicense;
    private TextView mTxtSendLog;
    private TextView mTxtPrivacy;
    private String mLicenseUrl;
    private String mPrivacyUrl;
    private SharedPrefs mSharedPrefs;
    /**
     * Tags attached to every TicketEntity built in sendFeedback; onViewCreated refills the list.
     */
    private List<String> mTags = new ArrayList<>();
    /**
     * Holds the disposable of each running send so onDestroyView can dispose it; disposing an
     * in-flight chain also runs its doFinally steps.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Written by the observer's onNext, which sets it true when the update step emits a non-null
     * TicketEntity; doFinally reads it to pick the toast and to decide whether the send is
     * counted. sendFeedback resets it to false first.
     */
    boolean mIsSuccessful = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTxtPrivacy = view.findViewById(R.id.txtPrivacy);
        mTxtLicense = view.findViewById(R.id.txtLicense);
        mTxtSendLog = view.findViewById(R.id.txtSendLog);
        // Must be created before check_date and the getters and setters below run, since they all
        // read and write through it.
        mSharedPrefs = new SharedPrefs(getContext(), PREF_FILE_NAME,  Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        //今年
        int year = calendar.get(Calendar.YEAR);
        //这是本年的第几天
        int day=calendar.get(Calendar.DAY_OF_YEAR);
        // Resets the counter once per new day: with a stored day of 40 in the current year and
        // today day 41, check_date returns true, so the counter goes to 0 and day 41 is stored; a
        // second visit on day 41 returns false and the count survives.
        if(check_date(year, day)){//超过一天，重置为0
            set_send_count(0);
            set_send_year(year);
            set_send_day(day);
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.app_name) + " " + AppUtil.getVersionName(getContext()));

        TextView sdkLevel = view.findViewById(R.id.sdk_level);
        sdkLevel.setText(getString(R.string.sdk_level).replace("[sdk]", "" + Build.VERSION.SDK_INT));

        // Locale.equals needs both language and country to match, so zh-TW or plain zh still shows
        // the mail view and gets the English URLs below.
        if (Locale.getDefault().equals(new Locale("zh", "CN"))) {
            view.findViewById(R.id.mail).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.mail).setVisibility(View.VISIBLE);
        }

        if (Locale.getDefault().equals(new Locale("zh", "CN"))) {
            mPrivacyUrl = Constants.PRIVACY_STATEMENT_URL_CN;
            mLicenseUrl = Constants.LICENSE_STATEMENT_URL_CN;
        } else {
            mPrivacyUrl = Constants.PRIVACY_STATEMENT_URL_EN;
            mLicenseUrl = Constants.LICENSE_STATEMENT_URL_EN;
        }

        Link licenseLink = new Link(getString(R.string.end_user_license_agreement)).
                setTextColor(Color.parseColor("#007aff")).
                setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C")).
                setHighlightAlpha(.4f).
                setUnderlined(true).
                setBold(false).setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        Intent licenseIntent = new Intent(getActivity(), Html5Activity.class);
                        // Html5Activity reads the page to load from this extra, here the
                        // locale-specific URL chosen above.
                        licenseIntent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL" , mLicenseUrl);
                        startActivity(licenseIntent);
                    }
                });

        LinkBuilder.on(mTxtLicense).addLink(licenseLink).build();

        Link privacyLink = new Link(getString(R.string.end_user_privacy)).
                setTextColor(Color.parseColor("#007aff")).
                setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C")).
                setHighlightAlpha(.4f).
                setUnderlined(true).
                setBold(false).setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                Intent privacyIntent = new Intent(getActivity(), Html5Activity.class);
                privacyIntent.putExtra("com.obtazo.swiftlink.mirror.tv.EXTRA_LOAD_URL" , mPrivacyUrl);
                startActivity(privacyIntent);
            }
        });

        LinkBuilder.on(mTxtPrivacy).addLink(privacyLink).build();

        // One-element array so the anonymous positive-button listener can store the typed text
        // while the local stays effectively final.
        final String[] Question = new String[1];
        final EditText editText = new EditText(getContext());
        // Caps the description at 50 characters, so the message built in sendFeedback stays short.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.description).setView(editText);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same dialog and EditText are reused on every tap, so the text is cleared on
                // both buttons to make the next show start empty.
                editText.setText(null);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.send_log, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Question[0] = editText.getText().toString();
                sendFeedback(Question[0]);
                editText.setText(null);
                dialog.dismiss();
            }
        });
        // Built once here and only shown or dismissed afterwards; tapping the send link does not
        // rebuild it.
        final AlertDialog dialog_send=builder.create();
        editText.setPaddingRelative(30, 50, 30, 50);

        Link sendLogLink = new Link(getString(R.string.send_log)).
                setTextColor(Color.parseColor("#007aff")).
                setTextColorOfHighlightedLink(Color.parseColor("#0D3D0C")).
                setHighlightAlpha(.4f).
                setUnderlined(true).
                setBold(false).setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                // Daily limit check against the stored counter: at 0 to 9 the dialog opens, and
                // from 10 on only a toast is shown until check_date resets the count on a later
                // day.
                if(get_send_count() < 10){
                    dialog_send.show();
                }else {
                    ToastUtil.getInstance().showShortToast(R.string.send_feedback_overrange);
                }
            }
        });

        LinkBuilder.on(mTxtSendLog).addLink(sendLogLink).build();

        // mTags is a field that outlives the view, so it is cleared before refilling to avoid
        // duplicate tags when the view is created again.
        mTags.clear();
        mTags.add("1001TVs");
        mTags.add("TV");
    }

    @Override
    public void onDestroyView() {
        // Disposes every running send subscription, which also dismisses the progress dialog
        // through the chain's doFinally.
        mCompositeDisposable.clear();
        super.onDestroyView();
    }

    /**
     * A long press of the D-pad center or Enter key makes the send-log link visible; other key
     * codes are ignored.
     */
    public void onKeyLongPress_Fragment(int keyCode , KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
            mTxtSendLog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the send-log link again while keeping its layout space, since INVISIBLE is used and
     * not GONE.
     */
    public void changeFocus(){
        mTxtSendLog.setVisibility(View.INVISIBLE);
    }

    private void set_send_count(int count){
        mSharedPrefs.setInt(PREF_KEY_SEND_COUNT , count);
    }

    private int get_send_count(){
        return mSharedPrefs.getInt(PREF_KEY_SEND_COUNT , 0);
    }

    private int get_send_year(){
        // With nothing stored, the year falls back to a fixed default and the day to 0.
        // DAY_OF_YEAR starts at 1, so the first check_date in that year or any later year returns
        // true.
        return mSharedPrefs.getInt(PREF_KEY_SEND_YEAR , 2021);
    }

    private void set_send_year(int year){
        mSharedPrefs.setInt(PREF_KEY_SEND_YEAR , year);
    }

    private int get_send_day(){
        return mSharedPrefs.getInt(PREF_KEY_SEND_DAY , 0);
    }

    private void set_send_day(int day){
        mSharedPrefs.setInt(PREF_KEY_SEND_DAY , day);
    }

    /**
     * Returns true only when today is strictly later than the stored date. A later year always
     * counts. In the same year, day 41 against stored day 40 counts, but day 40 against 40 does
     * not. An earlier year, for example after the clock is set back, returns false and leaves the
     * counter alone.
     */
    private boolean check_date(int year , int day){
        int save_year = get_send_year();
        int save_day = get_send_day();
        if(year > save_year){
            return true;
        }else if(year == save_year){
            if(day > save_day){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Shows a non-cancelable progress dialog, then builds the message, creates a TicketEntity with
     * the zipped logs, and requests its update. Each step runs on an io thread. doFinally on the
     * main thread dismisses the dialog and shows a success or failure toast based on
     * mIsSuccessful.
     */
    private void sendFeedback(String log){
        mIsSuccessful = false;
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.sending_logs));
        dialog.setCancelable(false);
        dialog.show();

        final Observer<TicketEntity> ticketEntityObserver = new Observer<TicketEntity>() {

            private Disposable disposable = null;

            @Override
            public void onSubscribe(@NonNull Disposable disposable) {
                this.disposable = disposable;
                // Registering the disposable lets onDestroyView stop a send that is still running
                // when the view goes away.
                mCompositeDisposable.add(this.disposable);
            }

            @Override
            public void onNext(@NonNull TicketEntity ticketEntity) {
                mIsSuccessful = ticketEntity != null;
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The user text gets a fixed 23-character prefix; with the 50-character input
                // limit, the message holds at most 73 characters.
                String message = "Get log from mirror.tv " + log;
                if (TextUtils.isEmpty(message)) {
                    emitter.onError(new IllegalArgumentException());
                } else {
                    emitter.onNext(message);
                    emitter.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnSubscribe((Consumer<Disposable>) disposable -> {
                })
                .flatMap(desc -> {
            // The short description keeps at most the first 40 characters. For example, a
            // 60-character message yields its first 40 (the 23-character prefix plus 17 user
            // characters), and a 30-character message is kept whole.
            String description = desc.substring(0,desc.length()<=40?desc.length():40);
            TicketEntity ticketEntity = new TicketEntity("feedback@support.example", null, description, desc, mTags, null);
            List<Uri> uris = new ArrayList<>();
            // Log files are zipped into one temporary file only when at least one exists;
            // otherwise the entity goes out with an empty attachment list.
            File[] files = LoggerManager.GetLogFiles(getContext());
            if (files != null && files.length > 0) {
                File attachment = File.createTempFile("feedback", ".zip");
                ZipUtil.zipFiles(files, attachment);
                uris.add(Uri.fromFile(attachment));
            }
            return Observable.wrap(TicketMethods.getInstance().getCreateTicketObservable(getContext(), ticketEntity, uris))
                    .doFinally(() -> {
                        for (Uri uri : uris) {
                            new File(uri.getPath()).delete();
                        }
                    });
                }).observeOn(Schedulers.io()).flatMap(new Function<TicketEntity, ObservableSource<TicketEntity>>() {
                    @Override
                    public ObservableSource<TicketEntity> apply(TicketEntity ticketEntity) throws Exception {
                        // Chains a second request built from the created entity; its emission is
                        // the one the observer sees, so mIsSuccessful reflects this update step.
                        return TicketMethods.getInstance().getUpdateTicketObservable(ticketEntity.getUpdateTicket());
                    }
                }).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        dialog.dismiss();

                        if(mIsSuccessful){
                            // Only successful sends count toward the daily limit of 10 checked by
                            // the send link.
                            set_send_count(get_send_count()+1);
                            ToastUtil.getInstance().showShortToast(R.string.send_log_successfully);
                        }else {
                            ToastUtil.getInstance().showShortToast(R.string.send_log_fail);
                        }
                    }
                }).subscribe(ticketEntityObserver);
    }
}
