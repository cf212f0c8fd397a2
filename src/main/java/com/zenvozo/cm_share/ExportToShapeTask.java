/*
 * Exports one GeoPackage data set to shapefile output, then packs that output into a ZIP in the
 * app's temp directory and reports the ZIP as the result. The flow matches the other export tasks:
 * a task dialog is shown before the work, the export and zip run in the background hook, and the
 * dialog is hidden when it finishes. Failures come back as message Results, not exceptions.
 */
package com.zenvozo.cm_share;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.zip.ZipUtils;
import com.zenvozo.carrymap.sdk.shapeFile.ShapeFile;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_basic.BasicFileType;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_dialog.DialogsController;
import com.zenvozo.web_utils.util.code.Reduction;

import java.io.File;
import java.io.IOException;

/**
 * Task created to export GeoPackage feature class to *.shp file format on background thread.
 */

public class ExportToShapeTask extends Task<Void, Void, Result<File>> {
    private final DialogsController dialogsController;
    private final GpkgSource source;
    private final File file;

    public ExportToShapeTask(IShareAccessory shareAccessory, GpkgSource source, File file) {
        super(shareAccessory.getDisposeBag());
        dialogsController = IShareAccessoryKt.getDialogsController(shareAccessory);
        this.source = source;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        try {
            dialogsController.showTask(this, ADE.getString(R.string.msg_exporting));
        } catch (Exception ignore) {
        }
    }

    @Override
    protected Result<File> onBackground(Void... params) throws InterruptedException {
        try {
            ShapeFile.exportToShape(source.getFile(), file, false, source.getDataSetName());
            // The ZIP name is the output file's name, a dot and the ZIP extension, placed under
            // the temp directory.
            File zipFile = new File(AppDirectories.temp, Reduction.join(".", file.getName(), BasicFileType.ZIP.getExt()));
            ZipUtils.zip(file, zipFile);
            return new Result<>(zipFile);
        } catch (IOException e) {
            // I/O errors get the read-failed message, and any other exception falls through to the
            // export-failed message below.
            return new Result<>(new Message(R.string.header_sorry, R.string.msg_read_failed));
        } catch (Exception e) {
            return new Result<>(new Message(R.string.header_sorry, R.string.msg_export_failed));
        }
    }

    @Override
    protected void onFinished(Result<File> result) {
        if (dialogsController != null) {
            dialogsController.hideTask();
        }
    }
}
