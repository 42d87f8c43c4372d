/*
 * Keeps one current loading dialog and one auto-dismiss Timer in static fields. Each show method
 * first calls dismissDialog, then creates and shows a new HttpDialog. Timed variants schedule a
 * task that hands the close to the main thread through dismissOnMainThread. That method compares
 * dialog identity, so a timer left over from an older dialog cannot close a newer one.
 * showConfirmDialog is separate: its MessageDialog is not tracked, and its result reaches the
 * callback through the shared confirmed flag.
 */
package com.belberex.hp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belberex.hp.R;
import com.belberex.hp.core.callback.ConfirmCallback;
import com.belberex.hp.view.dialog.BaseDialog;
import com.belberex.hp.view.dialog.HttpDialog;
import com.belberex.hp.view.dialog.MessageDialog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * 弹窗显示管理
 *
 */
public class DialogManager {

    /**
     * The dialog that the show and dismiss methods act on; each show method replaces it.
     */
    private static HttpDialog loadingDialog;
    /**
     * A Timer runs tasks on its own background thread, which is why dismissal is posted to the
     * main looper.
     */
    private static Timer dismissTimer;

    /**
     * In milliseconds, so showLoading closes itself after 100 seconds.
     */
    private static int defaultTimeout = 100000;

    /**
     * Shared by every confirm dialog. It holds the value from the last button tapped and is not
     * reset when a new dialog opens.
     */
    private static boolean confirmed = false;

    /**
     * 显示默认提示弹窗，超时后自动关闭
     */
    public static void showLoading(Activity activity) {
        if (activity != null) {
            // Cancels any pending timer and closes a showing dialog before the new one replaces
            // it.
            dismissDialog();
            loadingDialog = new HttpDialog(activity).setMessage(activity.getResources().getString(R.string.dialog_msg_take_picture));
            loadingDialog.showDialog();
            loadingDialog.setCancelable(true);
            // dismissDialog has already cancelled this timer; this step also clears the reference.
            if (dismissTimer != null) {
                dismissTimer.purge();
                dismissTimer.cancel();
                dismissTimer = null;
            }
            dismissTimer = new Timer();
            // Captured so the task can check that this dialog is still the current one when it
            // fires.
            final HttpDialog dialog = loadingDialog;
            dismissTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    dismissOnMainThread(dialog, null);
                }
            }, defaultTimeout);
        }
    }

    /**
     * No timer is set, so the dialog stays until it is dismissed explicitly.
     */
    public static void showMessage(Activity activity, String message) {
        if (activity != null) {
            dismissDialog();
            loadingDialog = new HttpDialog(activity).setMessage(message);
            loadingDialog.setCancelable(true);
            loadingDialog.showDialog();
        }
    }

    /**
     * 显示弹窗
     *
     * @param message  弹窗信息
     */
    public static void showTimedDialog(Activity activity, String message, boolean cancelable, long timeout) {
        if (activity != null) {
            dismissDialog();
            loadingDialog = new HttpDialog(activity).setMessage(message);
            loadingDialog.setCancelable(cancelable);
            loadingDialog.showDialog();
            // timeout is in milliseconds, as Timer.schedule expects.
            dismissTimer = new Timer();
            final HttpDialog dialog = loadingDialog;
            dismissTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    dismissOnMainThread(dialog, null);
                }
            }, timeout);
        }
    }

    /**
     * 显示带回调的弹窗
     *
     * @param msg      弹窗信息
     */
    public static void showDialogWithCallback(Activity activity, String msg, final ConfirmCallback callback, long timeout) {
        if (activity != null) {
            dismissDialog();
            loadingDialog = new HttpDialog(activity).setMessage(msg);
            loadingDialog.setCancelable(true);
            loadingDialog.showDialog();
            dismissTimer = new Timer();
            final HttpDialog dialog = loadingDialog;
            dismissTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    dismissOnMainThread(dialog, callback);
                }
            }, timeout);
        }
    }

    /**
     * 判断dialog是否在显示中
     *
     * @return boolean
     */
    public static boolean isShowing() {
        return (loadingDialog != null && loadingDialog.isShowing());
    }

    /**
     * 关闭当前弹窗
     */
    public static void dismissDialog() {
        // A cancelled Timer cannot accept new tasks, which is why each timed show creates a fresh
        // one. purge drops the cancelled tasks from its queue.
        if (dismissTimer != null) {
            dismissTimer.purge();
            dismissTimer.cancel();
        }
        // A dialog that is not showing is left in the field.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * A timeout's work, on the main thread: the dialog is closed only while it is still the current
     * one, then the callback, if any, is called.
     */
    private static void dismissOnMainThread(final HttpDialog dialog, final ConfirmCallback callback) {
        // TimerTask runs on the Timer thread, but dialog calls and the callback must run on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog == dialog) {
                    dismissDialog();
                }
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }

    /**
     * 关闭当前弹窗并设置回调
     */
    public static void dismissWithCallback(final ConfirmCallback callback) {
        // A dialog already dismissed or cancelled fires no dismiss listener, so the callback runs
        // at once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // The listener is set before dismiss so that it fires for this close. The callback
            // runs 200 ms later on the thread that delivers onDismiss. callback must be non-null
            // in both branches.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            callback.onConfirm();
                        }
                    }, 200);
                }
            });
            loadingDialog.dismiss();
            loadingDialog = null;
        } else {
            callback.onConfirm();
        }
    }

    public static void showConfirmDialog(Activity activity,
                                         Map<String, String> msg, boolean canCancle,
                                         final ConfirmCallback callback) {

        if (activity != null) {

            // Reads the keys "title" and "content"; a missing key passes null.
            MessageDialog dialog = new MessageDialog(activity, msg.get("title"), msg.get("content"));

            dialog.setPositiveButton(activity.getString(R.string.message_dialog_confirm),
                    new BaseDialog.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog, View view) {
                            confirmed = true;
                        }
                    });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Reports whatever confirmed holds at the moment the dialog closes.
                    if (callback != null)
                        callback.onResult(confirmed);
                }
            });

            // Without canCancle, only the confirm button is added.
            if (canCancle) {
                dialog.setNegativeButton(activity.getString(R.string.message_dialog_cancle),
                        new BaseDialog.OnDialogButtonClickListener() {

                            @Override
                            public void onClick(Dialog dialog, View view) {
                                confirmed = false;
                            }
                        });
            }

            // The dialog cannot be cancelled with the back key or an outside tap.
            dialog.setCancelable(false);
            dialog.showDialog();
        }

    }
}
