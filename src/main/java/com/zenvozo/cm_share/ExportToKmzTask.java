/*
 * Exports one GeoPackage data set to a KMZ file as a cancellable background task that shows a
 * progress dialog while it runs. The constructor takes the dialogs controller from the share
 * accessory. The pre-execute hook opens an "exporting" task dialog, the background hook calls the
 * KML exporter and wraps the count it returns, and the finish hook closes the dialog. A shared
 * TrackCancel links cancel() to the running export.
 */
package com.zenvozo.cm_share;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.carrymap.sdk.common.TrackCancel;
import com.zenvozo.carrymap.sdk.kml.Kml;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_dialog.DialogsController;

import java.io.File;
import java.io.IOException;

/**
 * Task created to export GeoPackage feature class to *.kmz file format on background thread.
 */

public class ExportToKmzTask extends Task<Void, Void, Result<Integer>> {
    private final DialogsController dialogsController;
    private final GpkgSource source;
    private final File file;
    /**
     * Handed to the exporter so that a cancel request can reach an export already in progress.
     */
    private final TrackCancel trackCancel;

    public ExportToKmzTask(IShareAccessory shareAccessory, GpkgSource source, File file) {
        super(shareAccessory.getDisposeBag());
        dialogsController = IShareAccessoryKt.getDialogsController(shareAccessory);
        this.source = source;
        this.file = file;
        trackCancel = new TrackCancel();
    }

    @Override
    protected void onPreExecute() {
        try {
            dialogsController.showTask(this, ADE.getString(R.string.msg_exporting));
        } catch (Exception ignore) {
        }
    }

    @Override
    protected Result<Integer> onBackground(Void... params) throws InterruptedException {
        try {
            int count = Kml.exportToKmz(file.getAbsolutePath(), source.getFile().getAbsolutePath(), trackCancel, source.getDataSetName());
            return new Result<>(count);
        } catch (IOException e) {
            // An I/O failure becomes an error message inside the Result instead of an exception.
            return new Result<>(new Message(R.string.header_sorry, R.string.msg_read_failed));
        }
    }

    @Override
    protected void onFinished(Result<Integer> result) {
        if (dialogsController != null) {
            dialogsController.hideTask();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!isCancelled() && mayInterruptIfRunning) {
            trackCancel.cancel();
        }
        return super.cancel(mayInterruptIfRunning);
    }
}
