/*
 * Wraps a request with a storage-backed copy of the last response that was written. The response
 * version decides when that copy is replaced. A network result is stored only when it is
 * successful and its version differs. Otherwise, or when the network fails, the cached item is
 * returned together with a message.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Storage;

import java.io.IOException;

public class CachedRequest<Type extends VersionResponse> implements IRequest<Type> {

    private final IRequest<Type> request;
    private final Storage<Type> storage;

    public CachedRequest(IRequest<Type> request, Storage<Type> storage) {
        this.request = request;
        this.storage = storage;
    }

    protected IRequest<Type> getRequest() {
        return request;
    }

    protected Storage<Type> getStorage() {
        return storage;
    }

    @Override
    public ResponseData<Type> execute() throws InterruptedException, IOException {
        Type cachedItem = readItem();
        String cachedVersion = cachedItem == null ? null: cachedItem.getVersion();
        try {
            ResponseData<Type> response = request.execute();
            Type item = response.getResponse();
            // A failed response, or a successful one whose version matches the cache ignoring
            // case, is replaced by the cached item. That item is null if nothing was cached. The
            // message holds the server's error details or stays empty.
            if (item.isSuccess() && (cachedVersion == null || !cachedVersion.equalsIgnoreCase(item.getVersion()))) {
                writeItem(item);
            } else {
                String message = "";
                if(item.getError() != null)
                    message = item.getError().getDetails();
                response = new ResponseData<>(cachedItem, message);
            }
            return response;
        } catch (IOException e) {
            // With no cached item the I/O failure propagates. With one, the cached item is
            // returned with the check-connection message.
            if (cachedItem == null) {
                throw e;
            }
            return new ResponseData<>(cachedItem, ADE.getString(R.string.msg_check_connection));
        }
    }

    @Override
    public void cancelTask() {
        request.cancelTask();
    }
    
    /**
     * Any read failure is treated as an empty cache.
     */
    protected Type readItem() {
        try {
            return storage.read();
        } catch (Exception e) {
            return null;
        }
    }

    protected void writeItem(Type item) {
        try {
            storage.write(item);
        } catch (Exception e) {
            /**
             * нету кеша - ну и ладно
             */
        }
    }

}
