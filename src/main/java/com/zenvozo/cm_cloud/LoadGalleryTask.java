/*
 * Background task that loads the catalog for the current session and hands the result to
 * Cloud.observable before returning it. The catalog manager is captured at construction.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.task.Task;

public class LoadGalleryTask extends Task<Void, Void, ResponseData<Catalog>> {

    private CatalogManager catalogManager;

    public LoadGalleryTask(DisposeHelper handler) {
        super(handler);
        catalogManager = Cloud.observable.getCatalogManager();
    }

    @Override
    protected ResponseData<Catalog> onBackground(Void... params) throws InterruptedException {
        // A task cancelled before this point stops with InterruptedException before any request is
        // made.
        if (isCancelled())
            throw new InterruptedException();
        ResponseData<Catalog> result = catalogManager.loadCatalog(Cloud.observable.getSessionId());
        Cloud.observable.acceptNewResponse(result);
        return result;
    }

}
