/*
 * Shows a full-screen, dimmed dialog listing the video codec names returned by CodecFactory in a
 * vertical RecyclerView. Each row is a CodecSettingItem bound by CodecAdapter, which requests
 * focus for the row whose name matches the stored codec name, ignoring case. Clicking a row saves
 * that name in MirrorApplication and dismisses the dialog through the owner reference that the
 * adapter passes to each holder. The list is read once, when the adapter is created in viewInit.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;

import java.util.ArrayList;

import codec.CodecFactory;

/**
 * Lists the codec names from CodecFactory. Picking one stores it through setVideoCodecName and
 * closes the dialog. Clicks are handled per item, not by onClick.
 */
public class SelectVideoCodecDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Created in viewInit each time the view is built, so each new view reads the codec list
     * afresh.
     */
    CodecAdapter codecAdapter;

    private void viewInit(View view) {

        codecAdapter = new CodecAdapter(this);
        RecyclerView recyclerView = view.findViewById(R.id.setting_activity_RecyclerView);
        recyclerView.setAdapter(codecAdapter);
        // Vertical layout stacks one codec row under the next.
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.dialog_background);
        View view = inflater.inflate(R.layout.dialog_select_video_codec, window.findViewById(android.R.id.content), false);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        window.setDimAmount(0.35f);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInit(view);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Holds the title text and the focusable card of one row; the owner reference lets row code
     * reach the dialog.
     */
    class CodecSettingItem extends RecyclerView.ViewHolder {
        TextView title;
        ColorfulStrokeCard colorfulStrokeCard;
        SelectVideoCodecDialog _owner;

        public CodecSettingItem(@NonNull View itemView, SelectVideoCodecDialog owner) {
            super(itemView);
            title = itemView.findViewById(R.id.codec_item_txt);
            colorfulStrokeCard = itemView.findViewById(R.id.codec_item);
            _owner = owner;
        }
    }

    class CodecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The empty list is replaced right away in the constructor by the list from CodecFactory.
         */
        private ArrayList<String> settingItemList = new ArrayList<>();
        SelectVideoCodecDialog _owner;

        public CodecAdapter(SelectVideoCodecDialog owner) {
            settingItemList = CodecFactory.getCodecNames();
            _owner = owner;
        }

        @Override
        public int getItemCount() {
            return settingItemList.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // This check always passes, since onCreateViewHolder creates no other holder type.
            if (holder instanceof CodecSettingItem) {
                final CodecSettingItem settingItem = (CodecSettingItem) holder;
                final String text = settingItemList.get(position);
                settingItem.title.setText(text);
                // The comparison ignores case, so a stored "ABC" still matches a listed "abc" and
                // that row takes focus, letting remote navigation start on the current choice.
                if (MirrorApplication.getInstance().getVideoCodecName().equalsIgnoreCase(text))
                    settingItem.colorfulStrokeCard.requestFocus();
                // The listener is set again on every bind, so a recycled holder captures the text
                // of the position it now shows.
                settingItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the chosen name before dismissing, so the next bind will focus
                        // this row.
                        MirrorApplication.getInstance().setVideoCodecName(text);
                        settingItem.colorfulStrokeCard.requestFocus();
                        _owner.dismiss();
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the item view to the list itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.codec_setting_item, parent, false);

            return new CodecSettingItem(itemView, _owner);
        }
    }
}
