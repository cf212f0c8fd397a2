/*
 * Copies or moves a GeoPackage source into a destination as a background task and returns the
 * pasted source. The isMove flag, fixed at construction, chooses both the dialog text shown before
 * the work and the failure message, and the paste itself is delegated to the source. The dialog
 * opened in the pre-execute hook is closed in the finish hook.
 */
package com.zenvozo.cm_share;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_dialog.DialogsController;
import com.zenvozo.web_utils.stream.Percent;

import java.io.FileNotFoundException;

/**
 * Task created to perform copy or paste file operation on background thread.
 */

public class PasteTask extends Task<Void, Percent, Result<GpkgSource>> {
    private final DialogsController dialogsController;
    private final FileSource destination;
    private final GpkgSource source;
    private final int messageResId;
    private final boolean isMove;

    public PasteTask(IShareAccessory shareAccessory, FileSource destination, GpkgSource source, boolean isMove) {
        super(shareAccessory.getDisposeBag());
        dialogsController = IShareAccessoryKt.getDialogsController(shareAccessory);
        this.destination = destination;
        this.source = source;
        this.isMove = isMove;
        // Example: isMove true shows the moving message, and false shows the copying message.
        this.messageResId = isMove ? R.string.msg_moving : R.string.msg_copying;
    }

    @Override
    protected void onPreExecute() {
        try {
            dialogsController.showTask(this, ADE.getString(messageResId));
        } catch (Exception ignore) {
        }
    }

    @Override
    protected Result<GpkgSource> onBackground(Void... params) throws InterruptedException {
        try {
            return new Result<>(source.paste(destination, isMove));
        } catch (InterruptedException i) {
            // Rethrown so that interruption still ends the task; without this clause the generic
            // catch below would turn it into a failure message.
            throw i;
        } catch (FileNotFoundException e) {
            // A missing source gets an attention message naming the source's pointer, unlike the
            // other failures.
            String message = ADE.getString(R.string.msg_source_not_found, source.getPointer());
            return new Result<>(new Message(R.string.header_attention, message));
        } catch (Exception e) {
            int resId = isMove ? R.string.msg_failed_move_operation : R.string.msg_failed_copy_operation;
            return new Result<>(new Message(R.string.header_sorry, resId));
        }
    }

    @Override
    protected void onFinished(Result<GpkgSource> result) {
        if (dialogsController != null) {
            dialogsController.hideTask();
        }
    }

    @Override
    protected void onProgressUpdate(Percent... values) {

    }
}
