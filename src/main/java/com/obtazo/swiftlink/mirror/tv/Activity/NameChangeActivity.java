/*
 * Lets the user rename the device used for mirroring by picking one of five suggested names,
 * typing a custom name in a dialog, or restoring the name from CommonUtils.getDeviceName. initData
 * looks up the views, fills the five suggestion slots through refreshSuggestions and only then
 * binds clicks, so nameOptions holds five entries by the time a suggestion card can be clicked.
 * Every route ends in saveName, which removes spaces, stores the name in MirrorApplication, tells
 * MirrorManager on a background thread and closes the screen. An empty result shows a toast
 * instead and keeps the screen open.
 */
package com.obtazo.swiftlink.mirror.tv.Activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.CommonUtils;
import app.util.ToastUtil;

public class NameChangeActivity extends BaseActivity2 implements View.OnClickListener {

    protected TextView nameText1;
    protected TextView nameText2;
    protected TextView nameText3;
    protected TextView nameText4;
    protected TextView nameText5;
    protected ColorfulStrokeCard nameCard1;
    protected ColorfulStrokeCard nameCard2;
    protected ColorfulStrokeCard nameCard3;
    protected ColorfulStrokeCard nameCard4;
    protected ColorfulStrokeCard nameCard5;
    protected ColorfulStrokeCard refreshCard;
    protected ColorfulStrokeCard customizeCard;
    protected ColorfulStrokeCard restoreCard;

    /**
     * Holds the five names shown in nameText1 to nameText5, in the same order; onClick reads index
     * 0 to 4 from it, so it must be refilled with exactly five entries whenever it is cleared.
     */
    private ArrayList<String> nameOptions = new ArrayList<>();
    /**
     * Which group of five suggestion strings refreshSuggestions loads next; it cycles 0 to 4 and
     * then back to 0.
     */
    private int suggestionIndex = 0;

    /**
     * 初始化视图，获取并设置界面上的各种视图元素，并尝试让第一个命名建议项获取焦点
     */
    protected void initViews5() {
        nameCard1 = findViewById(R.id.name_item_1);
        nameCard2 = findViewById(R.id.name_item_2);
        nameCard3 = findViewById(R.id.name_item_3);
        nameCard4 = findViewById(R.id.name_item_4);
        nameCard5 = findViewById(R.id.name_item_5);
        nameText1 = findViewById(R.id.name_item_1_text);
        nameText2 = findViewById(R.id.name_item_2_text);
        nameText3 = findViewById(R.id.name_item_3_text);
        nameText4 = findViewById(R.id.name_item_4_text);
        nameText5 = findViewById(R.id.name_item_5_text);

        // 刷新、自定义和恢复按钮
        refreshCard = findViewById(R.id.name_item_refresh);
        customizeCard = findViewById(R.id.name_item_customization);
        restoreCard = findViewById(R.id.name_item_restore);

        // 将焦点设置给第一个命名建议项
        try {
            nameCard1.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理按钮或命名建议项的点击事件
    @Override
    public void onClick(View v) {
        // saveName also accepts null and reports it the same way as an empty name.
        String newName = null;

        // Suggestion cards map to nameOptions index 0 to 4; refresh and customize return without
        // saving, and the dialog saves on its own through its confirm button.
        switch (v.getId()) {
            case R.id.name_item_1:
                newName = nameOptions.get(0);
                break;
            case R.id.name_item_2:
                newName = nameOptions.get(1);
                break;
            case R.id.name_item_3:
                newName = nameOptions.get(2);
                break;
            case R.id.name_item_4:
                newName = nameOptions.get(3);
                break;
            case R.id.name_item_5:
                newName = nameOptions.get(4);
                break;
            case R.id.name_item_refresh:
                // 刷新命名建议list
                refreshSuggestions();
                return;
            case R.id.name_item_customization:
                // 自定义命名
                showNameInputDialog(this);
                return;
            case R.id.name_item_restore:
                // 恢复默认名
                newName = CommonUtils.getDeviceName(this);
                break;
            default:
                return;
        }
        saveName(newName);
    }

    // 验证输入字符是否合法（只包含汉字、英文字母、数字、单引号和空格）
    private boolean isValidName(String name) {
        for (char c : name.toCharArray()) {
            if (!((c >= 0x4E00 && c <= 0x9FA5) ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') || c == '\'' || c == ' ' ||
                    (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    // 过滤掉不合法的字符
    public static String stripInvalidChars(String input) {
        // Matches any single character outside the allowed set, so replaceAll deletes each
        // disallowed character; for example "Living-Room TV!" becomes "LivingRoom TV".
        String regex = "[^a-zA-Z0-9\u4e00-\u9fa5' ]"; // Regex to match invalid characters
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll(""); // Replaces all invalid characters with an empty string
    }

    // 保存新的设备名称
    private void saveName(@Nullable  String newName) {
        // Null and "" both fall to the else branch with the empty-name toast.
        if (newName != null && !newName.equals("")) {
            // Spaces are removed before storing, so "My TV" is saved as "MyTV", and a name made
            // only of spaces ends up empty and is rejected below.
            newName = newName.replace(" ", "");
            if(newName.length() == 0){
                // 显示名字为空的提示信息
                ToastUtil.getInstance().showShortToast(R.string.name_cannot_be_empty, NameChangeActivity.this);
                return;
            }
            // 更新设备名称并通知镜像服务
            MirrorApplication.getInstance().setDeviceName(newName);
            // Runs the notification off the UI thread; the toast and finish below do not wait for
            // it.
            new Thread() {
                public void run() {
                    // 通知镜像服务设备名称已更改
                    MirrorManager.getInstance().onDeviceNameChanged();
                }
            }.start();

            ToastUtil.getInstance().showShortTextToast(getString(R.string.name_modification_successful), NameChangeActivity.this);
            // The screen closes only after a successful save; a rejected name keeps it open for
            // another try.
            NameChangeActivity.this.finish();
        }else{
            // 显示名字为空的提示信息
            ToastUtil.getInstance().showShortToast(R.string.name_cannot_be_empty, NameChangeActivity.this);
        }
    }

    // 刷新命名建议列表，轮流显示不同的命名建议
    private void refreshSuggestions() {
        nameOptions.clear();
        // Loads the group chosen by suggestionIndex, then advances the index. The first call shows
        // the name_1 group and leaves the index at 1; after the name_5 group it wraps back to 0.
        // The modulo keeps the index in 0 to 4, so no default case is reached.
        switch (suggestionIndex) {
            case 0:
                nameOptions.add(getString(R.string.name_1_1));
                nameOptions.add(getString(R.string.name_1_2));
                nameOptions.add(getString(R.string.name_1_3));
                nameOptions.add(getString(R.string.name_1_4));
                nameOptions.add(getString(R.string.name_1_5));
                break;
            case 1:
                nameOptions.add(getString(R.string.name_2_1));
                nameOptions.add(getString(R.string.name_2_2));
                nameOptions.add(getString(R.string.name_2_3));
                nameOptions.add(getString(R.string.name_2_4));
                nameOptions.add(getString(R.string.name_2_5));
                break;
            case 2:
                nameOptions.add(getString(R.string.name_3_1));
                nameOptions.add(getString(R.string.name_3_2));
                nameOptions.add(getString(R.string.name_3_3));
                nameOptions.add(getString(R.string.name_3_4));
                nameOptions.add(getString(R.string.name_3_5));
                break;
            case 3:
                nameOptions.add(getString(R.string.name_4_1));
                nameOptions.add(getString(R.string.name_4_2));
                nameOptions.add(getString(R.string.name_4_3));
                nameOptions.add(getString(R.string.name_4_4));
                nameOptions.add(getString(R.string.name_4_5));
                break;
            case 4:
                nameOptions.add(getString(R.string.name_5_1));
                nameOptions.add(getString(R.string.name_5_2));
                nameOptions.add(getString(R.string.name_5_3));
                nameOptions.add(getString(R.string.name_5_4));
                nameOptions.add(getString(R.string.name_5_5));
                break;
        }
        suggestionIndex = (suggestionIndex + 1) % 5;

        // 更新 UI 显示命名建议
        nameText1.setText(nameOptions.get(0));
        nameText2.setText(nameOptions.get(1));
        nameText3.setText(nameOptions.get(2));
        nameText4.setText(nameOptions.get(3));
        nameText5.setText(nameOptions.get(4));
    }

    // 显示自定义名称输入对话框
    private void showNameInputDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        View inflate = View.inflate(context, R.layout.dialog_input_name, null);
        TextInputLayout textInputLayout = inflate.findViewById(R.id.input_name_text_layout);
        final TextInputEditText textInputEditText = inflate.findViewById(R.id.input_name_text_edit);
        ColorfulStrokeCard confirmButton = inflate.findViewById(R.id.input_name_confirm);
        ColorfulStrokeCard cancelButton = inflate.findViewById(R.id.input_name_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid text leaves the dialog open without a message. Valid text is passed to
                // saveName and the dialog is dismissed even when saveName rejects it as empty
                // after removing spaces.
                if (isValidName(textInputEditText.getText().toString())) {
                    saveName(textInputEditText.getText().toString());
                    dialog.dismiss();
                }
            }
        });

        // The strip filter runs before the 20-character LengthFilter, so disallowed characters are
        // dropped before the length is counted. The filter returns the whole stripped source,
        // which replaces the inserted text.
        textInputEditText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence strippedName = stripInvalidChars(source.toString());
                Log.e("", "filter: " + source + "     " + strippedName);
                return strippedName;
            }
        }, new InputFilter.LengthFilter(20)});

        // Set after the filters are installed, so the current device name also passes through them
        // and may appear stripped and cut to 20 characters.
        textInputEditText.setText(MirrorApplication.getInstance().getDeviceName());
        dialog.setContentView(inflate);
        dialog.show();
    }

    @Override
    protected void initListeners() {
        // Fills the suggestion slots here, before initData binds the click listeners.
        nameCard1.requestFocus();
        refreshSuggestions();
    }

    @Override
    protected int getContentLayoutId() {
        // The landscape flag from MirrorApplication picks the layout; both layouts must provide
        // every id looked up in initViews5 and bindClickListeners.
        if(MirrorApplication.getInstance().isLandscape()){
            return R.layout.activity_name_change;
        }else{
            return R.layout.activity_name_change_portrait;
        }
    }
    /**
     * 初始化视图、命名建议和点击监听器。
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        // Order matters: views are looked up first, then the suggestions are filled, and the
        // listeners are bound last.
        super.initData(savedInstanceState);
        initViews5();
        initListeners();
        bindClickListeners();
    }

    private void bindClickListeners() {
        nameCard1.setOnClickListener(this);
        nameCard2.setOnClickListener(this);
        nameCard3.setOnClickListener(this);
        nameCard4.setOnClickListener(this);
        nameCard5.setOnClickListener(this);
        refreshCard.setOnClickListener(this);
        customizeCard.setOnClickListener(this);
        restoreCard.setOnClickListener(this);
        // The back control only closes the screen and saves nothing.
        findViewById(R.id.name_change_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NameChangeActivity.this.finish();
            }
        });
    }
}
