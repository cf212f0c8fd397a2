package com.zenvozo.cm_cloud;

import androidx.room.Room;

import com.zenvozo.carrymap.sdk.SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Manager of thumbnails. Creates an instance of the database, downloads images from the server.
 */
public class ThumbnailManager extends Manager {

    /**
     * Created on first use by getDatabase() and reused for the rest of the process.
     */
    private static ThumbnailDatabase database;

    /**
     * Lazily builds the Room database named "database" in the SDK context and returns the same
     * instance on every later call.
     */
    public static ThumbnailDatabase getDatabase() {
        if (database == null) {
            database = Room
                    .databaseBuilder(SDK.getContext(), ThumbnailDatabase.class, "database")
                    .build();
        }
        return database;
    }

    public ThumbnailManager(Cloud cloud) {
        super(cloud);
    }

    /**
     * Загружает миниатюры и сохраняет их в локальном хранилище.
     * @param ids идентификаторы миниатюр.
     * @param sessionId идентификатор сессии.
     */
    public ResponseData<ThumbnailsResponse> loadThumbnails(String ids, String sessionId) throws InterruptedException {
        // Without a cloud there is no server URL, so nothing is requested and null is returned
        // instead of a ResponseData.
        if (this.cloud == null)
            return null;

        Call<ThumbnailsResponse> thumbnailCall = getApi(this.cloud.getUrl()).getThumbnail(ids, new ClientInfo(getContext(), sessionId));
        ResponseData<ThumbnailsResponse> responseData = execute(new ServerRequest<>(thumbnailCall));
        ThumbnailsResponse thumbnailsResponse = responseData.getResponse();
        // Items are stored locally before returning, so getThumbnail can serve them by id
        // afterwards. getItems() is never null, so a response without items saves nothing; a
        // failed request has no response and saves nothing either.
        if (thumbnailsResponse != null)
            saveThumbnails(thumbnailsResponse.getItems());
        return responseData;
    }

    /**
     * Возвращает миниатюру по заданному идентификатору.
     * @param thumbnailsId идентификатор миниатюры.
     * @return миниатюра.
     */
    public ThumbnailItem getThumbnail(String thumbnailsId) {
        ThumbnailItemDao thumbnailItemDao = getDatabase().thumbnailItemDao();
        // Reads only the local store filled by loadThumbnails, never the server.
        return thumbnailItemDao.getById(thumbnailsId);
    }

    /**
     * Downloads a thumbnail by its id into the given file.
     *
     * @param id                      thumbnail id
     * @param destinationFileName     destination file
     * @return the destination file
     * @throws IOException if there is no cloud or the download fails
     */
    public File downloadThumbnail(String id, File destinationFileName) throws IOException {
        // Without a cloud this fails with an IOException that carries no message.
        if (cloud == null)
            throw new IOException();

        // The file is opened, and so created or truncated, before the request, so a failed
        // download can leave it empty or partly written.
        FileOutputStream destinationOutputStream = new FileOutputStream(destinationFileName);
        FileDownloader fileDownloader = new FileDownloader(destinationOutputStream);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        Retrofit.Builder builder = new Retrofit.Builder().client(okHttpClient);

        Call<ResponseBody> downloadCall = getApi(cloud.getUrl()).downloadThumbnail(id);
        ResponseData<ResponseBody> result = fileDownloader.download(downloadCall);
        // A failed download is reported as an IOException carrying the error text from the result.
        if (!result.isSuccess())
            throw new IOException(result.getError());

        return destinationFileName;
    }

    /**
     * Сохраняет миниатюры в локальном хранилище: новые добавляет, существующие обновляет.
     */
    private void saveThumbnails(List<ThumbnailItem> thumbnailItems) {
        ThumbnailItemDao thumbnailItemDao = getDatabase().thumbnailItemDao();
        for (ThumbnailItem thumbnail : thumbnailItems) {
            // Insert-or-update by id. If one response holds the same id twice, the later item
            // overwrites the earlier one.
            ThumbnailItem updateThumbnail = thumbnailItemDao.getById(thumbnail.getId());
            if (updateThumbnail != null)
                thumbnailItemDao.update(thumbnail);
            else
                thumbnailItemDao.insert(thumbnail);
        }
    }

}
