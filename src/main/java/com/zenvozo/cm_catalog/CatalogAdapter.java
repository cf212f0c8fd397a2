/*
 * Backs an expandable catalog list whose groups are blocks and whose children are items, filling
 * each child row from item data and running background tasks for description, size and state.
 * Group and item rows open popup action menus, and state icons that are actions are sent to the
 * fragment. A checked-state map keyed by source pointer covers items of type "gpkg_layer", and
 * their checkboxes appear only in SELECT mode. Every child holder is tracked so that download
 * state can be re-evaluated when the download service is set or changes. While its item downloads,
 * a holder listens to local broadcasts to update a progress bar or restore the row on cancel, and
 * clearHolders releases those receivers.
 */
package com.zenvozo.cm_catalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.task.bindable.TaskBindable;
import com.zenvozo.ade.core.task.bindable.TaskViews;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;
import com.zenvozo.ade.core.util.ui.Visibility;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.expandable.ExpandableLayoutAdapter;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.explorer2.PreviewBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.state.State;
import com.zenvozo.carrymap.controls.ui.action.ActionMenu;
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_cloud.BasicGallerySource;
import com.zenvozo.cm_icons.DefaultIcons;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_open.DownloadMapService;
import com.zenvozo.cm_recent.RecentManager;
import com.zenvozo.cm_types.AGSource;
import com.zenvozo.cm_types.BasicCmfItem;
import com.zenvozo.cm_types.Block;
import com.zenvozo.cm_types.CMTypes;
import com.zenvozo.cm_types.GpkgItem;
import com.zenvozo.cm_types.KMZItem;
import com.zenvozo.cm_types.WMSSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Years;

@Layout(layoutName = "lst_explorer_group_item", childLayoutName = "lst_explorer_item")
public class CatalogAdapter extends ExpandableLayoutAdapter<Block, Item, CatalogAdapter.GroupHolder, CatalogAdapter.ChildHolder> {

    /**
     * Runs the description, size and state tasks; a cached pool creates threads on demand, so
     * tasks from many rows can run at the same time.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * Starts in CHOOSE mode, where checkboxes are hidden and isAllItemsChecked reports false.
     */
    private ModeType modeType = ModeType.CHOOSE;
    /**
     * Holds every child holder passed through onCreateChildHolder or onLoadChildContent; both
     * invalidateDownloading methods and clearHolders walk this list, and a holder stays here,
     * possibly with a live receiver, until clearHolders runs.
     */
    private List<ChildHolder> holders = new ArrayList<>();
    /**
     * Keyed by source pointer rather than by item; a missing key counts as unchecked. Entries
     * survive rebinding and filtering and are removed only by clearChecked.
     */
    private Map<String, Boolean> checkedItems = new HashMap<>();
    /**
     * May be null; while it is null, no item counts as downloading and tapping the downloading
     * overlay does nothing.
     */
    private DownloadMapService downloadMapService;

    private final CatalogFragment fragment;
    private final RecentManager recentManager;
    private final ActionsFactory<Item> actionsFactory;
    private final ActionsFactory<Block> blockActionsFactory;
    private final ActionMenu<Item> itemActionMenu;
    private final ActionListener<Item> actionListener;
    private final ActionMenu<Item> groupActionMenu;
    private final PreviewBuilder previewBuilder;

    /**
     * The fragment is the listener for both menus and for state-icon actions, and it also supplies
     * the dispose helper, cache, scanner, search view and keyboard utilities used later; the
     * preview size comes from two dimension resources.
     */
    CatalogAdapter(CatalogFragment fragment, RecentManager recentManager, ActionsFactory<Item> actionsFactory) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.recentManager = recentManager;
        this.actionsFactory = actionsFactory;
        blockActionsFactory = new GroupActions();
        itemActionMenu = new ActionMenu<>();
        actionListener = fragment;
        itemActionMenu.setActionListener(fragment);
        groupActionMenu = new ActionMenu<>();
        groupActionMenu.setActionListener(fragment);
        BitmapSize previewSize = BitmapSize.create(R.dimen.lst_explorer_item_preview_w, R.dimen.lst_explorer_item_preview_h);
        previewBuilder = new PreviewBuilder(fragment.getDisposeHelper(), fragment.getCache(), previewSize);
    }

    public ModeType getModeType() {
        return modeType;
    }

    /**
     * Rebinding every row is what shows or hides the checkboxes, because setSelected reads
     * modeType.
     */
    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
        notifyDataSetChanged();
    }

    /**
     * Each receiver is unregistered before the references are dropped; otherwise receivers would
     * stay registered with LocalBroadcastManager after the list is gone.
     */
    public void clearHolders() {
        for (ChildHolder holder : holders) {
            holder.unregisterBroadcast();
        }
        holders.clear();
    }

    /**
     * Uses the filtered collection when it has blocks, otherwise the full one, so an active filter
     * with matches limits "check all" to the visible rows; a filter with zero matches falls back
     * to the full list. Only gpkg_layer items are marked.
     */
    public void setCheckedAll() {
        final List<Block> listFilter = getCollectionFilter();
        final List<Block> list;
        if (listFilter == null || listFilter.isEmpty()) {
            list = getCollection();
        } else {
            list = listFilter;
        }

        String path;
        for (Block block : list){
            for (Item item : block) {
                if (item.getSource() != null && item.getSource().getType().equals("gpkg_layer")) {
                    path = item.getSource().getPointer();
                    checkedItems.put(path, true);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void clearChecked() {
        checkedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles the pointer: missing or false becomes true, and true becomes false. Items of other
     * types are ignored with no refresh. Unlike the checkbox listener, this does not call
     * fragment.onChecked.
     */
    public void setChecked(Item item) {
        if (item.getSource() != null && item.getSource().getType().equals("gpkg_layer")) {
            String path = item.getSource().getPointer();
            Boolean checkedValue = checkedItems.get(path);
            Boolean isChecked = checkedValue == null || !checkedValue;
            checkedItems.put(path, isChecked);
            notifyDataSetChanged();
        }
    }

    /**
     * Walks a copy of the full, unfiltered collection. Any item whose pointer maps to true is
     * returned, whatever its type, so two items that share a pointer both appear.
     */
    public List<Item> getAllChecked() {
        List<Item> listChecked = new ArrayList<>();
        List<Block> list = new ArrayList<>(getCollection());
        for (Block block : list){
            for (Item item : block) {
                if (item.getSource() != null) {
                    Boolean isChecked = checkedItems.get(item.getSource().getPointer());
                    isChecked = isChecked == null ? false : isChecked;
                    if (isChecked) {
                        listChecked.add(item);
                    }
                }
            }
        }

        return listChecked;
    }

    /**
     * Returns true at the first gpkg_layer item in the full collection.
     */
    public boolean hasCheckableItems(){
        for (Block block : getCollection()){
            for (Item item : block) {
                if (item.getSource() != null && item.getSource().getType().equals("gpkg_layer")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In SELECT mode, returns true only when every gpkg_layer item in the full collection is
     * checked. When there are no such items, the loops end and it returns true.
     */
    boolean isAllItemsChecked() {
        if (getModeType() == ModeType.CHOOSE) {
            return false;
        }
        for (Block block : getCollection()){
            for (Item item : block) {
                if (item.getSource() != null && item.getSource().getType().equals("gpkg_layer")) {
                    Boolean isChecked = checkedItems.get(item.getSource().getPointer());
                    isChecked = isChecked == null ? false : isChecked;
                    if (!isChecked) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Re-evaluates every tracked row at once, so rows bound before the service arrived switch into
     * progress mode if their download is running.
     */
    public void setDownloadMapService(DownloadMapService downloadMapService) {
        this.downloadMapService = downloadMapService;
        invalidateDownloading();
    }

    @Override
    protected GroupHolder onCreateGroupHolder(View view) {
         return new GroupHolder(view);
    }

    @Override
    protected void onSetGroupListeners(GroupHolder holder) {
        super.onSetGroupListeners(holder);
        // The block comes from the tag set in onLoadGroupContent, and a null tag ignores the
        // click. The keyboard is hidden before the menu opens.
        holder.actionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getKeyboardUtils().hide();
                final Block block = (Block)v.getTag();
                if (block == null) {
                    return;
                }
                BasicActivity activity = (BasicActivity)fragment.getCastActivity();
                Block tagBlock = (Block)v.getTag();
                if (tagBlock == null) {
                    return;
                }
                Actions actions = blockActionsFactory.create(block);
                groupActionMenu.show(activity, tagBlock, actions, v, false);
            }
        });
    }

    @Override
    protected void onLoadGroupContent(GroupHolder holder, Block block, int position, boolean expanded) {
        // Blocks with no name or no items get a header collapsed to GONE and return before the tag
        // is set.
        if (block.getName() == null || block.getName().isEmpty() || block.isEmpty()) {
            holder.groupView.setVisibility(View.GONE);
            return;
        }

        holder.groupView.setVisibility(View.VISIBLE);
        holder.nameTextView.setText(block.getName());

        Visibility v = Visibility.i(blockActionsFactory.isExist(block));
        holder.actionImageView.setVisibility(v.value);
        // The shared click listener reads this tag to learn which block the tapped header belongs
        // to.
        holder.actionImageView.setTag(block);
    }

    @Override
    protected ChildHolder onCreateChildHolder(View view) {
        ChildHolder holder = new ChildHolder(view);
        // Tracked at creation so that download invalidation and clearHolders can reach the holder;
        // onLoadChildContent also adds it if it is missing.
        holders.add(holder);
        return holder;
    }

    @Override
    protected void onSetChildListeners(final ChildHolder holder) {
        super.onSetChildListeners(holder);
        holder.stateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The source-state tag is checked before the item-state tag; both are set by
                // attachState. A state that is an Action goes to the action listener, and anything
                // else, including null, is treated as a plain item click.
                fragment.getSearchView().clearFocus();
                final Item item = (Item)v.getTag(R.id.frg_explorer_key_tag_item);
                State state = (State)v.getTag(R.id.frg_explorer_key_tag_source_state);
                if (state == null) {
                    state = (State)v.getTag(R.id.frg_explorer_key_tag_item_state);
                }

                if (state instanceof Action) {
                    actionListener.onActionClick(item, (Action)state);
                } else {
                    fragment.onItemClick(item);
                }
            }
        });

        // Builds fresh actions for the tagged item. When the state icon is visible, the item state
        // and then the source state are each put at the front, so if both qualify the source state
        // ends up first.
        holder.actionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getKeyboardUtils().hide();
                BasicActivity activity = (BasicActivity)fragment.getCastActivity();
                Item tag = (Item)v.getTag();
                if (tag == null) {
                    return;
                }
                Actions actions = actionsFactory.create(tag);
                if (holder.stateImageView.getVisibility() == View.VISIBLE) {
                    addStateInActions(holder, actions, R.id.frg_explorer_key_tag_item_state);
                    addStateInActions(holder, actions, R.id.frg_explorer_key_tag_source_state);
                }

                itemActionMenu.show(activity, tag, actions, v, false);
            }
        });

        // Cancels the download of the tagged item's source, cast to CloudSource; with no service
        // set, the tap does nothing.
        holder.downloadingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = (Item) v.getTag();
                if (item == null) {
                    return;
                }
                CloudSource source = (CloudSource) item.getSource();
                if (downloadMapService != null) {
                    downloadMapService.cancelDownloading(source);
                }
            }
        });
    }

    /**
     * Adds the state only if it is an Action and the fragment's handler exists and asks for it; a
     * null tag or a null handler adds nothing.
     */
    private void addStateInActions(ChildHolder holder, Actions actions, int stateTagId) {
        State state = (State)holder.stateImageView.getTag(stateTagId);
        CMCatalog.IViewHandler handler = fragment.getHandler();
        if ((state instanceof Action) && handler != null && handler.catalogViewNeedsStateInActions(state)) {
            actions.addFirst((Action)state);
        }
    }

    @Override
    protected void onLoadChildContent(ChildHolder holder, Item item, int position, int layoutResId, boolean parentExpanded) {
        // Holders are rebound many times, and the contains check keeps each one in the list only
        // once.
        if (!holders.contains(holder)) {
            holders.add(holder);
        }
        // Order matters: setOpenTime and then setEditingTime set the info row's visibility, which
        // setName reads to pick a font size. Because setEditingTime runs second, a gpkg_layer row
        // shows its edit time instead of its open time.
        setPreview(holder, item);
        setSourceThumbnail(holder, item);
        setDescription(holder, item);
        setOpenTime(holder, item);
        setEditingTime(holder, item);
        setSize(holder, item);
        setName(holder, item);
        setSelected(holder, item);

        // The tag is set before branching because handleEvent, the overlay click and
        // invalidateDownloading all find the item through it.
        holder.downloadingRelativeLayout.setTag(item);
        // A downloading row shows the progress overlay and skips state and action setup. Any other
        // row hides the overlay, starts its state task, sets up actions and releases its receiver.
        if (isItemDownloading(item)) {
            holder.registerBroadcast();
            holder.setProgressState();
        } else {
            holder.downloadingRelativeLayout.setVisibility(View.GONE);
            setState(holder, item);
            setActions(holder, item);
            holder.unregisterBroadcast();
        }
    }

    /**
     * Only a CloudSource can be downloading, and only when the service is set.
     */
    private boolean isItemDownloading(Item item) {
        Source source = item.getSource();
        if (downloadMapService != null && source instanceof CloudSource) {
            return downloadMapService.isSourceDownloading((CloudSource) source);
        }

        return false;
    }

    private void setPreview(ChildHolder holder, Item item) {
        // CMF items fall back to the CMF image, and everything else to the dotted background,
        // until the built preview loads. The preview task is bound to the holder so its progress
        // view follows the load.
        int defaultImageId = (item instanceof BasicCmfItem) ? CMTypes.shared.getImages().getCmfRID() : R.drawable.bg_preview_dotted;
        BitmapSource bitmapSource = previewBuilder.build(defaultImageId, item);
        holder.previewTaskBindable.bindTask(bitmapSource.task);
        holder.previewImageView.loadImage(bitmapSource);
    }

    private void setSourceThumbnail(ChildHolder holder, Item item) {
        // A thumbnail id of 0, or a null source, means there is no thumbnail; directories never
        // show one.
        int imageId = item.getSource() == null ? 0 : item.getSource().getThumbnail();
        if (item.isDirectory() || imageId == 0) {
            holder.sourceImageView.setVisibility(View.GONE);
        } else {
            holder.sourceImageView.setImageResource(imageId);
            holder.sourceImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The earlier task is cancelled first because holders are recycled, and a stale task finishing
     * late would otherwise write another item's text. The description is read on an executor
     * thread and applied in onFinished; a null result leaves the field empty.
     */
    private void setDescription(final ChildHolder holder, final Item item) {
        Task.cancel(holder.descriptionTask);
        holder.descriptionTextView.setText("");
        if (!isVisibleDescription(holder, item)) {
            return;
        }

        holder.descriptionTask = new Task<Void, Void, CharSequence>(fragment.getDisposeHelper()) {
            @Override
            protected CharSequence onBackground(Void... params) throws InterruptedException {
                return item.getDescription();
            }

            @Override
            protected void onFinished(CharSequence description) {
                if (description != null) {
                    holder.descriptionTextView.setText(description);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Open time is read only for non-directory items outside BasicGallerySource. The info row is
     * hidden only when there is no date and isVisibleSize is false; for example, a plain directory
     * yields a null date and no size, so the row is GONE.
     */
    private void setOpenTime(ChildHolder holder, Item item) {
        String openDate = null;
        boolean isDir = item.isDirectory();
        boolean isBasicGallery = item.getSource() instanceof BasicGallerySource;
        if (!isDir && !isBasicGallery) {
            openDate = getOpenTime(item);
        }

        if (openDate == null && !isVisibleSize(item)) {
            holder.infoRelativeLayout.setVisibility(View.GONE);
        } else {
            holder.dateTextView.setText(openDate);
            holder.infoRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For gpkg_layer items, replaces the date with the file's last-edited text and forces the info
     * row visible even if setOpenTime hid it.
     */
    private void setEditingTime(ChildHolder holder, Item item) {
        if ("gpkg_layer".equals(item.getSource().getType())) {
            holder.dateTextView.setText(getEditingTime((GpkgItem) item));
        } else {
            return;
        }
        holder.infoRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels and clears as in setDescription. A size of 0 maps to null and leaves the label
     * empty; any other size is formatted by the platform, so 1536 bytes becomes a label of about
     * 1.5 kB.
     */
    private void setSize(final ChildHolder holder, final Item item) {
        Task.cancel(holder.sizeTask);
        holder.sizeTextView.setText("");
        if (!isVisibleSize(item)) {
            return;
        }

        holder.sizeTask = new Task<Void, Void, String>(fragment.getDisposeHelper()) {
            @Override
            protected String onBackground(Void... params) throws InterruptedException {
                long size = ((FileSource)item.getSource()).getSize();
                return size == 0 ? null : Formatter.formatFileSize(CatalogAdapter.this.getContext(), size);
            }

            @Override
            protected void onFinished(String size) {
                if (size != null) {
                    holder.sizeTextView.setText(size);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The font size depends on whether the info row is GONE, so this must run after setOpenTime
     * and setEditingTime.
     */
    private void setName(ChildHolder holder, Item item) {
        CharSequence name = item.getName();
        holder.nameTextView.setText(name);
        int fontSizeId = holder.infoRelativeLayout.getVisibility() == View.GONE ? com.zenvozo.ade.R.dimen.font_size_p3 : com.zenvozo.ade.R.dimen.font_size_p1;
        float fontSize = getResources().getDimensionPixelSize(fontSizeId);
        holder.nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * The tag is updated before setChecked. A listener left over from an earlier binding may fire
     * during setChecked, but it then writes the new path with the value just read from the map,
     * leaving the map unchanged.
     */
    private void setSelected(ChildHolder holder, Item item) {
        if (modeType == ModeType.CHOOSE) {
            holder.checkBox.setVisibility(View.GONE);
        } else if (item.getSource() != null && item.getSource().getType().equals("gpkg_layer")) {
            String path = item.getSource().getPointer();
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setTag(path);
            Boolean isChecked = checkedItems.get(path);
            isChecked = isChecked == null ? false : isChecked;
            holder.checkBox.setChecked(isChecked);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        String path = (String) buttonView.getTag();
                        if (path != null) {
                            checkedItems.put(path, isChecked);
                            // Tells the fragment whether any pointer at all is checked, not just
                            // the pointers in this list.
                            fragment.onChecked(checkedItems.containsValue(true));
                        }
                    } catch (Exception ew) {
                        //ignore
                    }
                }
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the visuals and all three tags so a recycled row keeps neither the previous item's
     * icon nor its click target. Directories stop here with no state shown.
     */
    private void setState(final ChildHolder holder, final Item item) {
        Task.cancel(holder.stateTask);
        holder.stateProgressBar.setVisibility(View.INVISIBLE);
        holder.stateImageView.setVisibility(View.INVISIBLE);
        holder.stateImageView.setTag(R.id.frg_explorer_key_tag_item, null);
        holder.stateImageView.setTag(R.id.frg_explorer_key_tag_item_state, null);
        holder.stateImageView.setTag(R.id.frg_explorer_key_tag_source_state, null);

        if (item.isDirectory()) {
            return;
        }

        holder.stateProgressBar.setVisibility(View.VISIBLE);
        // A non-null item state is published as progress, attached under the item-state tag, then
        // returned and attached again under the source-state tag. Otherwise the source's state is
        // attached only under the source-state tag. For example, item state S sets both tags to S,
        // while a null item state and source state T set only the source tag to T.
        holder.stateTask = new Task<Void, State, State>(fragment.getDisposeHelper()) {
            @Override
            protected State onBackground(Void... params) {
                State state = item.getState();
                if (state != null) {
                    publishProgress(state);
                    return state;
                }
                return item.getSource().getState();
            }

            @Override
            protected void onProgressUpdate(State... values) {
                // Skips updates after cancellation, so a recycled row is not changed by an old
                // task.
                if (!isCancelled()) {
                    attachState(holder, item, values[0], R.id.frg_explorer_key_tag_item_state);
                }
            }

            @Override
            protected void onFinished(State state) {
                attachState(holder, item, state, R.id.frg_explorer_key_tag_source_state);
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The arrow appears only for directories whose source is neither WMSSource nor AGSource. The
     * action icon appears when the factory has actions and the source is not a cloud source or
     * reports isDownload. Otherwise directories collapse the icon to GONE, and other rows use
     * INVISIBLE so the space stays.
     */
    private void setActions(final ChildHolder holder, final Item item) {
        boolean isWMS = item.getSource() instanceof WMSSource;
        boolean isArcGis = item.getSource() instanceof AGSource;
        Visibility v = Visibility.g(!isArcGis && !isWMS && item.isDirectory());
        holder.arrowImageView.setVisibility(v.value);

        if (actionsFactory != null && actionsFactory.isExist(item)
                && (!(item.getSource() instanceof CloudSource) || ((CloudSource) item.getSource()).isDownload())) {
            holder.actionImageView.setTag(item);
            holder.actionImageView.setVisibility(View.VISIBLE);
        } else {
            holder.actionImageView.setTag(null);
            if (item.isDirectory()) {
                holder.actionImageView.setVisibility(View.GONE);
            } else {
                holder.actionImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Also sets the description view's visibility as a side effect. It is hidden for GpkgItem and
     * for directories without a description; getDescription is called here on the calling thread
     * as well as later in the task.
     */
    private boolean isVisibleDescription(ChildHolder holder, Item item) {
        if ((item.isDirectory() && item.getDescription() == null) || item instanceof GpkgItem) {
            holder.descriptionTextView.setVisibility(View.GONE);
            return false;
        } else {
            holder.descriptionTextView.setVisibility(View.VISIBLE);
            return true;
        }
    }

    /**
     * KMZ items show no open date. For other items, a recent time of 0 gives an empty string
     * rather than null, so setOpenTime keeps the info row visible.
     */
    private String getOpenTime(Item item) {
        if (item instanceof KMZItem) {
            return null;
        }
        return getHumanTime(recentManager.getOpenTime(item), R.string.frg_explorer_txt_last_opened);
    }

    /**
     * Uses the backing file's last-modified time; File.lastModified returns 0 for a missing file,
     * which leads to an empty string.
     */
    private String getEditingTime(GpkgItem item) {
        long editingTime = item.getSource().getFile().lastModified();
        return getHumanTime(editingTime, R.string.frg_explorer_txt_last_edited);
    }

    /**
     * A time of 0 gives "". If at least one full year separates the two local dates, it shows
     * dd/MM/yyyy, or dd.MM.yyyy when the default locale is ru_RU. Within a year, past times on the
     * same day show "today", those on the previous day show "yesterday", and others show dd/MM.
     * The result fills the given string resource. For example, an item 11 months old gets dd/MM,
     * and one 13 months old gets the full date.
     */
    private String getHumanTime(long itemTime, int stringResArg) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        String date = "";
        if (itemTime != 0) {

            DateTime startDateTime = new DateTime(itemTime);
            DateTime currentDateTime = new DateTime(currentTime);
            // Counts calendar days between midnights in the default zone, so 23:50 on one day and
            // 00:10 on the next give 1.
            int days = Days.daysBetween(startDateTime.withTimeAtStartOfDay(), currentDateTime.withTimeAtStartOfDay()).getDays();

            String dateFormat;
            int years = Years.yearsBetween(new LocalDate(itemTime), new LocalDate(currentTime)).getYears();
            if (years > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Locale locale = new Locale("ru", "RU");
                if (locale.equals(Locale.getDefault())) {
                    sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                }
                dateFormat = sdf.format(itemTime);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
                Locale locale = new Locale("ru", "RU");
                if (locale.equals(Locale.getDefault())) {
                    sdf = new SimpleDateFormat("dd.MM", Locale.getDefault());
                }

                // Timestamps in the future skip the today and yesterday labels and show the date.
                if (currentTime > itemTime) {
                    switch (days) {
                        case 0: {
                            dateFormat = getString(R.string.frg_explorer_today);
                            break;
                        }
                        case 1: {
                            dateFormat = getString(R.string.frg_explorer_yesterday);
                            break;
                        }
                        default: {
                            dateFormat = sdf.format(itemTime);
                        }
                    }
                } else {
                    dateFormat = sdf.format(itemTime);
                }
            }

            date = getString(stringResArg, dateFormat);
        }

        return date;
    }

    /**
     * A size is shown only for FileSource items whose type is not "prj", and directories qualify
     * only under BasicGallerySource.
     */
    private boolean isVisibleSize(Item item) {
        Source source = item.getSource();
        boolean isDir = item.isDirectory();
        boolean isBasicGallery = source instanceof BasicGallerySource;
        return (!isDir || isBasicGallery)
                && !"prj".equals(source.getType())
                && (source instanceof FileSource);
    }

    /**
     * While the item downloads, this only removes the spinner. A null state clears the image only
     * when no item-state tag exists, so a null source state from onFinished cannot erase an item
     * state already shown through progress. A non-null state sets the image, the item tag and the
     * keyed state tag.
     */
    private void attachState(ChildHolder holder, Item item, State state, int key) {
        if (isItemDownloading(item)){
            holder.stateProgressBar.setVisibility(View.GONE);
            return;
        }
        if (state == null) {
            if (holder.stateImageView.getTag(R.id.frg_explorer_key_tag_item_state) == null) {
                holder.stateImageView.setImageDrawable(null);
                holder.stateImageView.setTag(null);
            }
        } else {
            holder.stateImageView.setImageDrawable(state.getImage());
            holder.stateImageView.setTag(R.id.frg_explorer_key_tag_item, item);
            holder.stateImageView.setTag(key, state);
            holder.stateImageView.setVisibility(View.VISIBLE);
        }
        holder.stateProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty filter text, or a block name containing the text, keeps the whole block; for example,
     * filter "road" keeps a block named "Roads". Otherwise a new block collects matching items,
     * including non-directory matches found inside directories, and blocks that end up empty are
     * dropped.
     */
    @Override
    protected void onFiltered(String filterText, ArrayList<Block> original, ArrayList<Block> filtered) {
        String text = filterText.toLowerCase();
        for (Block block : original) {
            String blockName = block.getName();
            String name = (blockName == null) ? "" : blockName.toLowerCase();
            if (!text.isEmpty() && !name.contains(text)) {
                Block newBlock = new Block(blockName, block.getFolder(), block.getType());
                for (Item item : block.getAll()) {
                    List<Item> filteredItems = getSuitableItems(text, item);
                    if (!filteredItems.isEmpty()) {
                        newBlock.addAll(filteredItems);
                    }
                }
                if (!newBlock.isEmpty()) {
                    filtered.add(newBlock);
                }
            } else {
                filtered.add(block);
            }
        }
    }

    /**
     * String.valueOf turns null into "null", which is mapped to "" so a null name cannot match a
     * filter such as "nu". Directories themselves are never added; their scanned contents are
     * searched recursively, except under AGSource, and scan failures are swallowed so that
     * directory contributes nothing. The scan runs on the thread that calls onFiltered.
     */
    private List<Item> getSuitableItems(String filterText, Item item) {
        List<Item> items = new ArrayList<>();
        String s = String.valueOf(item.getName());
        s = "null".equals(s) ? "" : s;
        String nameItem = s.toLowerCase();
        s = String.valueOf(item.getDescription());
        s = "null".equals(s) ? "" : s;
        String descriptionItem = s.toLowerCase();
        if (!item.isDirectory() && (nameItem.contains(filterText) || descriptionItem.contains(filterText))) {
            items.add(item);
        }
        if (item.isDirectory() && !(item.getSource() instanceof AGSource)) {
            try {
                List<Block> blockList = fragment.getScanner().scan(item.getSource());
                for (Block block : blockList) {
                    for (Item item1 : block.getAll()) {
                        for (Item part : getSuitableItems(filterText, item1)) {
                            if (!part.isDirectory()) {
                                items.add(part);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return items;
    }

    /**
     * Puts rows whose tag equals the item into progress mode without consulting the service.
     */
    public void invalidateDownloading(Item item) {
        for (ChildHolder holder : holders) {
            if (item.equals(holder.downloadingRelativeLayout.getTag())) {
                holder.registerBroadcast();
                holder.setProgressState();
            }
        }
    }

    /**
     * Re-checks each tracked row whose item has a CloudSource, giving it the same two branches as
     * onLoadChildContent.
     */
    public void invalidateDownloading() {
        for (ChildHolder holder : holders) {
            Item item =  (Item) holder.downloadingRelativeLayout.getTag();
            if (!(item.getSource() instanceof CloudSource)) {
                continue;
            }
            if (isItemDownloading(item)) {
                holder.registerBroadcast();
                holder.setProgressState();
            } else {
                holder.downloadingRelativeLayout.setVisibility(View.GONE);
                setState(holder, item);
                setActions(holder, item);
                holder.unregisterBroadcast();
            }
        }
    }

    public enum ModeType {
        CHOOSE,
        SELECT
    }

    /**
     * Holds one child row's views, its latest background tasks and its optional download receiver.
     */
    public class ChildHolder extends ViewsHolder {
        final CheckBox checkBox;
        final ProgressBar previewProgressBar;
        final ImageView previewImageView;
        final ImageView sourceImageView;
        final TextView nameTextView;
        public final TextView descriptionTextView;
        final RelativeLayout infoRelativeLayout;
        final TextView dateTextView;
        public final TextView sizeTextView;
        public final ImageView stateImageView;
        final ProgressBar stateProgressBar;
        final ImageView actionImageView;
        final ImageView arrowImageView;
        final TaskBindable previewTaskBindable;
        final RelativeLayout downloadingRelativeLayout;
        final ProgressBar downloadingProgressBar;

        /**
         * Non-null exactly while registered; registerBroadcast and unregisterBroadcast keep this
         * pairing, so repeated calls to either do nothing.
         */
        BroadcastReceiver downloadBroadcastReceiver;

        /**
         * The latest task of each kind, kept so that the next binding can cancel it.
         */
        Task<?, ?, ?> descriptionTask;
        Task<?, ?, ?> sizeTask;
        Task<?, ?, ?> stateTask;

        ChildHolder(View rootView) {
            super(rootView);

            checkBox = (CheckBox)findViewById(R.id.lst_explorer_item_check_box);

            previewProgressBar = (ProgressBar)findViewById(R.id.lst_explorer_item_prb_preview);

            previewImageView = (ImageView)findViewById(R.id.lst_explorer_item_img_preview);

            sourceImageView = (ImageView)findViewById(R.id.lst_explorer_item_img_source);

            nameTextView = (TextView)findViewById(R.id.lst_explorer_item_txt_name);

            descriptionTextView = (TextView)findViewById(R.id.lst_explorer_item_txt_description);

            infoRelativeLayout = (RelativeLayout)findViewById(R.id.lst_explorer_item_rel_info);

            dateTextView = (TextView)findViewById(R.id.lst_explorer_item_txt_date);

            sizeTextView = (TextView)findViewById(R.id.lst_explorer_item_txt_size);

            stateImageView = (ImageView)findViewById(R.id.lst_explorer_item_img_state);
            // An initial icon that attachState replaces once a state is known.
            stateImageView.setImageDrawable(SimpleIconName.img_catalog_lock_password_open.cell());

            stateProgressBar = (ProgressBar)findViewById(R.id.lst_explorer_item_prb_state);

            downloadingRelativeLayout = (RelativeLayout) findViewById(R.id.lst_explorer_rel_downloading);
            ((android.widget.ImageView)findViewById(R.id.lst_explorer_img_progress_stop)).setImageDrawable(DefaultIcons.cancel_download());

            downloadingProgressBar = (ProgressBar) findViewById(R.id.lst_explorer_item_prb_downloading_state);

            actionImageView = (ImageView)findViewById(R.id.lst_explorer_item_img_action);
            actionImageView.setImageDrawable(SimpleIconName.img_action_context_menu.cell());

            arrowImageView = (ImageView) findViewById(R.id.lst_explorer_item_img_arrow);
            arrowImageView.setImageDrawable(DefaultIcons.simple_cell_arrow());

            // Binds the preview progress bar as the view shown for the preview task this holder
            // receives in setPreview.
            previewTaskBindable = new TaskBindable();
            previewTaskBindable.onBind(new TaskViews(rootView)
                    .setShow(previewProgressBar)
            );
        }

        /**
         * Registers at most one receiver per holder for ACTION_DOWNLOAD on the app's local
         * broadcasts.
         */
        void registerBroadcast() {
            if (downloadBroadcastReceiver != null) {
                return;
            }

            downloadBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleEvent(intent);
                }
            };

            LocalBroadcastManager.getInstance(CatalogAdapter.this.getContext())
                    .registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadMapService.ACTION_DOWNLOAD));
        }

        void unregisterBroadcast() {
            if (downloadBroadcastReceiver != null) {
                LocalBroadcastManager.getInstance(CatalogAdapter.this.getContext())
                        .unregisterReceiver(downloadBroadcastReceiver);
                downloadBroadcastReceiver = null;
            }
        }

        /**
         * Drops events whose source differs from the row item's source. Only UPDATE_PROGRESS and
         * CANCEL are acted on, and other actions or a null action are ignored.
         */
        private void handleEvent(Intent intent) {
            Item item = (Item) downloadingRelativeLayout.getTag();
            if (item == null){
                return;
            }
            CloudSource source = (CloudSource) intent.getSerializableExtra(DownloadMapService.KEY_INTENT_SOURCE);
            DownloadMapService.ACTION action = (DownloadMapService.ACTION) intent.getSerializableExtra(DownloadMapService.KEY_INTENT_ACTION);
            long total_size = intent.getLongExtra(DownloadMapService.KEY_INTENT_DOWNLOAD_TOTAL_SIZE, 0);
            long size = intent.getLongExtra(DownloadMapService.KEY_INTENT_DOWNLOADED_SIZE, 0);

            if (!item.getSource().equals(source)) {
                return;
            }

            if (action != null) {
                switch (action) {
                    case UPDATE_PROGRESS:
                        updateProgressBar(total_size, size);
                        break;
                    case CANCEL:
                        onCancelledDownloading(item);
                        break;
                }
            }
        }

        /**
         * A total of 0 or less, including a missing extra that defaults to 0, leaves the bar
         * unchanged and avoids dividing by zero. Otherwise the percentage is computed; for
         * example, 3 MB of 12 MB gives 0.25, which sets progress to 25.
         */
        private void updateProgressBar(long total_size, long downloadedSize) {
            if (total_size <= 0) {
                return;
            }
            Double progress = Long.valueOf(downloadedSize).doubleValue() / Long.valueOf(total_size).doubleValue();
            downloadingProgressBar.setMax(100);
            downloadingProgressBar.setProgress((int) (progress * 100));
        }

        /**
         * Hides the arrow and state icon, keeps the action space with INVISIBLE, and resets the
         * bar to 0 until the first progress event arrives.
         */
        private void setProgressState() {
            arrowImageView.setVisibility(View.GONE);
            stateImageView.setVisibility(View.GONE);
            actionImageView.setVisibility(View.INVISIBLE);
            downloadingProgressBar.setProgress(0);
            downloadingRelativeLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the row to its normal state by the same steps as the non-downloading branch of
         * onLoadChildContent.
         */
        private void onCancelledDownloading(Item item) {
            downloadingRelativeLayout.setVisibility(View.GONE);
            setState(ChildHolder.this, item);
            setActions(ChildHolder.this, item);
            unregisterBroadcast();
        }
    }

    /**
     * Static because it uses no adapter state; it holds the views of a block header.
     */
    public static class GroupHolder extends ViewsHolder {
        final RelativeLayout groupView;
        final TextView nameTextView;
        final ImageView actionImageView;

        GroupHolder(View rootView) {
            super(rootView);

            groupView = (RelativeLayout)findViewById(R.id.lst_explorer_group_item_rel);

            nameTextView = (TextView)findViewById(R.id.lst_explorer_group_item_txt);
            // A null typeface resets the name text to the default typeface.
            nameTextView.setTypeface(null);

            actionImageView = (ImageView)findViewById(R.id.lst_explorer_group_item_item_img_action);
            actionImageView.setImageDrawable(SimpleIconName.img_action_context_menu.cell());
        }
    }
}
