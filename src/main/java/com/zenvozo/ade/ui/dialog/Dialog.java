package com.zenvozo.ade.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Activity;

/**
 * <p>
 * 对话框
 * </p>
 * Wraps an AlertDialog of an activity and reports how it finished to a ResultListener: the result
 * is -1 (positive), -2 (negative), -3 (neutral) or 0 (cancelled), with optional data. It is
 * disposed with the activity.
 */
public class Dialog implements View.OnClickListener, DisposeHelper.Disposable {

    private final Activity<?> activity;
    private final boolean cancelable;
    private AlertDialog alertDialog;
    private ResultListener resultListener;
    private int result;
    private Object data;
    private Object tag;
    private boolean isDispose;

    public Dialog(Activity<?> activity) {
        this(activity, true);
    }

    /**
     * @param cancelable whether back or a touch outside closes the dialog (with result 0)
     */
    public Dialog(Activity<?> activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
        activity.getActivityDisposeHelper().add(this);
    }

    public Activity<?> getActivity() {
        return activity;
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    /**
     * Puts the message's title and description on the dialog; empty ones are left out.
     */
    protected void setMessage(Message message, AlertDialog alertDialog) {
        if (!TextUtils.isEmpty(message.getTitle())) {
            alertDialog.setTitle(message.getTitle());
        }
        if (!TextUtils.isEmpty(message.getDescription())) {
            alertDialog.setMessage(message.getDescription());
        }
    }

    protected void show(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
        result = 0;
        data = null;
        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelable);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish(0, null);
            }
        });
        alertDialog.show();
    }

    public boolean isShow() {
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * Ends the dialog with a result; it closes unless the listener returns false.
     */
    public void finish(int result, Object data) {
        this.result = result;
        this.data = data;
        if (resultListener == null || resultListener.onResult(this)) {
            dismiss();
        }
    }

    /**
     * A click on a view tagged with a button id (such as AlertDialog.BUTTON_NEGATIVE) finishes
     * the dialog with that result.
     */
    @Override
    public void onClick(View view) {
        finish((Integer) view.getTag(), null);
    }

    /**
     * Closes the dialog as cancelled (result 0).
     */
    public void cancel() {
        if (isShow()) {
            alertDialog.cancel();
        }
    }

    /**
     * Closes the dialog without a result.
     */
    public void dismiss() {
        if (isShow()) {
            alertDialog.dismiss();
        }
    }

    public int getResult() {
        return result;
    }

    public Object getData() {
        return data;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public ResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void dispose() {
        isDispose = true;
        resultListener = null;
        dismiss();
        activity.getActivityDisposeHelper().remove(this);
    }

    public boolean isDispose() {
        return isDispose;
    }
}
