/*
 * Loads the cloud catalog through Retrofit and keeps the last stored copy in a storage cache named
 * GetCatalog. loadCatalog reads the cache first and sends its version with the request when there
 * is one. The call runs through CachedRequest, so the cache is either updated or served as a
 * fallback. readCatalog reads only the cache.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.Storage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;

public class CatalogManager extends Manager {

    private static final String CACHE_FILE_NAME = "GetCatalog";

    public CatalogManager(Cloud cloud) {
        super(cloud);

    }

    @Override
    protected Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(CatalogItem.class, new CatalogItemAdapter())
                .create();
    }


    //====================================================================================================
    //======================= GET DATA
    //====================================================================================================

    public API getApi() {
        return getApi(cloud.getUrl());
    }

    /**
     * Returns null when no cloud is set or the cache cannot be read.
     */
    public Catalog readCatalog() {
        if (cloud == null)
            return null;
        Storage<Catalog> storage = getStorage(CACHE_FILE_NAME);
        try {
            return storage.unsafeRead();
        } catch (Exception e) {
            return null;
        }
    }


    //=================================================================================================
    //========================== LOAD
    //=================================================================================================

    public ResponseData<Catalog> loadCatalog(final String sessionKey) throws InterruptedException {
        // With no configured cloud the load ends as interrupted rather than returning empty data.
        if (cloud == null)
            throw new InterruptedException();

        Storage<Catalog> storage = getStorage(CACHE_FILE_NAME);
        Catalog cachedCatalog = null;
        try {
            // A missing or unreadable cache leaves cachedCatalog null, which selects the
            // unversioned request below.
            cachedCatalog = storage.unsafeRead();
        } catch (Exception e) {
        }

        String version = cachedCatalog == null ? null : cachedCatalog.getVersion();
        // With a cached version the versioned GetCatalog call is used, otherwise the plain one.
        // Both send the cloud folder and a ClientInfo carrying the session key.
        Call<Catalog> call = (version != null) ? getApi().getVersionCatalog(cloud.getFolderOrNull(), version, new ClientInfo(getContext(), sessionKey)) : getApi().getCatalog(cloud.getFolderOrNull(), new ClientInfo(getContext(), sessionKey));
        ServerRequest<Catalog> request = new ServerRequest<>(call);
        // CachedRequest reads the same storage again and overwrites it only with a successful
        // response of a different version.
        return verifyData(execute(new CachedRequest<>(request, storage)), cachedCatalog);
    }

    private ResponseData<Catalog> verifyData(ResponseData<Catalog> responseData, Catalog cachedCatalog) {
        // An unsuccessful response is replaced by the catalog cached before the call, keeping the
        // error. That catalog may be null when nothing was cached.
        if (!responseData.isSuccess()) {
            return new ResponseData<>(cachedCatalog, responseData.getError());
        }
        return responseData;
    }
}
