/*
 * Shows modal confirmation and information dialogs built from app layouts, each with one or two
 * ColorfulStrokeCard buttons and a text area. Every method follows the same steps: return early if
 * an Activity context is finishing or destroyed, inflate the layout, fill in the text, rotate the
 * root view by the application's angle, create and show an AlertDialog, then replace its window
 * content with the inflated view. A button click runs the caller's listener, if one was given, and
 * dismisses the dialog. Any exception while building or showing the dialog is logged and
 * swallowed, so the caller gets no dialog rather than a crash.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.R;
import com.obtazo.swiftlink.mirror.tv.ui.ColorfulStrokeCard;

import org.apache.log4j.Logger;

public class DialogUtil {

    /**
     * Shared by every method here; failures are logged at info level, not error.
     */
    public static Logger mLogger = Logger.getLogger(DialogUtil.class);

    /**
     * Two-button dialog from dialog_continue_download in which the continue button, not cancel,
     * gets the initial focus. Either listener may be null, and that button then only dismisses. A
     * context that is not an Activity skips the lifecycle check and goes straight to the builder.
     */
    public static void showDialogCancelAndContinue(String content, Context context, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return;
                }
            }

            // The builder applies the Material light dialog theme, but what the user sees comes
            // from the inflated layout, which replaces the window content below.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated with a null parent, so its root's layout_ attributes are not
            // applied; the window size comes from setLayout below.
            View dialogView = inflater.inflate(R.layout.dialog_continue_download, null);
            // Both buttons are looked up by id in this layout. A missing id gives null, the
            // NullPointerException on requestFocus lands in the catch block, and no dialog
            // appears.
            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.btnContimue);
            ColorfulStrokeCard cancelView = dialogView.findViewById(R.id.btnCancel);
            // 默认焦点提示
            confirmView.requestFocus();
            final TextView textView = dialogView.findViewById(R.id.dialog_file_content);
            textView.setText(content);
            // View.setRotation takes degrees and by default pivots on the view's center, so the
            // whole dialog content turns by the angle MirrorApplication returns.
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            // show() comes before setContentView, so the view set below replaces the content
            // AlertDialog installs the first time it is shown.
            dialog.show();
            // 0xffffff has an alpha byte of 0, so the window background is fully transparent and
            // only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // MATCH_PARENT in both directions makes the window as large as its parent allows,
            // which leaves positioning to the layout itself.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // The caller's listener runs before dismiss, so it still sees the dialog showing and
            // receives the clicked card as its view.
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm != null)  onConfirm.onClick(v);
                    dialog.dismiss();
                }
            });

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onCancel != null)  onCancel.onClick(v);
                    dialog.dismiss();
                }
            });

        }catch (Exception e) {
            // Catches every Exception, including a NullPointerException from a missing view or
            // window, and the caller is not told that anything failed.
            mLogger.info("DialogUtil showDialogCancelAndContinue error : " + e.toString());
        }
    }

    /**
     * Same flow as above but using dialog_delete_file, and the initial focus goes to the cancel
     * button, so pressing the focused button without moving runs onCancel.
     */
    public static void showDialogConfirmAndCancel(String content, Context context, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_delete_file, null);

            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.delete_confirm);
            ColorfulStrokeCard cancelView = dialogView.findViewById(R.id.delete_cancel);

            // 默认焦点提示
            cancelView.requestFocus();
            final TextView textView = dialogView.findViewById(R.id.dialog_delete_file_content);
            textView.setText(content);
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm != null)  onConfirm.onClick(v);
                    dialog.dismiss();
                }
            });

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onCancel != null)  onCancel.onClick(v);
                    dialog.dismiss();
                }
            });

        }catch (Exception e) {
            mLogger.info("DialogUtil showDialogConfirmAndCancel error : " + e.toString());
        }
    }

    /**
     * Overload that also fills the title TextView of dialog_delete_file; the overload above leaves
     * the layout's own title text in place.
     */
    public static void showDialogConfirmAndCancel(String title, String content, Context context, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_delete_file, null);

            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.delete_confirm);
            ColorfulStrokeCard cancelView = dialogView.findViewById(R.id.delete_cancel);

            // 默认焦点提示
            cancelView.requestFocus();
            final TextView textView = dialogView.findViewById(R.id.dialog_delete_file_content);
            textView.setText(content);

            // A null title leaves the view blank, because TextView.setText treats null as empty
            // text.
            TextView titleView = dialogView.findViewById(R.id.dialog_delete_file_title);
            titleView.setText(title);

            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm != null)  onConfirm.onClick(v);
                    dialog.dismiss();
                }
            });

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onCancel != null)  onCancel.onClick(v);
                    dialog.dismiss();
                }
            });

        }catch (Exception e) {
            mLogger.info("DialogUtil showDialogConfirmAndCancel error : " + e.toString());
        }
    }

    /**
     * Variant for long content that uses dialog_yes_or_no_4_long_info with the same ids as the
     * other yes/no layouts (btnContimue, btnCancel, dialog_file_content) and focuses cancel first.
     */
    public static void showDialogConfirmOrCancel4LongInfo(String content, Context context, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_yes_or_no_4_long_info, null);
            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.btnContimue);
            ColorfulStrokeCard cancelView = dialogView.findViewById(R.id.btnCancel);
            // 默认焦点提示
            cancelView.requestFocus();
            final TextView textView = dialogView.findViewById(R.id.dialog_file_content);
            textView.setText(content);
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm != null)  onConfirm.onClick(v);
                    dialog.dismiss();
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onCancel != null)  onCancel.onClick(v);
                    dialog.dismiss();
                }
            });
        }catch (Exception e) {
            // Failures are logged under the showDialogYesOrNo label, so search for that label when
            // tracing this method too.
            mLogger.info("DialogUtil showDialogYesOrNo error : " + e.toString());
        }
    }

    /**
     * Yes/no dialog from dialog_yes_or_no; cancel is focused first and both listeners may be null.
     */
    public static void showDialogYesOrNo(String content, Context context, final View.OnClickListener onConfirm, final View.OnClickListener onCancel) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_yes_or_no, null);
            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.btnContimue);
            ColorfulStrokeCard cancelView = dialogView.findViewById(R.id.btnCancel);
            // 默认焦点提示
            cancelView.requestFocus();
            final TextView textView = dialogView.findViewById(R.id.dialog_file_content);
            textView.setText(content);
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onConfirm != null)  onConfirm.onClick(v);
                    dialog.dismiss();
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onCancel != null)  onCancel.onClick(v);
                    dialog.dismiss();
                }
            });
        }catch (Exception e) {
            mLogger.info("DialogUtil showDialogYesOrNo error : " + e.toString());
        }
    }

    /**
     * Resolves the string through the application instance, not the given context, then delegates.
     * An unknown resource id throws Resources.NotFoundException here, outside the delegate's try
     * block, so that exception reaches the caller.
     */
    public static Dialog showInfoDialog(int resString, Context context, final View.OnClickListener onConfirmClick) {
        String content = MirrorApplication.getInstance().getString(resString);
        return showInfoDialog(content, context, onConfirmClick);
    }

    /**
     * One-button information dialog on dialog_failed_play_video. It returns the shown Dialog so
     * the caller can dismiss it later, or null when the Activity is gone or building the dialog
     * failed.
     */
    public static Dialog showInfoDialog(String content, Context context, final View.OnClickListener onConfirmClick) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return null;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_failed_play_video, null);
            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.permission_request_confirm);
            final TextView textView = dialogView.findViewById(R.id.permission_request_content);
            textView.setText(content);
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the two-button dialogs, dismiss runs before the callback, so the
                    // dialog is already closing when the callback runs and the callback may open
                    // another one.
                    dialog.dismiss();
                    if(onConfirmClick != null)  onConfirmClick.onClick(v);
                }
            });
            return dialog;
        }catch (Exception e) {
            mLogger.info("DialogUtil showInfoDialog error : " + e.toString());
        }
        return null;
    }

    /**
     * Like showInfoDialog but reports through a dismiss listener instead of a click listener.
     * Returns true once the dialog is shown, and false when the Activity is gone or an exception
     * was caught.
     */
    public static boolean showInfoDialogWithDismiss(String content, Context context,  DialogInterface.OnDismissListener onDismiss) {
        try {
            if(context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    //如果activity都已经死掉了，就不再弹窗了
                    return false;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_failed_play_video, null);
            ColorfulStrokeCard confirmView = dialogView.findViewById(R.id.permission_request_confirm);
            final TextView textView = dialogView.findViewById(R.id.permission_request_content);
            textView.setText(content);
            dialogView.setRotation(MirrorApplication.getInstance().getAngle());
            final Dialog dialog = builder.create();
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
            dialog.getWindow().setContentView(dialogView);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Although it is attached after show(), the listener still fires on any later
            // dismissal, whether from the button or from a back-key cancel.
            dialog.setOnDismissListener(onDismiss);
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button only dismisses the dialog; any follow-up work belongs in the
                    // onDismiss listener.
                    dialog.dismiss();
                }
            });
            return true;
        }catch (Exception e) {
            mLogger.info("DialogUtil showInfoDialogWithDismiss error : " + e.toString());
        }
        return false;
    }
}
