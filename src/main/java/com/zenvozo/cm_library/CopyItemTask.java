/*
 * Copies the file behind a FileSource into AppDirectories.local on a background task under a free
 * name. It returns a valid Result on success, or an invalid Result carrying an import-failed
 * message.
 */
package com.zenvozo.cm_library;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.ade.core.util.file.data.FileData;
import com.zenvozo.ade.core.validation.validator.Result;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.cm_basic.AppDirectories;

import java.io.File;
import java.io.IOException;

public class CopyItemTask extends Task<Void, Void, Result> {
    private FileSource source;

    protected CopyItemTask(FileSource source, DisposeHelper disposeHelper) {
        super(disposeHelper);
        this.source = source;
    }

    @Override
    protected Result onBackground(Void... params) throws InterruptedException {
        File file;
        try {
            // Keeps only the last path segment of the source name, so the copy lands directly in
            // the local directory and not in a subfolder.
            file = new File(source.getFile().getName());
            file = new File(AppDirectories.local,
                    file.getName());
            file = FileUtils.getFreeName(file);
            FileUtils.write(
                    new FileData(source.getFile()), file, 1024);
        } catch (InterruptedException ex) {
            throw ex;
        } catch (IOException ex) {
            return Result.invalid(new Message(R.string.header_sorry, R.string.msg_import_failed));
        }
        return Result.valid();
    }
}
