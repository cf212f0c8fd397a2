/*
 * Fragment that lists detected objects taken from a Keeper, pages in more rows as the list
 * scrolls, and opens a flow for a tapped row. When the data is editable, it lets the user select
 * rows in action mode and delete them. The DetectData read in onCreate is kept across recreation
 * by setRetainInstance and disposed in onDestroy, while the views and the adapter are rebuilt with
 * each view and refilled in onLoad through setDetectData. Deleting removes features from their
 * feature class, drops the rows from the data and the adapter, and sends removal and invalidation
 * broadcasts.
 */
package com.zenvozo.cm_objects;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.list.vertical.ListView;
import com.zenvozo.ade.ui.view.list.vertical.listeners.EndlessScrollListener;
import com.zenvozo.broadcast.ACTION_INVALIDATE;
import com.zenvozo.broadcast.FEATURES_DID_REMOVE;
import com.zenvozo.carrymap.controls.core.keeper.Keeper;
import com.zenvozo.carrymap.controls.core.search.model.DetectData;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.gpkg.row.GPKGRow;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.graphic_notes.GraphicNoteRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pobiera dane z {@link DetectData} i laduje do ListView
 * Obsluguje menu przy zaznaczeniu elementow w liscie (usuwanie)
 * Obsluguje onClick na item
 *
 * Lista wynikow znajduje sie tymczasowo w klasie Keeper, wiec czytana z niego, a pozniej usuwana
 */
@Layout(layoutName = "frg_objects")
public class ObjectsFragment extends BasicFragment<BasicActivity<?>> implements ActionModeListener {
    public static final String TAG = ObjectsFragment.class.getName();
    public static final String KEY_BUNDLE_KEEPER_DETECT_DATA = ObjectsFragment.class.getName() + ".key_bundle_keeper_detect_data";

    /**
     * Set once from the Keeper and owned by this fragment afterwards; null when no Keeper came
     * with the arguments.
     */
    private DetectData detectData;
    private TextView nothingFoundTextView;
    private ListView contentListView;
    private ObjectsAdapter contentAdapter;
    private EndlessScrollListener scrollListener;
    /**
     * Non-null only while a selection action mode is open; the click handlers use it to tell
     * selection apart from normal taps.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment skips onCreate when its activity is recreated, so the data read once
        // from the Keeper survives without reading the arguments again.
        setRetainInstance(true);

        readArguments();
    }

    protected void readArguments() {
        Bundle args = getArguments();
        Keeper keeper;
        if(args != null && (keeper = (Keeper)args.getSerializable(KEY_BUNDLE_KEEPER_DETECT_DATA)) != null) {
            // The poll result is cast to DetectData, so the Keeper must hold one.
            detectData = (DetectData)keeper.poll(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(detectData != null) {
            // Released with the fragment itself, not with its view, because the data outlives each
            // view.
            detectData.tryDispose();
        }
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        nothingFoundTextView = (TextView)findViewById(R.id.frg_objects_txt_nothing_found);
        contentListView = (ListView)findViewById(R.id.frg_objects_lst_content);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);

        // Modal multi-choice only for editable data; otherwise single choice, so the remove action
        // mode is not offered.
        if(detectData != null && detectData.isEditable()) {
            contentListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
        else {
            contentListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        // Created with each view so it uses the current activity; rows are set again in onLoad.
        contentAdapter = new ObjectsAdapter(getActivity(), getDisposeHelper());
        contentListView.setAdapter(contentAdapter);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        contentListView.setMultiChoiceModeListener(new MultiChoiceListener(contentListView, R.menu.act_gpkg_list, this) {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The mode is stored before the menu is built, so taps start toggling checks; the
                // remove item gets its icon here.
                boolean result = super.onCreateActionMode(actionMode = mode, menu);
                MenuItem menuItem = menu.findItem(R.id.menu_btn_remove);
                if(menuItem != null) {
                    menuItem.setIcon(SimpleIconName.img_action_delete.action());
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared when the mode closes, so taps open rows again.
                actionMode = null;
                super.onDestroyActionMode(mode);
            }
        });
        contentListView.setOnScrollListener(scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoad(int page) {
                // Pages run on the serial executor, so only one page loads at a time and pages
                // arrive in request order.
                new Task<Void, Void, List<DetectRow>>(getDisposeHelper()) {
                    @Override
                    protected List<DetectRow> onBackground(Void... params) throws InterruptedException {
                        if(detectData != null) {
                            return detectData.nextPage();
                        }
                        else {
                            return Collections.emptyList();
                        }
                    }

                    @Override
                    protected void onFinished(List<DetectRow> result) {
                        // An empty page adds nothing; with no data, the background step returns an
                        // empty list.
                        if(!result.isEmpty()) {
                            contentAdapter.addAll(result);
                        }
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DetectRow item = contentAdapter.getItem(position);
                // In action mode a tap toggles the row's check instead of opening it.
                if(actionMode != null) {
                    contentListView.setItemChecked(position, !contentListView.isItemChecked(position));
                }
                else {
                    CMBasic.presentFlow(
                        new ObjectsOutputFlow(
                            item
                        )
                    );
                }
            }
        });
        contentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking a row in modal choice mode starts action mode; once a mode is open, the
                // long press is left unhandled.
                if(actionMode == null) {
                    contentListView.setItemChecked(position, true);
                    return true;
                }
                else {
                    return false;
                }
            }
        });

    }

    @Override
    protected void onLoad(Bundle savedInstanceState, boolean reLoad) {
        super.onLoad(savedInstanceState, reLoad);

        // With no data, setDetectData is skipped and the freshly made adapter stays empty.
        if(detectData != null) {
            setDetectData(detectData);
        }
    }

    public void setDetectData(DetectData detectData) {
        this.detectData = detectData;
        if(getView() == null) {
            //jeszczec nie byl inicjowany layout, ma znaleniones empty view
            return;
        }
        // When data exists, exactly one of the empty text and the list is shown; with null data
        // both flags are false.
        setVisibility(detectData != null && detectData.isEmpty(), nothingFoundTextView);
        setVisibility(detectData != null && !detectData.isEmpty(), contentListView);
        scrollListener.reset();
        if(this.detectData == null) {
            contentAdapter.setAll(Collections.<DetectRow>emptyList());
            contentListView.invalidateViews();
        }
        else {
            // The rows loaded so far are put back, then the position saved in onDestroyView is
            // restored, so a recreated view returns to where the user was.
            contentAdapter.setAll(this.detectData.getRows());
            contentListView.invalidateViews();
            this.detectData.restorePosition(contentListView);
        }
    }

    @Override
    public void onDestroyView() {
        if(this.detectData != null) {
            // Saved before the view goes away, so the next setDetectData can restore it.
            this.detectData.savePosition(contentListView);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onMenuItemClicked(MenuItem item, ActionMode mode, SparseBooleanArray selection) {
        // Only the remove item is handled; any other item returns false and the mode stays open.
        if(item.getItemId() != R.id.menu_btn_remove) {
            return false;
        }
        //usuwanie itemow
        List<DetectRow> removed = new ArrayList<>();
        // A SparseBooleanArray can hold unchecked positions as false, so each entry's value is
        // tested.
        for(int i = 0; i < selection.size(); i++) {
            if(selection.valueAt(i)) {
                int position = selection.keyAt(i);
                // Positions still match the adapter because rows are only collected in the loop
                // and removed after it.
                DetectRow object = contentAdapter.getItem(position);
                //TODO RASTER obsluga innych typow
                ILayer layer = object.getLayer();
                // Rows from other layer types stay in the list and are not counted as removed.
                if(layer instanceof FeatureLayer) {
                    ((FeatureLayer)layer).getFeatureClass().delete(object.getOid());
                    removed.add(object);

                    if(object instanceof GPKGRow) {
                        onRemovedItem((GPKGRow)object);
                    }
                }
            }
        }
        // Dropped from both the data and the adapter, so a later setDetectData does not bring them
        // back.
        detectData.getRows().removeAll(removed);
        contentAdapter.remove(removed);
        onRemovedItems(removed);
        // Only deleted rows are counted: with 3 checked rows, one of them not on a feature layer,
        // this passes 2.
        scrollListener.removed(removed.size());
        setVisibility(detectData.isEmpty(), nothingFoundTextView);
        setVisibility(!detectData.isEmpty(), contentListView);
        // Finishing the mode triggers onDestroyActionMode, which clears actionMode.
        mode.finish();
        return true;
    }

    /**
     * Rozsyla info o usunieciu rekordu
     */
    private void onRemovedItem(GPKGRow row) {
        // Sent once per deleted GPKGRow, with its detectable and oid.
        new FEATURES_DID_REMOVE().send(new FEATURES_DID_REMOVE.Info(
            row.getDetectable(),
            row.getOid()
        ));
    }

    /**
     * Rozsyla prosbe o odswiezenie warstwy, z ktorej usunieto rekordy
     */
    private void onRemovedItems(List<DetectRow> rows) {
        // Nothing is sent for an empty list or when the fragment is not attached to an activity.
        if(rows.isEmpty())
            return;
        if(getActivity() == null)
            return;
        // Each distinct layer of the removed rows is invalidated once. Other row types send
        // nothing.
        List<Object> invalidated = new ArrayList<>();
        // A graphic note row's detectable is its map layer.
        for(DetectRow row : rows) {
            // contains compares with equals, so five removed rows from one layer send a single
            // invalidate.
            if((row instanceof GPKGRow || row instanceof GraphicNoteRow) && !invalidated.contains(row.getDetectable())) {
                invalidated.add(row.getDetectable());
                new ACTION_INVALIDATE().send(new ACTION_INVALIDATE.Info(row.getDetectable()));
            }
        }
    }
}
