package com.zenvozo.cm_cloud;

import java.io.IOException;

/**
 * Receives the downloader itself, so a listener can cancel it.
 */
public interface DownloaderProgressListener {

    /**
     * Вызываетмся при изменении прогресса загрузки
     */
    void progressChanged(FileDownloader downloader) throws IOException;

}
