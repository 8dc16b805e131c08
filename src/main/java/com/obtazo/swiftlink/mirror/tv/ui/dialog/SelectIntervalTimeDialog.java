/*
 * Shows a full-screen dialog that lists the cloud auto-update intervals as focusable rows and
 * saves the one the user picks. viewInit first reads the test flag from MirrorApplication, then
 * builds IntervalTimeAdapter, whose constructor turns each interval in seconds into a label.
 * onBindViewHolder pairs each row with the seconds value at the same index and focuses the row
 * that matches the stored interval. A click stores the new interval, saves the cloud account the
 * adapter captured, closes the dialog, and reschedules auto refresh only when the value changed.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import app.device.CloudAccount;
import app.device.CloudAccountStorage;
import app.device.CloudAutoUpdateManager;

import java.util.ArrayList;

public class SelectIntervalTimeDialog extends DialogFragment implements View.OnClickListener {

    private ConstraintLayout content;

    /**
     * Intervals in seconds offered normally: 2, 8 and 24 hours. Row position indexes this array
     * directly, so its order is the list order.
     */
    public static final int[] mArrCheckIntervalSeconds = {
            60 * 60 * 2,
            60 * 60 * 8,
            60 * 60 * 24};
    /**
     * The test list puts 3- and 7-minute choices ahead of the normal ones, so position 0 here is
     * 180 seconds, not 2 hours.
     */
    public static final int[] mArrCheckIntervalSecondsForTest = {
            60 * 3,
            60 * 7,
            60 * 60 * 2,
            60 * 60 * 8,
            60 * 60 * 24};
    public static final int ONE_MINITE_TIME = 60;
    public static final int ONE_HOUR_TIME = 60 * 60;

    // When set, the shorter test intervals are offered as well
    boolean mIsUseForTest = false;

    /**
     * Both the label builder and the bind step read through this method, so the flag must not
     * change between building the adapter and binding rows; otherwise labels and stored values
     * would come from different arrays.
     */
    private int[] getArrCheckIntervalSeconds(){
        return mIsUseForTest?mArrCheckIntervalSecondsForTest:mArrCheckIntervalSeconds;
    }

    private IntervalTimeAdapter mIntervalTimeAdapter;

    public SelectIntervalTimeDialog() {

    }

    class IntervalTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<String> settingItemList = new ArrayList<>();
        SelectIntervalTimeDialog owner;
        /**
         * Captured once when the adapter is built; the click handler saves and reschedules this
         * same object rather than re-reading the current account.
         */
        CloudAccount mCloudAccountInfo = CloudAccountStorage.getInstance().getCurrentAccount();

        public IntervalTimeAdapter(SelectIntervalTimeDialog owner) {
            settingItemList.clear();
            for(int nTime: getArrCheckIntervalSeconds()){
                String timeTxt;
                // The test is strictly greater: 7200 gives the hours string with 2 in place of
                // [TIME_NUMBER], and 180 gives "3 minutes", while exactly 3600 would fall to the
                // minutes branch as "60 minutes".
                if(nTime > ONE_HOUR_TIME){
                    String strTime = ""+(nTime / ONE_HOUR_TIME);
                    // getResources() needs the fragment attached, which holds because the adapter
                    // is only built from viewInit during onViewCreated.
                    timeTxt = getResources().getString(R.string.cloud_check_interval_hours).replace("[TIME_NUMBER]",strTime);
                }else{
                    String strTime = ""+(nTime / ONE_MINITE_TIME);
                    timeTxt = strTime + " minutes";
                }
                settingItemList.add(timeTxt);
            }
            this.owner = owner;
        }

        @Override
        public int getItemCount() {
            return settingItemList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            if (viewHolder instanceof TimeSettingItem) {
                TimeSettingItem timeSettingItem = (TimeSettingItem) viewHolder;
                final int time = getArrCheckIntervalSeconds()[i];
                final String txt = settingItemList.get(i);
                timeSettingItem.title.setText(txt);
                // Focusing the row whose seconds equal the stored interval lets D-pad navigation
                // start on the current choice.
                if (MirrorApplication.getInstance().getCloudAutoUpdateInterval() == time) {
                    timeSettingItem.colorfulStrokeCard.requestFocus();
                }
                timeSettingItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Compared before the setter runs, because afterwards the two values would
                        // always match and the reschedule below would never fire.
                        boolean bUdpate = MirrorApplication.getInstance().getCloudAutoUpdateInterval() != time;
                        MirrorApplication.getInstance().setCloudAutoUpdateInterval(time);
                        CloudAccountStorage.getInstance().updateAndSaveAccount(mCloudAccountInfo);
                        timeSettingItem.colorfulStrokeCard.requestFocus();
                        owner.dismiss();
                        // Picking the interval already in use still saves and closes the dialog,
                        // but does not restart the refresh timer.
                        if(bUdpate) {
                            CloudAutoUpdateManager.getInstance().updateAutoRefreshWithDefaultDelay(mCloudAccountInfo);
                        }

                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_setting_item, viewGroup, false);
            return new TimeSettingItem(item, owner);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        // getDialog() is used here, so the fragment has to be shown as a dialog. The content frame
        // is passed only to supply layout params; the inflated view is returned for the fragment
        // to attach. The window is made full screen and centered, with a 0.35 dim behind it.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        View mainView = inflater.inflate(R.layout.dialog_select_interval_time, window.findViewById(android.R.id.content), false);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    private void viewInit(View view) {
        // Must run before the adapter is created, because the adapter constructor picks its
        // interval array through this flag.
        mIsUseForTest = MirrorApplication.getInstance().isCloudUpdateTimeOpen();

        content = view.findViewById(R.id.dialog_content);
        // Needs content assigned first, since rotationView reads its layout params.
        rotationView();
        mIntervalTimeAdapter = new IntervalTimeAdapter(this);
        RecyclerView settingRecyclerView = view.findViewById(R.id.setting_activity_RecyclerView);
        settingRecyclerView.setAdapter(mIntervalTimeAdapter);
        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(view.getContext());
        linearlayoutManager.setOrientation(RecyclerView.VERTICAL);
        settingRecyclerView.setLayoutManager(linearlayoutManager);
    }


    class TimeSettingItem extends RecyclerView.ViewHolder {
        TextView title;
        ColorfulStrokeCard colorfulStrokeCard;
        SelectIntervalTimeDialog owner;

        public TimeSettingItem(@NonNull View itemView, SelectIntervalTimeDialog owner) {
            super(itemView);
            title = itemView.findViewById(R.id.time_item_txt);
            colorfulStrokeCard = itemView.findViewById(R.id.time_item);
            this.owner = owner;
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Rotates the dialog content by the app's stored angle in degrees; at 0 it leaves the layout
     * untouched. The existing params are set back on the view before the rotation is applied.
     */
    protected void rotationView() {
        int angle = MirrorApplication.getInstance().getAngle();
        if (angle == 0) {
            return;
        }

        FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) content.getLayoutParams(); //取控件当前的布局参数

        content.setLayoutParams(linearParams);
        content.setRotation(angle);
    }
}
