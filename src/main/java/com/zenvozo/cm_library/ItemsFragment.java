package com.zenvozo.cm_library;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.group.IGroup;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.AndroidUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Activity;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.broadcast.SOURCE_DID_REMOVE;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.LockedItem;
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.debuglog.DebugLog;
import com.zenvozo.carrymap.dialog.model.ChooseItem;
import com.zenvozo.carrymap.sdk.SDK;
import com.zenvozo.carrymap.sdk.geodatabase.Workspace;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_basic.AppReview;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CurrentMapData;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cm_basic.PermissionsPresenter;
import com.zenvozo.cm_catalog.CMCatalog;
import com.zenvozo.cm_catalog.CatalogAdapter;
import com.zenvozo.cm_catalog.CatalogFragment;
import com.zenvozo.cm_catalog.ClearFolderAction;
import com.zenvozo.cm_catalog.ForgetFolderAction;
import com.zenvozo.cm_catalog.LocalScanner;
import com.zenvozo.cm_catalog.RenameProjectAction;
import com.zenvozo.cm_catalog.Scanner;
import com.zenvozo.cm_cloud.BasicGallerySource;
import com.zenvozo.cm_cloud.DownloadAction;
import com.zenvozo.cm_cloud.DownloadedAction;
import com.zenvozo.cm_cloud.RefreshAction;
import com.zenvozo.cm_dialog.DialogKey;
import com.zenvozo.cm_open.CMOpen;
import com.zenvozo.cm_open.DownloadMapService;
import com.zenvozo.cm_open.LocalManager;
import com.zenvozo.cm_project_session.ProjectManager;
import com.zenvozo.cm_project_session.ProjectNameValidator;
import com.zenvozo.cm_project_session.SaveProjectInteractor;
import com.zenvozo.cm_share.FormatLayerType;
import com.zenvozo.cm_share.GPXFields;
import com.zenvozo.cm_share.IShareAccessory;
import com.zenvozo.cm_share.IShareSource;
import com.zenvozo.cm_share.IShareView;
import com.zenvozo.cm_share.ShareDialogController;
import com.zenvozo.cm_share.ShareGpkgInput;
import com.zenvozo.cm_share.SharePresenter;
import com.zenvozo.cm_share.ShareView;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.GPXItem;
import com.zenvozo.cm_types.Gpkg;
import com.zenvozo.cm_types.GpkgItem;
import com.zenvozo.cm_types.KMZItem;
import com.zenvozo.cm_types.LockAction;
import com.zenvozo.cm_types.OnlineServiceFolder;
import com.zenvozo.cm_types.ShapeItem;
import com.zenvozo.cm_types.UnlockAction;
import com.zenvozo.cm_types_specific.ProjectItem;
import com.zenvozo.cmprj.ProjectSource;
import com.zenvozo.threading.MainThread;
import com.zenvozo.threading.SerialBackgroundThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Serves as the handler for many item action types at once; onActionClick lets each action try
 * this fragment before falling back to the presenter.
 */
@Layout(layoutName = "frg_explorer", optionsMenuName = "frg_explorer")
public class ItemsFragment extends ExplorerFragment
        implements UnlockAction.Handler<LockedItem>,
        ShareAction.Handler<Item>,
        DeleteAction.Handler<Item>,
        DownloadedAction.Handler<Item>,
        RefreshAction.Handler<Item>,
        RenameProjectAction.Handler<BasicProjectItem>,
        ClearFolderAction.Handler<Block>,
        ForgetFolderAction.Handler<Block>,
        LockAction.Handler<LockedItem>,
        CMOpen.OpenHandler,
        DialogInterface.OnDismissListener,
        IShareAccessory {

    /**
     * Passed to requestPermissions in checkMemoryPermission and matched again in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    private static final int REQUEST_CODE_WRITE_GALLERY_PERMISSION = 4569;

    /**
     * Built in readArguments by the CMLibrary factory, returned as the view handler, and told
     * about destruction in onDestroy.
     */
    private CatalogItemsPresenter presenter;
    /**
     * Set while the refresh confirmation is open and cleared once it is answered; if it is still
     * set when listeners are set up again, onPostSetListeners shows the dialog again.
     */
    private Item refreshItem;
    /**
     * Set while the delete confirmation is open; onClearFolder also uses it while deleting, and
     * removeListItem reads it, so it is only meaningful during those flows.
     */
    private Item deleteItem;
    /**
     * Exists only between onAttach and onDetach, since it is built from the hosting activity.
     */
    private IShareView shareView;
    private LocalManager localManager;
    /**
     * Non-null only while the progress dialog from showCancelling is on screen; refresh checks it
     * before calling hideCancelling.
     */
    private MaterialDialog cancelDialog;
    /**
     * Filled by the service connection and set back to null on disconnect; downloadItem binds
     * again when it is null.
     */
    private DownloadMapService downloadMapService;
    private ServiceConnection serviceConnection;
    /**
     * Set right after bindService is called so that unbindService unbinds once per binding and
     * skips unbinding when no bind was made.
     */
    private boolean serviceBound;
    /**
     * An item whose download waits for the storage permission; onRequestPermissionsResult
     * downloads it once permission is granted, and downloadItem clears it.
     */
    private Item toDownloadItem;

    /**
     * Creates the LocalManager and a single ServiceConnection; the same connection object is
     * reused for every bind and unbind in onResume and onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localManager = new LocalManager();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to DownloadMapBinder to reach the service instance, which the
                // adapter then receives so it can use it for its rows.
                downloadMapService = ((DownloadMapService.DownloadMapBinder) iBinder).getService();
                getContentAdapter().setDownloadMapService(downloadMapService);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The adapter is handed null as well, so it stops using a service that is gone.
                downloadMapService = null;
                getContentAdapter().setDownloadMapService(downloadMapService);
            }
        };
    }

    /**
     * The share view is built here because it needs the hosting activity, which is first available
     * once the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        shareView = new ShareView(getAct());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shareView.detach();
        shareView = null;
    }

    /**
     * A null source is ignored; otherwise the source is wrapped in a SharePresenter and given to
     * the share view, which exists only while the fragment is attached.
     */
    public void presentShareSource(IShareSource source) {
        if (source != null) {
            shareView.onFinishInflate(new SharePresenter(source));
        }
    }

    /**
     * Returns null until readArguments has created the presenter.
     */
    @Override
    public CMCatalog.IViewHandler getHandler() {
        return presenter;
    }

    @Override
    public BasicActivity<?> getAct() {
        return (BasicActivity<?>) getCastActivity();
    }

    @Override
    public DisposeHelper getDisposeBag() {
        return getDisposeHelper();
    }

    /**
     * The base class reads its arguments first; the view mode and scanner are then packed into
     * CatalogItemsData, and the shared factory builds the presenter, which is cast to
     * CatalogItemsPresenter.
     */
    @Override
    protected void readArguments() {
        super.readArguments();
        CatalogItemsData data = new CatalogItemsData().setViewMode(isViewMode()).setScanner(getScanner());
        presenter = (CatalogItemsPresenter) CMLibrary.shared.getPresenterCreation().invoke(this, data);
    }

    @Override
    protected ActionsFactory<Item> getActionsFactory() {
        return (ActionsFactory) CMLibrary.shared.getItemActions().invoke(this);
    }

    /**
     * The first argument is null; the add and add-basemap flags come from the current navigation,
     * and this fragment is passed as the open handler.
     */
    public CMOpen.Input getOpenInput() {
        return new CMOpen.Input(null, getNavigation().isAddMode(), getNavigation().isAddBasemapMode(), getDialogsController(), this);
    }

    /**
     * Scans with onScan off the main thread and, on finish, either shows the error result or
     * replaces all blocks in the adapter, reapplies any active search, expands every group and
     * redraws the views.
     */
    @Override
    public void refresh() {
        //Runs on CMOpen.controller.executor
        new Task<String, Void, Result<List<Block>>>(getDisposeHelper()) {

            @Override
            protected Result<List<Block>> onBackground(String... params) {
                return onScan();
            }

            @Override
            protected void onFinished(Result<List<Block>> result) {
                super.onFinished(result);

                if (result.isError()) {
                    showResult(result);
                } else {
                    List<Block> data = result.getData();
                    getContentAdapter().setAll(data);

                    // setAll puts in the full scan result, so a non-empty search query is applied
                    // again to narrow the new data.
                    if (currentSearchQuery != null && !currentSearchQuery.equals("")) {
                        onSearch(currentSearchQuery);
                    }
                    // Every group is expanded so that all scanned items are visible without the
                    // user opening each block.
                    if (getContentListView() != null)
                        for (int i = 0; i < getContentAdapter().getGroupCount(); i++) {
                            getContentListView().expandGroup(i);
                        }
                    invalidateViews();
                }

                // Runs on both success and error, ending the progress shown by showCancelling once
                // the scan is done.
                if (cancelDialog != null) {
                    hideCancelling();
                }
            }

        }.executeOnExecutor(CMOpen.controller.executor);
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
    }

    /**
     * When there is no list view, no child click listener is set.
     */
    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        final ExpandableListView expandableListView = getContentListView();
        if (expandableListView == null) {
            return;
        }

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition, int
                    childPosition, long id) {
                final ExpandableListView listView = getContentListView();
                if (listView == null) {
                    return false;
                }
                // The list is disabled for 500 ms after a click to absorb repeated taps; the
                // runnable fetches the list again because the view may have been replaced or
                // removed meanwhile.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ExpandableListView v = getContentListView();
                        if (v != null) {
                            v.setEnabled(true);
                        }
                    }
                }, 500);

                // The analytics event below is chosen by the first matching type; Gpkg and
                // GpkgItem share one event, and other item types log nothing.
                Item item = (Item) getContentAdapter().getChild(groupPosition, childPosition);

                // open event
                if (item instanceof BasicProjectItem) {
                    logEvent("library_mymaps_project_open");
                } else if (item instanceof Gpkg || item instanceof GpkgItem) {
                    logEvent("open_gpkg");
                } else if (item instanceof KMZItem) {
                    logEvent("open_kmz");
                } else if (item instanceof ShapeItem) {
                    logEvent("open_shp");
                } else if (item instanceof GPXItem) {
                    logEvent("open_gpx");
                } else if (item instanceof OnlineServiceFolder) {
                    logEvent("menu_click_add_basemap");
                }

                // In SELECT mode a click only toggles the item's check; in any other mode the
                // presenter opens it. Returning false leaves default list handling in place.
                if (getContentAdapter().getModeType() == CatalogAdapter.ModeType.SELECT) {
                    getContentAdapter().setChecked(item);
                } else {
                    presenter.onItemClick(item);
                }
                return false;
            }
        });
    }

    /**
     * Reshows a confirmation that was still pending; when both fields are set, refresh wins and
     * the delete confirmation is not reshown.
     */
    @Override
    protected void onPostSetListeners(@Nullable Bundle savedInstanceState) {
        super.onPostSetListeners(savedInstanceState);

        if (refreshItem != null) {
            onRefresh(refreshItem);
        } else if (deleteItem != null) {
            onDelete(deleteItem);
        }
    }

    /**
     * Binding here and unbinding in onPause keeps the service connection only while the fragment
     * is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindDownloadService();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindService();
    }

    /**
     * The presenter is notified before the base class tears down the fragment.
     */
    @Override
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    /**
     * Without a context nothing is bound; BIND_AUTO_CREATE creates the service if it is not
     * running, and the flag is set after the call.
     */
    private void bindDownloadService() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(getContext(), DownloadMapService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Without a context the flag stays as it is and nothing is unbound.
     */
    private void unbindService() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Unbinds whenever a binding was made, and then detaches the service from the adapter.
        if (serviceBound) {
            serviceBound = false;
            context.unbindService(serviceConnection);
            getContentAdapter().setDownloadMapService(null);
        }
    }

    /**
     * When the map is downloaded the adapter refreshes the item's download state; otherwise the
     * item's view is redrawn. For example, invalidate(item, true) calls
     * invalidateDownloading(item).
     */
    @Override
    public void invalidate(LayerItem item, boolean mapIsDownloaded) {
        boolean isInvalidate = !mapIsDownloaded;
        if (!isInvalidate) {
            getContentAdapter().invalidateDownloading(item);
        } else {
            invalidateView(item);
        }
    }

    /**
     * Unlocking is handled like a normal click, leaving it to the presenter to deal with the
     * locked item.
     */
    @Override
    public void onUnlock(UnlockAction action, LockedItem item) {
        presenter.onItemClick(item);
    }

    /**
     * The item is kept in refreshItem so the dialog can be rebuilt later. The message warns more
     * strongly when the map is a layer of the current project. A dialog result of -1 starts a
     * download of refreshItem with a new DownloadAction; any answer clears the pending item.
     */
    @Override
    public void onRefresh(Item item) {
        refreshItem = item;
        int res;
        if (hasLayerInCurrentProject(item)) {
            res = R.string.msg_confirm_map_in_project_refresh;
        } else {
            res = R.string.msg_confirm_refresh;
        }

        Message message = new Message(R.string.header_attention, getString(res, item.getName()));
        Activity activity = getCastActivity();
        InfoDialog dialog = new InfoDialog(activity);
        final ResultListener listener = new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                if (dialog.getResult() == -1) {
                    onDownload(new DownloadAction(), refreshItem);
                }
                refreshItem = null;
                return true;
            }
        };

        dialog.setResultListener(listener);
        dialog.show(message, new String[]{getString(R.string.dlg_btn_cancel), getString(R.string.dlg_btn_ok)});
    }

    /**
     * Compares the item's source pointer string with each legend layer's source pointer. It
     * returns false when there is no map data, no legend layers or no item pointer, and a layer
     * whose pointer lookup throws is skipped. For example, pointer "x" matches a layer whose
     * pointer is "x" and gives true.
     */
    private boolean hasLayerInCurrentProject(Item item) {
        if(currentMapData == null) {
            return false;
        }

        if (currentMapData.getLegendLayers().isEmpty()) {
            return false;
        }

        String itemPointer = item.getSource().getPointer();
        if (itemPointer == null) {
            return false;
        }

        for (LegendLayerImpl legendLayer: currentMapData.getLegendLayers()) {
            try {
                String legendLayerPointer = legendLayer.getSource().getPointer();
                if (itemPointer.equals(legendLayerPointer)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * When the item is part of the current map only a Cancel button is offered and the listener
     * never deletes. Otherwise a result of -1 asks the presenter to delete the item, and the
     * presenter's return value becomes the listener's result; every path clears deleteItem.
     */
    @Override
    public void onDelete(Item item) {
        deleteItem = item;

        boolean isLayerInProject = currentMapData != null
                && currentMapData.contains(item);

        Message message = getDeleteFileMessage(item, isLayerInProject);

        InfoDialog dialog = new InfoDialog(getCastActivity());
        final ResultListener listener = new ResultListener() {
            @Override
            public boolean onResult(Dialog di) {
                if (di.getResult() == -1 && !isLayerInProject) {
                    boolean result = presenter.onDeleteItem(item);
                    deleteItem = null;
                    return result;
                } else {
                    deleteItem = null;
                    return true;
                }
            }
        };

        dialog.setResultListener(listener);
        if (isLayerInProject) {
            dialog.show(message, new String[]{getString(R.string.dlg_btn_cancel)});
        } else {
            dialog.show(message, new String[]{getString(R.string.dlg_btn_cancel), getString(R.string.dlg_btn_ok)});
        }
    }

    /**
     * Directories get the folder message before the type is looked up. A type lookup that throws
     * leaves an empty string, which falls to the default message. For example, a "gpkg_layer" item
     * that is in the project gets msg_delete_current_project_file, and the same item outside the
     * project gets msg_delete_cmf_gpkg_file_in_project.
     */
    private Message getDeleteFileMessage(Item item, boolean layerInProject) {
        if (item.isDirectory()) {
            return new Message(R.string.header_attention, R.string.msg_confirm_folder_delete);
        }

        String fileType = "";
        try {
            fileType = item.getSource().getType();
        } catch (Exception ignored) {
        }

        switch (fileType) {
            case "prj":
                return layerInProject
                        ? new Message(R.string.header_attention, R.string.msg_delete_current_project)
                        : new Message(R.string.header_attention, R.string.msg_delete_project);

            case "cmf2":
            case "gpkg":
            case "gpkg_layer":
            case "mbtiles":
                return layerInProject
                        ? new Message(R.string.header_attention, R.string.msg_delete_current_project_file)
                        : new Message(R.string.header_attention, R.string.msg_delete_cmf_gpkg_file_in_project);

            default:
                return new Message(R.string.header_attention, R.string.msg_confirm_delete);
        }
    }

    /**
     * A downloaded item is opened the same way as a clicked one, including its analytics event.
     */
    @Override
    public void onDownloaded(DownloadedAction action, Item item) {
        onItemClick(item);
    }

    /**
     * Gallery sources log the map name first. Only a CloudSource goes on to download; for any
     * other source nothing more happens.
     */
    @Override
    public void onDownload(DownloadAction action, Item item) {
        Source source = item.getSource();

        if (source instanceof BasicGallerySource) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("map_name", source.getName());
            logEvent("downloading_map_from_gallery_new", bundle);
        }

        if (source instanceof CloudSource) {
            long mapSize = ((CloudSource) source).getSize();
            if (AppDirectories.local == null) {
                getDialogsController().showMessage(new Message(R.string.header_sorry, R.string.msg_no_available_memory_to_load_map), null, null);
                return;
            }
            // The map must fit in free space minus a 1 MiB margin. For example, with 100 MiB free
            // a map of 99.5 MiB is refused, since 99.5 MiB is more than 99 MiB.
            long freeBytes = new File(AppDirectories.local).getFreeSpace();
            if (mapSize > freeBytes - 1 * 1024 * 1024) {
                getDialogsController().showMessage(new Message(R.string.header_sorry, R.string.msg_no_available_memory_to_load_map), null, null);
                return;
            }

            // While the permission request is pending, the item is remembered and the download
            // resumes in onRequestPermissionsResult.
            if (!checkMemoryPermission()) {
                toDownloadItem = item;
                return;
            }

            downloadItem(item);
        }
    }

    /**
     * The source travels to the service in the start intent, so the service runs the download
     * whether or not it is bound. Binding only happens when no service instance is held yet, then
     * the row is marked as downloading and the pending item is cleared.
     */
    private void downloadItem(Item item) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        Source source = item.getSource();
        Intent intent = new Intent(activity, DownloadMapService.class);
        intent.putExtra(DownloadMapService.KEY_INTENT_SOURCE, source);
        activity.startService(intent);

        if (downloadMapService == null) {
            bindDownloadService();
        }

        getContentAdapter().invalidateDownloading(item);
        toDownloadItem = null;
    }

    /**
     * Returns false without an activity. The write permission is checked only when
     * PermissionsPresenter says it is needed; when it is missing, the request is sent and false is
     * returned until the answer arrives.
     */
    private boolean checkMemoryPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (PermissionsPresenter.needsToWriteExternalStorage(activity)) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_GALLERY_PERMISSION);
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the same file type events as the list click listener, but none for projects or online
     * service folders, before passing the item to the presenter.
     */
    @Override
    protected void onItemClick(Item item) {
        if (item instanceof Gpkg || item instanceof GpkgItem) {
            logEvent("open_gpkg");
        } else if (item instanceof KMZItem) {
            logEvent("open_kmz");
        } else if (item instanceof ShapeItem) {
            logEvent("open_shp");
        } else if (item instanceof GPXItem) {
            logEvent("open_gpx");
        }

        presenter.onItemClick(item);
    }

    /**
     * The open button opens all checked items. The add-place button builds an item for the current
     * source through the scanner's item factory; a null item leaves the menu event unhandled, and
     * in view mode the activity finishes after the place is added.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_btn_open) {
            openItems();
            return true;
        }

        if (item.getItemId() == R.id.menu_btn_add_place) {
            Item selectItem = getScanner().getItemFactory().build(getSource());

            if (selectItem == null) {
                return false;
            }

            onCreatePlace(selectItem);
            if (isViewMode()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The checked items are copied before the worker thread starts, so later selection changes do
     * not alter what is opened. Conversion runs on that thread, and opening runs on the main
     * thread; on success selection mode ends, and on failure an open-failed message is shown.
     */
    private void openItems() {
        getDialogsController().showProgress(DialogKey.DEFAULT.INSTANCE,
                getString(R.string.msg_opening), false, null);
        final List<Item> items = new ArrayList<>(getContentAdapter().getAllChecked());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List finalItems = new ItemConverter().convertItems(items);

                MainThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getDialogsController().hideProgress(DialogKey.DEFAULT.INSTANCE);
                            CMOpen.controller.openItems(finalItems, getOpenInput());
                            cancelSelect();
                        } catch (Exception e) {
                            // load failed
                            getDialogsController().showMessage(new Message(R.string.header_sorry, R.string.msg_open_failed), null, null);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Registers the item's source as a custom folder, redraws the item, broadcasts a refresh for
     * the LocalScanner catalog and confirms with a toast.
     */
    public void onCreatePlace(Item item) {
        localManager.putCustomFolder(item.getSource());
        invalidateView(item);
        Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
        intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, LocalScanner.class);
        SDK.getContext().sendBroadcast(intent);

        Toast.makeText(getActivity(), R.string.msg_add_in_place, Toast.LENGTH_LONG).show();
    }

    /**
     * Caption and source are stored only when origin is non-null; the scanner is always stored.
     */
    public static Bundle createArgs(Scanner scanner, Source origin, ItemsFragment fragment) {
        Bundle arguments = new Bundle();
        if (origin != null) {
            arguments.putString(CatalogFragment.KEY_BUNDLE_CAPTION, origin.getName());
            arguments.putSerializable(CatalogFragment.KEY_BUNDLE_SOURCE, origin);
        }
        arguments.putSerializable(CatalogFragment.KEY_BUNDLE_SCANNER, scanner);
        return arguments;
    }

    /**
     * Clears the adapter's holders, builds arguments with the current map data, then navigates to
     * a new ItemsFragment. The search filter is the stored query, or the search view's text when
     * no query is stored; if reading it throws, the filter is left out.
     */
    public void openDirectory(Source origin, Scanner scanner) {
        getContentAdapter().clearHolders();
        Bundle arguments = createArgs(scanner, origin, this);
        CurrentMapData.Companion.getSerializer().serialize(currentMapData, arguments);

        try {
            arguments.putString(CatalogFragment.KEY_BUNDLE_CURRENT_SEARCH_FILTER, currentSearchQuery == null ? getSearchView().getQuery().toString() : currentSearchQuery);
        } catch (Exception ignored) {
        }

        getDialogsController().hideProgress(DialogKey.DEFAULT.INSTANCE);
        getNavigation().setFragment(ItemsFragment.class, arguments);
    }

    /**
     * The source must be a FileSource. A "gpkg" source, or any source that LocalManager does not
     * report as on the SD card, is copied by a task on the shared executor; any other source is
     * only registered as an SD card source. For example, a "shp" file on the SD card is registered
     * without copying, while a "gpkg" file there is copied.
     */
    public void copyItem(final Item item) {
        final FileSource source = (FileSource) item.getSource();
        String sourceType = source.getType();
        if ("gpkg".equals(sourceType) || !localManager.isSdCardSource(source)) {
            CMOpen.controller.importTask = new CopyItemTask(source, getDisposeHelper()) {
                // The copy progress dialog is shown only while the fragment has a context, and any
                // failure while showing it is ignored.
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        if (getContext() == null) {
                            return;
                        }
                        getDialogsController().showTask(CMOpen.controller.importTask,
                                getString(R.string.msg_copying_percent, String.valueOf(source.getName())));
                    } catch (Exception ignored) {
                    }
                }

                // Both the task and progress dialogs are hidden first. A valid result refreshes
                // the local catalog and closes the activity; an invalid one shows its message.
                @Override
                protected void onFinished(com.zenvozo.ade.core.validation.validator.Result result) {
                    super.onFinished(result);
                    getDialogsController().hideTask();
                    getDialogsController().hideProgress(DialogKey.DEFAULT.INSTANCE);

                    if (result.isValid()) {
                        Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
                        intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, LocalScanner.class);
                        SDK.getContext().sendBroadcast(intent);

                        if (getActivity() != null) {
                            getActivity().finish();
                        }

                    } else {
                        getDialogsController().showMessage(result.getMessage(), null, null);
                    }
                }
            }.executeOnExecutor(CMOpen.controller.executor);
        } else {
            localManager.putSdCardSource(source);
            Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
            intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, LocalScanner.class);
            SDK.getContext().sendBroadcast(intent);

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void onOpenWebsiteError(Message message) {
        new InfoDialog(getCastActivity()).show(message);
    }

    public void onOpenWebsite(Intent intent) {
        startActivity(intent);
    }

    /**
     * The presenter gets the first attempt; the external share runs only if it fails, and the
     * toast appears only when both fail.
     */
    public void onShareFile(Item item) {
        if (!presenter.shareLocalFile(item) && !shareExternalFile(item)) {
            Toast.makeText(getContext(), getString(R.string.msg_export_failed), Toast.LENGTH_LONG).show();
        }
    }

    private boolean shareExternalFile(Item item) {
        try {
            FileSource fileSource = (FileSource) item.getSource();
            File fileToShare = fileSource.getFile();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
            startActivity(Intent.createChooser(share, getString(R.string.msg_choose_application)));
            AppReview.INSTANCE.onShareDataEvent(getCastActivity());
        } catch (Exception e) {
            DebugLog.d(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Shares the source's pointer string through a chooser rather than the file itself.
     */
    public void onSharePointer(Item item) {
        startActivity(Intent.createChooser(AndroidUtils.share(item.getSource().getPointer())
                , getString(R.string.msg_choose_application)));
        AppReview.INSTANCE.onShareDataEvent(getCastActivity());
    }

    /**
     * Shows a non-cancelable indeterminate progress dialog titled with the cancel label; it stays
     * until hideCancelling, which the end of refresh calls.
     */
    public void showCancelling() {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        cancelDialog = new MaterialDialog.Builder(activity)
                .title(R
                        .string.dlg_btn_cancel)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();
        cancelDialog.show();
    }

    /**
     * The listener maps the chosen export format to an analytics event and returns null as its
     * Unit result. The dialog uses a fixed GPX field named "Description" and runs its work on the
     * shared executor.
     */
    public void showShareGPKGDialog(GpkgItem hostItem, List<ChooseItem> exportOptions, GPKGMapLayer layer) {
        Function1<FormatLayerType, Unit> eventListener = d -> {
            switch (d) {
                case KMZ:
                    logEvent("export_kmz");
                    break;
                case SHAPE:
                    logEvent("export_shp");
                    break;
                case GPX:
                    logEvent("export_gpx");
                    break;
                case GPKG:
                    logEvent("export_gpkg");
                    break;
            }
            return null;
        };

        GPXFields gpxFields = new GPXFields("Description");
        ShareDialogController dialogController = new ShareDialogController(
                new ShareGpkgInput(R.string.header_share_format,
                        R.string.msg_share_format,
                        R.string.dlg_btn_cancel,
                        exportOptions,
                        hostItem.getSource(),
                        layer,
                        gpxFields,
                        eventListener));
        dialogController.showDialog(this, CMOpen.controller.executor, null);
    }

    public void removeItem(Item item) {
        getContentAdapter().remove(item);
    }

    /**
     * While a search is active the adapter holds a filtered list, which is returned instead of the
     * full collection.
     */
    public List<Block> getCollection() {
        CatalogAdapter adapter = getContentAdapter();
        List<Block> filter = adapter.getCollectionFilter();
        if (filter != null)// if search view
            return filter;
        return adapter.getCollection();
    }

    public void updateListAdapter() {
        CatalogAdapter adapter = getContentAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * deleteItem is cleared right after presenter.onDeleteItem returns, so this works when called
     * during that deletion, and it treats the item as a Block.
     */
    public void removeListItem() {
        getContentAdapter().remove((Block) deleteItem);
    }

    /**
     * Adapter state is read on a worker thread and applied on the main thread. In SELECT mode with
     * nothing left to check, selection mode ends; otherwise the open menu item is shown only when
     * something is checked. Exceptions while applying are swallowed.
     */
    public void checkCheckedItems() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean selectMode = getContentAdapter() != null && getContentAdapter().getModeType() == CatalogAdapter.ModeType.SELECT;
                final boolean hasCheckableItems = getContentAdapter() != null && getContentAdapter().hasCheckableItems();
                final boolean hasCheckedItems = getContentAdapter() != null && !getContentAdapter().getAllChecked().isEmpty();


                MainThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (selectMode && !hasCheckableItems) {
                                cancelSelect();
                            } else {
                                openMenuItem.setVisible(hasCheckedItems);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Expects cancelDialog to be set; refresh checks this before calling it.
     */
    public void hideCancelling() {
        cancelDialog.dismiss();
        cancelDialog = null;
    }

    public void closeActivity() {
        if(getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Nothing is sent while the fragment is detached; otherwise the removed item's pointer is
     * broadcast.
     */
    public void sendDeleteBroadcast(Item item) {
        if(getActivity() == null) {
            return;
        }
        new SOURCE_DID_REMOVE().send(item.getSource().getPointer());
    }

    /**
     * The action first tries this fragment as its handler; only when perform returns false does it
     * try the presenter. For example, an action whose handler type this fragment does not
     * implement would be left to the presenter.
     */
    @Override
    public void onActionClick(Item item, Action action) {
        if (!action.perform(this, item)) {
            action.perform(presenter, item);
        }
    }

    /**
     * The event is logged before any check. Renaming an item that is part of the current map is
     * refused with a Cancel-only notice. The input dialog validates on every change, and saving
     * renames off the main thread before updating the list there; an IOException during the rename
     * shows a toast.
     */
    @Override
    public void onRenameProject(final BasicProjectItem item) {
        logEvent("library_mymaps_rename_project");

        String name = item.getSource().getName();

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (currentMapData != null && currentMapData.contains(item)) {
            new InfoDialog(getCastActivity()).show(new Message(R.string.header_attention, R.string.msg_rename_file_in_project),
                    new String[]{getString(R.string.dlg_btn_cancel)});
            return;
        }

        new MaterialDialog.Builder(context)
                .title(R.string.header_input_string)
                .content(R.string.msg_input_project_name)
                .input(null, name, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence charSequence) {
                        ProjectNameValidator validator = new ProjectNameValidator();
                        EditText edit = dialog.getInputEditText();
                        if (edit == null) {
                            return;
                        }

                        String inputProjectName = String.valueOf(edit.getText());
                        // An empty name disables Save with its own message before the validator
                        // runs.
                        if (inputProjectName.isEmpty()) {
                            edit.setError(getString(R.string.msg_project_name_empty));
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            return;
                        }

                        com.zenvozo.ade.core.validation.validator.Result result = validator.validate(inputProjectName);

                        // The validator's message is shown when present, with a generic message
                        // otherwise; Save is enabled exactly when the name is valid.
                        if (!result.isValid()) {
                            Message message = result.getMessage();
                            edit.setError(message == null ? getString(R.string.msg_failed_name_file) : String.valueOf(message.getDescription()));
                        }
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(result.isValid());
                    }
                })
                .inputType(InputType.TYPE_CLASS_TEXT)
                .alwaysCallInputCallback()
                .positiveText(R.string.dlg_btn_save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText edit = dialog.getInputEditText();
                        if (edit == null) {
                            return;
                        }

                        final String newName = String.valueOf(edit.getText());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ProjectManager manager = new ProjectManager(item.getSource());
                                    manager.rename(newName);
                                    MainThread.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // i tracks the group position so the renamed item can
                                            // be replaced in the right block; the loop stops at
                                            // the first group holding the item.
                                            int i = 0;
                                            for (IGroup group : getContentAdapter().getCollection()) {
                                                if (group.contains(item)) {
                                                    int index = group.indexOf(item);
                                                    ProjectSource projectSource = manager.getSource();
                                                    updateProjectBlocks(projectSource, i, index);

                                                    // After the block is updated, the renamed project
                                                    // source is saved through the interactor using the
                                                    // main thread and the shared serial background
                                                    // thread.
                                                    SaveProjectInteractor interactor = new SaveProjectInteractor(
                                                            MainThread.getInstance(),
                                                            SerialBackgroundThread.shared());
                                                    interactor.execute(projectSource, null);
                                                    break;
                                                }
                                                i++;
                                            }
                                        }
                                    });
                                } catch (IOException e) {
                                    MainThread.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.msg_failed_rename_file, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }
                        }).start();
                    }
                })
                .cancelable(false).show();

    }

    /**
     * index is the group position and index1 the child position; the item is replaced only when
     * index1 is inside the block. A block whose name matches the autosaved projects label also
     * triggers a full refresh.
     */
    private void updateProjectBlocks(ProjectSource projectSource, int index, int index1) {
        ProjectItem projectItem = new ProjectItem.Builder().build(projectSource);
        Block block = getContentAdapter().getGroup(index);
        if (index1 < block.getAll().size()) {
            block.set(index1, projectItem);
        }
        getContentAdapter().notifyDataSetChanged();

        final String myprojectsName = getString(R.string.frg_explorer_block_autosaved_projects);
        if (myprojectsName.equals(block.getName())) {
            refresh();
        }
    }

    @Override
    public void onShare(Item item) {
        presenter.onShareItemClicked(item);
    }

    /**
     * If a block item is part of the current map, the dialog shows a message naming it and an
     * attention title. On confirm the workspace is cleared, every item not in the current map is
     * deleted through its DeletedSource, and only items whose deletion succeeded are removed from
     * recents and from the block.
     */
    @Override
    public void onClearFolder(final Block block) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean isCurrentProjectDeleting = false;

        String title = getString(R.string.dlg_remove_all_autosaved_projects);
        for (Item item : block) {
            if (currentMapData != null && currentMapData.contains(item)) {
                title = String.format(getString(R.string.msg_delete_autosaved_projects), item.getName());
                isCurrentProjectDeleting = true;
                break;
            }
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .positiveText(R.string.dlg_btn_ok)
                .negativeText(R.string.dlg_btn_cancel)
                .content(title)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which

                    ) {
                        Workspace.clearWorkspace(false);
                        List<Item> itemsForDelete = new ArrayList<>();
                        for (Item item : block) {
                            if (currentMapData != null && currentMapData.contains(item)) {
                                continue;
                            }

                            deleteItem = item;
                            if (((DeletedSource) deleteItem.getSource()).delete()) {
                                getRecentManager().delete(deleteItem);
                                itemsForDelete.add(deleteItem);
                            }
                        }

                        // Deleted items are gathered and removed after the loop, so the block is
                        // not changed while it is being iterated.
                        block.removeAll(itemsForDelete);
                        deleteItem = null;
                        getContentAdapter().notifyDataSetChanged();
                    }
                });

        if (isCurrentProjectDeleting) {
            builder.title(R.string.header_attention);
        }
        builder.build().show();
    }

    /**
     * Stops tracking the block's folder as a custom folder, rescans this list and broadcasts a
     * refresh so the local catalog updates too.
     */
    @Override
    public void onForgetFolder(Block block) {
        localManager.removeCustomFolder(block.getFolder().getSource());
        refresh();

        Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
        intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, LocalScanner.class);
        SDK.getContext().sendBroadcast(intent);
    }

    /**
     * Any dialog dismissed with this fragment as its listener shows the cancelling progress, which
     * stays until the next refresh finishes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        showCancelling();
    }

    /**
     * After confirmation the item is locked and the list redrawn so its rows update.
     */
    @Override
    public void onLock(LockAction action, final LockedItem item) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new MaterialDialog.Builder(context)
                .content(getString(R.string.dlg_btn_lock_message))
                .negativeText(getString(R.string.dlg_btn_cancel))
                .positiveText(getString(R.string.dlg_btn_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        item.lock();
                        getContentAdapter().notifyDataSetChanged();
                    }
                })
                .show();

    }

    /**
     * The permission is checked again rather than reading grantResults. When it is denied a toast
     * is shown and the pending item is kept; when it is granted a pending download starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_WRITE_GALLERY_PERMISSION) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, getString(R.string.msg_no_storage_permission),
                        Toast.LENGTH_LONG).show();
            } else {
                if (toDownloadItem != null) {
                    downloadItem(toDownloadItem);
                }
            }
        }
    }
}
