/*
 * Shows a full-screen dialog that lists the video codec names from CodecFactory and stores the
 * chosen name in MirrorApplication. viewInit finds the content view, applies rotation, then builds
 * CodecAdapter and a vertical RecyclerView. Binding focuses the row whose name matches the stored
 * codec, ignoring case, and a click saves that name and closes the dialog.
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

import codec.CodecFactory;

import java.util.ArrayList;

public class SelectVideoCodecDialog extends DialogFragment implements View.OnClickListener {

    private ConstraintLayout content;
    private CodecAdapter codecAdapter;

    public SelectVideoCodecDialog() {

    }

    class CodecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<String> settingItemList = new ArrayList<>();
        SelectVideoCodecDialog owner;

        public CodecAdapter(SelectVideoCodecDialog owner) {
            settingItemList.clear();
            // The rows shown are whatever CodecFactory.getCodecNames() returns; the list built at
            // field initialisation is replaced here, so row count and order follow that result.
            settingItemList = CodecFactory.getCodecNames();
            this.owner = owner;
        }

        @Override
        public int getItemCount() {
            return settingItemList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            if (viewHolder instanceof CodecSettingItem) {
                CodecSettingItem codecSettingItem = (CodecSettingItem) viewHolder;
                String str = settingItemList.get(i);
                codecSettingItem.title.setText(str);
                // The match ignores case, so a stored "h264" focuses a row titled "H264"; if no
                // name matches, no row gets focus from here.
                if (MirrorApplication.getInstance().getVideoCodecName().equalsIgnoreCase(str)) {
                    codecSettingItem.colorfulStrokeCard.requestFocus();
                }
                codecSettingItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is stored on every click, even when unchanged, and nothing else
                        // is restarted after the dialog closes.
                        MirrorApplication.getInstance().setVideoCodecName(str);
                        codecSettingItem.colorfulStrokeCard.requestFocus();
                        owner.dismiss();
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.codec_setting_item, viewGroup, false);
            return new CodecSettingItem(item, owner);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        // getDialog() must be non-null, so this fragment is shown as a dialog. The window is made
        // full screen and centered with a 0.35 dim, and the content frame only supplies layout
        // params for inflation.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        View mainView = inflater.inflate(R.layout.dialog_select_video_codec, window.findViewById(android.R.id.content), false);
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
        content = view.findViewById(R.id.dialog_content);
        // Runs after content is found, since rotationView reads and reapplies its layout params.
        rotationView();
        codecAdapter = new CodecAdapter(this);
        RecyclerView settingRecyclerView = view.findViewById(R.id.setting_activity_RecyclerView);
        settingRecyclerView.setAdapter(codecAdapter);
        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(view.getContext());
        linearlayoutManager.setOrientation(RecyclerView.VERTICAL);
        settingRecyclerView.setLayoutManager(linearlayoutManager);
    }


    /**
     * The holder keeps the title and the focusable card so that binding and the click handler
     * reach them without new view lookups.
     */
    class CodecSettingItem extends RecyclerView.ViewHolder {
        TextView title;
        ColorfulStrokeCard colorfulStrokeCard;
        SelectVideoCodecDialog owner;

        public CodecSettingItem(@NonNull View itemView, SelectVideoCodecDialog owner) {
            super(itemView);
            title = itemView.findViewById(R.id.codec_item_txt);
            colorfulStrokeCard = itemView.findViewById(R.id.codec_item);
            this.owner = owner;
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Rotates the content by the app-wide angle in degrees; an angle of 0 returns early and leaves
     * the layout as inflated.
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
