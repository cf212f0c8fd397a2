/*
 * Shows a gallery of catalog sources. Opening the OpenStreetMap or thematic-maps source logs an
 * analytics event. On refresh, the gallery is fetched with LoadGalleryTask when a refresh is
 * flagged or the list is empty. When the task finishes, it re-runs the inherited refresh, after
 * showing any server error message if the device is online. When no cloud catalog exists yet, the
 * task runs through the content task binder instead of directly.
 */
package com.zenvozo.cm_library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.task.bindable.TaskBindable;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_catalog.Scanner;
import com.zenvozo.cm_cloud.Catalog;
import com.zenvozo.cm_cloud.Cloud;
import com.zenvozo.cm_cloud.LoadGalleryTask;
import com.zenvozo.cm_cloud.ResponseData;
import com.zenvozo.web_utils.util.WebUtils;

/** Gallery fragment. */
@Layout(layoutName = "frg_explorer", optionsMenuName = "frg_explorer")
public class GalleryFragment extends ItemsFragment {
    //region Fields

    private Task<Void, Void, ResponseData<Catalog>> loadGalleryTask;

    //endregion

    //region Fragment

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //endregion

    //region FileItemsFragment

    @Override
    public void openDirectory(Source source, Scanner scanner) {
        // The name is lowercased before comparing, so "OpenStreetMap" and "openstreetmap" both
        // log. Any other name logs nothing.
        if (source.getName().toLowerCase().equals("openstreetmap"))
            logEvent("library_show_gallery_OSM");
        else if (source.getName().toLowerCase().equals("thematic maps"))
            logEvent("library_show_gallery_TM");

        super.openDirectory(source, scanner);
    }

    @Override
    public void refresh() {
        super.refresh();

        // The base refresh always runs first. The network load follows only when flagged or when
        // the adapter has no items.
        if (isNeedRefresh || this.getContentAdapter().isEmpty()) {
            // A load still running is left alone rather than restarted, so repeated refreshes
            // never start overlapping requests.
            if (loadGalleryTask != null && loadGalleryTask.isRunning())
                return;

            // Cancels any earlier task before its field is replaced.
            Task.cancel(loadGalleryTask);
            loadGalleryTask = new LoadGalleryTask(getDisposeHelper()) {
                @Override
                protected void onFinished(ResponseData<Catalog> responseData) {
                    super.onFinished(responseData);
                    if (responseData == null) {
                        // GalleryFragment.super.refresh calls ItemsFragment's refresh, not this
                        // override, so finishing a load never starts another load. A null response
                        // still refreshes the list.
                        GalleryFragment.super.refresh();
                        return;
                    }
                    // An error is shown only when the device is online and the error text is
                    // non-empty. Offline, the failure is silent.
                    if (WebUtils.isOnline(GalleryFragment.this.getActivity()) && responseData.getError() != null && !responseData.getError().isEmpty()) {
                        GalleryFragment.this.getDialogsController().showMessage(new Message(R.string.header_attention, responseData.getError()), null, null);
                    }

                    GalleryFragment.super.refresh();
                }
            };

            // Without an existing catalog, the task is bound to the content binder before running.
            // Otherwise it runs on its own.
            if (Cloud.observable.getCurrentValue().getExisting() == null) {
                ((TaskBindable) contentTaskBinder.getBindable())
                        .bindTask(loadGalleryTask)
                        .execute();
            } else {
                loadGalleryTask.execute();
            }
        }
    }

    //endregion
}
