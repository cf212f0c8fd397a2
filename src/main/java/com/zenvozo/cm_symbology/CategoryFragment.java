/*
 * Edits the category (unique-value) symbology of one map layer passed in as a fragment argument.
 * onLoad asks the layer loader to load that layer, and the loader's callback then reads the
 * layer's renderer, its UniqueValueSymbolAssigner, the feature class and the geometry type into
 * fields that most handlers share. The default category is drawn as a fixed header row and every
 * assigner entry as an adapter row. Edits made by adding, dragging, renaming, changing the field
 * or returning from SymbolActivity or ResetActivity are written straight into the assigner and
 * then persisted with LayerSerializer.save. Until that load completes, featureLayer is null, and
 * several handlers check it and do nothing.
 */
package com.zenvozo.cm_symbology;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.ProgressDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Fragment;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.ade.ui.view.list.vertical.ListView;
import com.zenvozo.carrymap.controls.LayerLoader;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.model.InfoAction;
import com.zenvozo.carrymap.controls.ui.action.ActionMenu;
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.carto.ShapeRenderer;
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.RenameAction;
import com.zenvozo.cm_dialog.ChooseStringDialog;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_icons.SymbolColors;
import com.zenvozo.cm_icons.SymbolManager;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Acts as the rename and info handler for both actions in its menu, and as the listener for that
 * menu, so menu choices end up back in onRename and onShowInfo.
 */
@Layout(layoutName = "frg_layout_style_categories")
public class CategoryFragment extends Fragment<SymbologyActivity> implements LayerLoader.Callback, SymbologyFragment,
        RenameAction.Handler<CategorySymbol>, InfoAction.Handler<CategorySymbol>, ActionListener<CategorySymbol> {

    /**
     * The fully qualified class name, used as a prefix so the argument key cannot clash with keys
     * from other classes.
     */
    private static final String TAG = CategoryFragment.class.getName();

    /**
     * Key under which the serialized GPKGMapLayer is put into the fragment arguments;
     * readArguments reads it back in onCreate.
     */
    public static final String KEY_BUNDLE_MAP_LAYER = TAG + ".key_bundle_map_layer";
    /**
     * Request codes that let onActivityResult tell a finished SymbolActivity from a finished
     * ResetActivity, since both are started from showSymbolProperty.
     */
    private static final int REQUEST_CODE_PROPERTY_SYMBOL = 1;
    private static final int REQUEST_CODE_RESET_SYMBOL = 2;

    private RelativeLayout changeRelativeLayout;
    private RelativeLayout fieldRelativeLayout;
    private Button fieldButton;
    private Button addCategoryButton;
    private ListView categoriesListView;
    private CategoriesAdapter categoriesAdapter;

    private LinearLayout defaultCategoryCell;
    private ImageView defaultCategorySymbolImage;
    private TextView defaultCategoryLabelText;
    private TextView defaultCategoryValueText;
    private ImageView defaultCategoryActionButton;

    private View headerView;
    private View defaultCategoryView;

    private ActionMenu actionMenu;
    private Actions actions;

    private GPKGMapLayer mapLayer;

    private FeatureLayer featureLayer; //will try to extract after loading
    /**
     * featureClass, symbolAssigner and geometryType stay null until the layer loader calls
     * onLoad(MapLayer), and changeCategoryField refreshes them the same way.
     */
    private FeatureClass featureClass;
    private UniqueValueSymbolAssigner symbolAssigner;
    private LayerLoader layerLoader;

    private SymbolManager symbolManager;

    private Geometry.Type geometryType;

    /**
     * Rebuilt by every call to getCategorySymbols; the header row, its action button and the
     * action menu all work on this object.
     */
    private CategorySymbol defaultCategorySymbol;

    /**
     * The animation wrapper that is actually set on the list, rebuilt each time onLoadCategories
     * runs.
     */
    private AnimationAdapter animationAdapter;

    /**
     * Builds the state that must outlive the view: arguments, the action menu and its actions, the
     * layer loader and the symbol manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps its fields across configuration changes, which is why
        // onLoadCategories can reuse an existing categoriesAdapter and why onDestroyView drops its
        // view references.
        setRetainInstance(true);
        readArguments();

        actions = new Actions();

        actionMenu = new ActionMenu<>();
        actionMenu.setActionListener(this);

        // Each action calls back into this fragment because it implements RenameAction.Handler and
        // InfoAction.Handler.
        actions.add(new RenameAction());
        actions.add(new InfoAction(SimpleIconName.img_action_info.action(),
                R.string.action_properties));

        // The loader is tied to the fragment's dispose helper; its result comes back through the
        // LayerLoader.Callback implemented here.
        layerLoader = new LayerLoader(getDisposeHelper());
        symbolManager = new SymbolManager();
    }

    /**
     * Leaves mapLayer null when there are no arguments; nothing later in this class checks for
     * that.
     */
    private void readArguments() {
        Bundle arguments = getArguments();

        if (arguments != null) {
            mapLayer = (GPKGMapLayer) arguments.getSerializable(KEY_BUNDLE_MAP_LAYER);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     *
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header and the default-category row are inflated on their own with no parent,
        // because they are added to the list as header views in onFindViews and are not part of
        // the fragment layout.
        headerView = getLayoutInflater().inflate(R.layout.inc_frg_categories_header, null);
        defaultCategoryView = getLayoutInflater().inflate(R.layout.lst_categories_item, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onFindViews() {
        // The header controls are looked up in headerView and the default-row controls in
        // defaultCategoryView, not in the fragment layout, so both views must be inflated before
        // this runs.
        super.onFindViews();

        changeRelativeLayout = headerView.findViewById(R.id.frg_categories_rel_change);
        fieldRelativeLayout = headerView.findViewById(R.id.frg_categories_rel_field);
        fieldButton = headerView.findViewById(R.id.frg_categories_btn_name);
        addCategoryButton = headerView.findViewById(R.id.frg_categories_btn_add_category);

        defaultCategoryCell = defaultCategoryView.findViewById(R.id.lst_categories_item_cell);

        defaultCategorySymbolImage = defaultCategoryView.findViewById(R.id.lst_categories_item_img_symbol);
        defaultCategoryLabelText = defaultCategoryView.findViewById(R.id.lst_categories_item_txt_label);
        defaultCategoryValueText = defaultCategoryView.findViewById(R.id.lst_categories_item_txt_value);

        defaultCategoryActionButton = defaultCategoryView.findViewById(R.id.lst_categories_item_btn_action);
        defaultCategoryActionButton.setImageDrawable(SimpleIconName.img_action_context_menu.cell());

        // The two header views are added in this order, so the list shows the header controls
        // first, then the default category, then the adapter rows at list positions 2 and up.
        categoriesListView = (ListView) findViewById(R.id.frg_categories_list_view);
        categoriesListView.enableDragAndDrop();
        categoriesListView.addHeaderView(headerView);
        categoriesListView.addHeaderView(defaultCategoryView);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();

        changeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control back to the activity so that another symbology type can be picked.
                getCastActivity().changeSymbology();
            }
        });

        fieldRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the layer has loaded, since changeCategoryField needs the
                // loaded feature layer.
                if (featureLayer == null)
                    return;

                InfoDialog dialog = new InfoDialog(getCastActivity());
                // Rebuilding the categories from another field replaces the current entries, so
                // the user must confirm first.
                dialog.show(new Message(R.string.header_attention, R.string.msg_recreate_category_symbology),
                        new String[]{getString(R.string.dlg_btn_cancel),
                                getString(R.string.dlg_btn_ok)});

                dialog.setResultListener(new ResultListener() {
                    @Override
                    public boolean onResult(Dialog dialog0) {
                        // A result of -1 is the only one acted upon here; any other result just
                        // closes the dialog.
                        if (dialog0.getResult() == -1) {
                            changeCategoryField();
                        }
                        return true;
                    }
                });
            }
        });

        // Appends a new entry to the assigner with a random-colour symbol and opens its property
        // screen straight away, marked as new so that updateSymbol rebuilds the whole list when
        // the user returns.
        addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (featureLayer == null)
                    return;

                // symbolManager builds a symbol suited to the layer's geometry type.
                Symbol symbol = symbolManager.getSymbol(geometryType, SymbolColors.getRandomSymbolColor());

                Field field = featureClass.getField(symbolAssigner.getFieldName(0));
                int count = symbolAssigner.getEntryCount();
                // Name and value come from the current entry count: with 2 entries the new one is
                // named "Category 3" and gets the value 3, or "3" when the category field is a
                // string.
                String name = "Category " + (count + 1);
                Object value = count + 1;

                Field.Type fieldType = field.getType();

                if (fieldType == Field.Type.STRING) {
                    value = String.valueOf(value);
                } else if (fieldType == Field.Type.BOOLEAN) {
                    // A boolean field gets true for its first entry, and after that the opposite
                    // of the previous entry's value, so the second entry becomes false when the
                    // first is true.
                    value = count == 0 || !(Boolean) symbolAssigner.getEntryValue(count - 1);
                }

                symbolAssigner.addEntry(name, symbol);
                symbolAssigner.addEntryValue(0, 0, value);

                UniqueSymbolSource symbolSource = new UniqueSymbolSource(mapLayer, symbolAssigner, 0);
                symbolSource.saveSymbol(symbol);

                CategorySymbol categorySymbol = new CategorySymbol(symbolSource, name, value);
                categorySymbol.setNew(true);

                showSymbolProperty(categorySymbol);

                // A boolean field has only two distinct values, so the add button is hidden once
                // two entries exist; the dismiss handler and onLoad show it again.
                if (field.getType() == Field.Type.BOOLEAN && symbolAssigner.getEntryCount() == 2) {
                    addCategoryButton.setVisibility(View.GONE);
                }
            }
        });

        // The symbol is fetched first so it is loaded before showSymbolProperty runs, which
        // fetches it again to choose which screen to open.
        defaultCategoryCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultCategorySymbol.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
                    @Override
                    public void onObtainSymbol(Symbol symbol) {
                        showSymbolProperty(defaultCategorySymbol);
                    }
                });
            }
        });

        // Opens the property screen for a tapped category after its symbol has been obtained
        // asynchronously.
        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CategorySymbol categorySymbol = (CategorySymbol) parent.getItemAtPosition(position);

                categorySymbol.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
                    @Override
                    public void onObtainSymbol(Symbol symbol) {
                        CategorySymbol curCategorySymbol = categorySymbol;

                        // A category with neither a name nor a symbol has nothing behind it yet,
                        // so a default entry is created in the assigner with a random symbol
                        // before the property screen opens.
                        if (categorySymbol.getName() == null && symbol == null) {
                            if (featureLayer == null)
                                return;

                            //category symbol source was not created yet
                            //1. set new symbol context
                            Symbol newSymbol = symbolManager.getSymbol(geometryType, SymbolColors.getRandomSymbolColor());
                            symbolAssigner.setDefaultEntryName("Default category");
                            symbolAssigner.setDefaultEntrySymbol(newSymbol);

                            //update feature layer renderer
                            UniqueSymbolSource symbolSource = new UniqueSymbolSource(mapLayer, symbolAssigner);
                            symbolSource.saveSymbol(newSymbol);

                            // Marked as new so that updateSymbol reloads the whole category list
                            // when the user returns, not just one row.
                            curCategorySymbol = new CategorySymbol(symbolSource, "Default category");
                            curCategorySymbol.setNew(true);
                        }

                        showSymbolProperty(curCategorySymbol);
                    }
                });
            }
        });

        // Starts a drag instead of the usual long-click behaviour.
        categoriesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the two header views, so list position 2 drags adapter item 0.
                categoriesListView.startDragging(position - 2);
                categoriesAdapter.setDragging(true);
                return true;
            }
        });

        // The context menu on the default row always acts on defaultCategorySymbol.
        defaultCategoryActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.show(getCastActivity(), defaultCategorySymbol, actions, v, false);
            }
        });

        // Rotates the assigner entries between the old and new index so that their order matches
        // the list after a drag.
        categoriesListView.setOnItemMovedListener(new OnItemMovedListener() {
            @Override
            public void onItemMoved(int originalPosition, int newPosition) {
                // The moved entry is saved first, because the shifting loops below overwrite its
                // slot before it is written to the target index.
                String cachedName = symbolAssigner.getEntryName(originalPosition);
                Symbol cachedSymbol = symbolAssigner.getEntrySymbol(originalPosition);
                Object cachedValue = symbolAssigner.getEntryValue(originalPosition);

                int i;
                //moved up
                if (newPosition < originalPosition) {
                    // Moving up shifts each entry in between down by one. Example: moving index 3
                    // to 1 copies entry 2 into 3, then entry 1 into 2, and the saved entry goes to
                    // 1, so the order becomes 0, old 3, old 1, old 2.
                    i = originalPosition;

                    while (i > newPosition) {
                        symbolAssigner.setEntryName(i, symbolAssigner.getEntryName(i - 1));
                        symbolAssigner.setEntrySymbol(i, symbolAssigner.getEntrySymbol(i - 1));
                        // Values are cleared before one is re-added, so each shifted entry ends up
                        // with a single value: the one getEntryValue returns for its neighbour.
                        symbolAssigner.clearEntryValues(i);
                        symbolAssigner.addEntryValue(i, 0, symbolAssigner.getEntryValue(i - 1));

                        i--;
                    }
                } else if (newPosition > originalPosition) {
                    // Moving down is the mirror case. Example: moving 1 to 3 copies entry 2 into 1
                    // and entry 3 into 2, then puts the saved entry at 3.
                    i = originalPosition;

                    //moved down
                    while (i < newPosition) {
                        symbolAssigner.setEntryName(i, symbolAssigner.getEntryName(i + 1));
                        symbolAssigner.setEntrySymbol(i, symbolAssigner.getEntrySymbol(i + 1));
                        symbolAssigner.clearEntryValues(i);
                        symbolAssigner.addEntryValue(i, 0, symbolAssigner.getEntryValue(i + 1));

                        i++;
                    }
                }

                //set cached name, symbol, value to new position
                symbolAssigner.setEntryName(newPosition, cachedName);
                symbolAssigner.setEntrySymbol(newPosition, cachedSymbol);
                symbolAssigner.clearEntryValues(newPosition);
                symbolAssigner.addEntryValue(newPosition, 0, cachedValue);

                // The drag flag set by the long-click handler is cleared here, once the move is
                // done.
                categoriesAdapter.setDragging(false);
                categoriesAdapter.notifyDataSetChanged();
                categoriesListView.invalidateViews();
            }
        });

        // Positions arrive in reverse sorted order, so removing a higher position first leaves the
        // lower positions in the array still valid.
        categoriesListView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    CategorySymbol categorySymbol = (CategorySymbol) categoriesAdapter.getItem(position);
                    categoriesAdapter.remove(categorySymbol);

                    Field field = featureClass.getField(symbolAssigner.getFieldName(0));

                    // Shows the add button again for a boolean field once fewer than two assigner
                    // entries remain.
                    if (field.getType() == Field.Type.BOOLEAN && symbolAssigner.getEntryCount() < 2) {
                        addCategoryButton.setVisibility(View.VISIBLE);
                    }

                    categoriesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onPostSetListeners(Bundle savedInstanceState) {
        super.onPostSetListeners(savedInstanceState);

        // Swipe-to-dismiss stays registered but is turned off, so rows cannot be swiped away.
        categoriesListView.getSwipeTouchListener().disableSwipe();
    }

    /**
     * Each load waits on the layer loader, which calls onLoad(MapLayer) on this fragment when the
     * layer is ready.
     */
    @Override
    protected void onLoad(Bundle savedInstanceState, boolean isFirst) {
        super.onLoad(savedInstanceState, isFirst);

        //request new data
        layerLoader.waitLoad(mapLayer, this);
    }

    /**
     * The info action opens the same property screen as tapping a row.
     */
    @Override
    public void onShowInfo(CategorySymbol item) {
        showSymbolProperty(item);
    }

    /**
     * Asks for a new name, prefilled with the current one, and writes it to the assigner's default
     * entry or to the item's entry before saving the layer.
     */
    @Override
    public void onRename(final CategorySymbol item) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        new MaterialDialog.Builder(activity)
                .title(R.string.header_input_name)
                .content(R.string.msg_category_name)
                .input(null, item.getName(), false, new MaterialDialog.InputCallback() {

                    // Left empty because the text is read from the dialog's edit text in the
                    // positive-button callback.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                    }
                })
                .positiveText(R.string.dlg_btn_ok)
                .negativeText(R.string.dlg_btn_cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        EditText editText = dialog.getInputEditText();

                        if (editText == null)
                            return;

                        String text = String.valueOf(editText.getText());

                        // The default category has no entry index, so it has its own setter; other
                        // items find their entry index through the adapter.
                        if (item.isDefault()) {
                            symbolAssigner.setDefaultEntryName(text);
                        } else {
                            int position = categoriesAdapter.getIndex(item);
                            symbolAssigner.setEntryName(position, text);
                        }

                        item.setName(text);
                        categoriesAdapter.notifyDataSetChanged();
                        defaultCategoryLabelText.setText(text);
                        // Persists the renamed entry at once, because onSave writes the feature
                        // layer to storage.
                        onSave();
                    }
                })
                .show();
    }

    /**
     * The argument is ignored; the layer and class are read again from this.mapLayer, which also
     * lets changeCategoryField call this to refresh after rebuilding categories.
     */
    @Override
    public void onLoad(MapLayer mapLayer0) {
        // Setting featureLayer is what turns on the handlers that return early while it is null.
        featureLayer = this.mapLayer.getFeatureLayer();
        featureClass = this.mapLayer.getFeatureClass();

        ShapeRenderer shapeRenderer = null;

        // An IllegalArgumentException from getRenderer is caught and shapeRenderer stays null.
        try {
            shapeRenderer = featureLayer.getRenderer(ShapeRenderer.class);
        } catch (IllegalArgumentException e) {
        }

        // This screen works only with a unique-value assigner, and the cast assumes the renderer
        // uses one.
        symbolAssigner = (UniqueValueSymbolAssigner) shapeRenderer.getSymbolAssigner();
        geometryType = featureClass.getGeometryType();

        // Only the assigner's first field, index 0, is used as the category field, for both the
        // button label and the boolean check.
        Field field = featureClass.getField(symbolAssigner.getFieldName(0));
        fieldButton.setText(field.getName());

        // This repeats the two-value limit for boolean fields that the add and dismiss handlers
        // apply.
        if (field.getType() == Field.Type.BOOLEAN && symbolAssigner.getEntryCount() == 2) {
            addCategoryButton.setVisibility(View.GONE);
        } else {
            addCategoryButton.setVisibility(View.VISIBLE);
        }

        onLoadCategories();
    }

    /**
     * Perform in listener specified action
     *
     * @param action in action menu
     */
    @Override
    public void onActionClick(CategorySymbol item, Action action) {
        // The action menu is opened only from the default row's button, so the action is applied
        // to defaultCategorySymbol.
        action.perform(this, defaultCategorySymbol);
    }

    /**
     * Wraps the adapter in a right-swing animation and then a bottom-swing animation, attaches the
     * result to the list and fills it from the assigner. An adapter kept by the retained instance
     * is reused, and a new one is created only on the first load.
     */
    private void onLoadCategories() {
        if (categoriesAdapter != null) {
            // A new wrapper chain is built on each call, because animation adapters are bound to
            // the list through setAbsListView.
            animationAdapter = new SwingRightInAnimationAdapter(categoriesAdapter);
            animationAdapter = new SwingBottomInAnimationAdapter(animationAdapter);
            animationAdapter.setAbsListView(categoriesListView);
            categoriesListView.setAdapter(animationAdapter);
            ViewAnimator viewAnimator = animationAdapter.getViewAnimator();

            // On reuse the data is replaced before the animator timings are set; on first creation
            // the order is reversed.
            categoriesAdapter.setAll(getCategorySymbols());
            categoriesListView.invalidateViews();

            viewAnimator.setInitialDelayMillis(getInteger(R.integer.list_initial_delay_fast));
            viewAnimator.setAnimationDelayMillis(getInteger(R.integer.list_delay));
            viewAnimator.setAnimationDurationMillis(getInteger(R.integer.list_duration));
        } else {
            categoriesAdapter = new CategoriesAdapter(this, symbolAssigner, geometryType);
            animationAdapter = new SwingRightInAnimationAdapter(categoriesAdapter);
            animationAdapter = new SwingBottomInAnimationAdapter(animationAdapter);
            animationAdapter.setAbsListView(categoriesListView);
            categoriesListView.setAdapter(animationAdapter);
            ViewAnimator viewAnimator = animationAdapter.getViewAnimator();

            viewAnimator.setInitialDelayMillis(getInteger(R.integer.list_initial_delay_fast));
            viewAnimator.setAnimationDelayMillis(getInteger(R.integer.list_delay));
            viewAnimator.setAnimationDurationMillis(getInteger(R.integer.list_duration));

            categoriesAdapter.setAll(getCategorySymbols());
            categoriesListView.invalidateViews();
        }
    }

    /**
     * Builds one CategorySymbol per assigner entry in entry order. As a side effect it replaces
     * defaultCategorySymbol and refreshes the default header row.
     */
    private List<CategorySymbol> getCategorySymbols() {
        List<CategorySymbol> categorySymbols = new ArrayList<>();

        //1. load default category symbol
        String defaultCategoryName = symbolAssigner.getDefaultEntryName();

        // A source created without an index stands for the default entry; the indexed form below
        // stands for entry i.
        UniqueSymbolSource defaultSymbolSource = new UniqueSymbolSource(mapLayer, symbolAssigner);

        defaultCategorySymbol = new CategorySymbol(defaultSymbolSource, defaultCategoryName);

        loadDefaultCategory(defaultCategorySymbol);

        Object value;

        //2. load category symbols
        int count = symbolAssigner.getEntryCount();

        for (int i = 0; i < count; i++) {
            String name = symbolAssigner.getEntryName(i);

            value = symbolAssigner.getEntryValue(i);

            // Date values are turned into text with the pattern "yyyy MM dd HH:mm" in Locale.US,
            // so the row shows ASCII digits whatever the device locale. Other values are passed on
            // unchanged.
            if (value instanceof GregorianCalendar) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd HH:mm", Locale.US);
                value = simpleDateFormat.format(((GregorianCalendar) value).getTime());
            }

            UniqueSymbolSource symbolSource = new UniqueSymbolSource(mapLayer, symbolAssigner, i);

            categorySymbols.add(new CategorySymbol(symbolSource, name, value));
        }

        return categorySymbols;
    }

    /**
     * Exposes the list view; it is null once onDestroyView has run.
     */
    public ListView getListView() {
        return categoriesListView;
    }

    /**
     * Chooses the screen from the obtained symbol. A missing or unsupported symbol goes to
     * ResetActivity, and any other symbol goes to SymbolActivity with the geometry type. Both are
     * started for a result, which onActivityResult handles.
     */
    public void showSymbolProperty(final CategorySymbol categorySymbol) {
        categorySymbol.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
            @Override
            public void onObtainSymbol(Symbol symbol) {
                // SymbologyUtils.isSupportedSymbols decides whether the editor can handle the
                // symbol; a null symbol counts as unsupported.
                if (symbol == null || !SymbologyUtils.isSupportedSymbols(symbol)) {
                    Intent resetIntent = new Intent(getCastActivity(), ResetActivity.class);

                    resetIntent.putExtra(ResetActivity.KEY_INTENT_CAPTION, mapLayer.getName());
                    resetIntent.putExtra(ResetActivity.KEY_INTENT_MAP_LAYER, mapLayer);
                    resetIntent.putExtra(ResetActivity.KEY_INTENT_CATEGORY_SYMBOL, categorySymbol);

                    startActivityForResult(resetIntent, REQUEST_CODE_RESET_SYMBOL,
                            com.zenvozo.ade.R.anim.act_slide_in_left,
                            com.zenvozo.ade.R.anim.act_slide_out_left);
                } else {
                    Intent symbolIntent = new Intent(getCastActivity(), SymbolActivity.class);

                    symbolIntent.putExtra(SymbolActivity.KEY_INTENT_CATEGORY_SYMBOL, categorySymbol);
                    symbolIntent.putExtra(SymbolActivity.KEY_INTENT_GEOMETRY_TYPE, geometryType);

                    startActivityForResult(symbolIntent, REQUEST_CODE_PROPERTY_SYMBOL,
                            com.zenvozo.ade.R.anim.act_slide_in_left,
                            com.zenvozo.ade.R.anim.act_slide_out_left);
                }
            }
        });
    }

    /**
     * Lets the user pick a category field and rebuilds the categories from its unique values with
     * CMSymbology.setupCategories, keeping a progress dialog up until the rebuild reports back.
     */
    private void changeCategoryField() {
        final List<Field> fields = SymbologyUtils.getCategoryFields(featureLayer);

        ChooseStringDialog dialog = new ChooseStringDialog(getCastActivity());
        dialog.show(new Message(R.string.act_choose_symbology_choose_field, null), SymbologyUtils.getFieldsNames(fields), true);
        dialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // The chosen field name comes back through dialog.getData, and only a result of -1
                // starts the rebuild.
                if (dialog.getResult() == -1) {
                    final ProgressDialog wait = new ProgressDialog(getCastActivity());
                    wait.show(new Message(null, R.string.msg_loading));

                    String fieldName = (String) dialog.getData();
                    Field field = featureClass.getField(fieldName);

                    // The callback refreshes the list and then calls onLoad(mapLayer), so the
                    // fields, button label and rows are read again from the rebuilt renderer.
                    CMSymbology.setupCategories(mapLayer, field, new Function1<CMSymbology.BuildResult, Unit>() {
                        @Override
                        public Unit invoke(CMSymbology.BuildResult buildResult) {
                            categoriesAdapter.notifyDataSetChanged();
                            categoriesListView.invalidateViews();
                            // A truncated build result means some unique values were left out, and
                            // the user gets a short toast about it.
                            if (buildResult.isTruncatedResult()) {
                                Toast.makeText(getContext(),
                                        R.string.frg_categories_too_much_unique_values,
                                        Toast.LENGTH_SHORT).show();
                            }

                            onLoad(mapLayer);
                            wait.dismiss();

                            return null;
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Writes the edited category back to the assigner. Results that arrive before the layer has
     * loaded, and results other than RESULT_OK, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (featureLayer == null)
            return;

        if (requestCode == REQUEST_CODE_PROPERTY_SYMBOL && resultCode == Activity.RESULT_OK) {
            CategorySymbol categorySymbol = (CategorySymbol) data.getSerializableExtra(SymbolActivity.KEY_INTENT_CATEGORY_SYMBOL);
            updateSymbol(categorySymbol);
        } else if (requestCode == REQUEST_CODE_RESET_SYMBOL && resultCode == Activity.RESULT_OK) {
            //get value whether symbol is changed or not
            CategorySymbol categorySymbol = (CategorySymbol) data.getSerializableExtra(ResetActivity.KEY_INTENT_CATEGORY_SYMBOL);
            updateSymbol(categorySymbol);
            // After a reset the property screen is opened again with the returned category so
            // editing can go on.
            showSymbolProperty(categorySymbol);
        }
    }

    /**
     * Copies the returned category's name, symbol and value into the assigner, refreshes the
     * matching part of the UI and saves the layer.
     */
    private void updateSymbol(final CategorySymbol categorySymbol) {
        // The adapter index is taken before the asynchronous symbol fetch, and the callback uses
        // it to pick the assigner entry to overwrite.
        final int index = categoriesAdapter.getIndex(categorySymbol);

        categorySymbol.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
            @Override
            public void onObtainSymbol(Symbol symbol) {
                if (categorySymbol.isDefault()) {
                    symbolAssigner.setDefaultEntryName(categorySymbol.getName());
                    symbolAssigner.setDefaultEntrySymbol(symbol);
                } else {
                    // The entry's values are cleared before the single returned value is added, so
                    // the entry ends up holding only that value.
                    symbolAssigner.clearEntryValues(index);

                    symbolAssigner.setEntryName(index, categorySymbol.getName());
                    symbolAssigner.setEntrySymbol(index, symbol);

                    symbolAssigner.addEntryValue(index, 0, categorySymbol.getValue());
                }

                // New categories reload the whole list from the assigner, existing entries replace
                // their adapter row, and the default category refreshes only the header row.
                if (categorySymbol.isNew()) {
                    onLoadCategories();
                } else if (!categorySymbol.isDefault()) {
                    int position = categoriesAdapter.getPosition(categorySymbol);
                    categoriesAdapter.set(categorySymbol, position);
                    categoriesAdapter.notifyDataSetChanged();
                } else {
                    loadDefaultCategory(categorySymbol);
                }

                //finally save layer
                LayerSerializer.save(featureLayer);
            }
        });
    }

    /**
     * Does nothing until the layer has loaded, since featureLayer is null before then.
     */
    @Override
    public void onSave() {
        if (featureLayer != null) {
            LayerSerializer.save(featureLayer);
        }
    }

    /**
     * The retained instance outlives its views, so view references are released here and rebuilt
     * through onCreateView on the next attach.
     */
    @Override
    public void onDestroyView() {
        categoriesListView.removeHeaderView(headerView);
        headerView = null;

        changeRelativeLayout = null;
        fieldRelativeLayout = null;
        fieldButton = null;
        addCategoryButton = null;

        categoriesListView = null;

        super.onDestroyView();
    }

    /**
     * Fills the default header row. The label is set at once when a name exists; the image, value
     * and visibility states are set after the symbol arrives.
     */
    private void loadDefaultCategory(final CategorySymbol categorySymbol) {
        categorySymbol.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
            @Override
            public void onObtainSymbol(Symbol symbol) {
                if (symbol != null) {
                    loadPreview(symbol);
                }

                //no equals value - display hint
                if (symbol == null && categorySymbol.getName() == null) {
                    defaultCategoryLabelText.setText(getString(R.string.frg_categories_click_to_choose_symbol));
                    defaultCategoryActionButton.setVisibility(View.INVISIBLE);
                    defaultCategorySymbolImage.setVisibility(View.GONE);
                    defaultCategoryValueText.setVisibility(View.GONE);
                } else if (categorySymbol.isDefault()) {
                    defaultCategoryValueText.setVisibility(View.GONE);
                    defaultCategorySymbolImage.setVisibility(View.VISIBLE);
                    defaultCategoryActionButton.setVisibility(View.VISIBLE);
                    defaultCategoryLabelText.setVisibility(View.VISIBLE);
                } else {
                    defaultCategoryValueText.setText(String.valueOf(categorySymbol.getValue()));
                    defaultCategoryValueText.setVisibility(View.VISIBLE);
                }
            }
        });

        String label = categorySymbol.getName();

        if (label != null) {
            defaultCategoryLabelText.setText(label);
        }

        categoriesListView.invalidateViews();
        // The default row is made visible on every load.
        defaultCategoryView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads a square thumbnail of the symbol, sized from the list-item image dimension, into the
     * default row's image view.
     */
    private void loadPreview(final Symbol symbol) {
        // The thumbnail is rendered in onBackground of a Task tied to the dispose helper, away
        // from the calling code.
        BitmapSource imageSource = new BitmapSource(0, 0, new Task<Void, Void, Bitmap>(getDisposeHelper()) {

            @Override
            protected Bitmap onBackground(Void... params) throws InterruptedException {
                // Checks for interruption before the thumbnail is rendered; onBackground declares
                // InterruptedException, so an interrupted task can end there.
                Reduction.assertThreadInterrupted();
                return symbol.getThumbnail(getResources().getDimensionPixelSize(R.dimen.lst_categories_item_img_size),
                        getResources().getDimensionPixelSize(R.dimen.lst_categories_item_img_size), geometryType);
            }
        });
        defaultCategorySymbolImage.loadImage(imageSource);
    }
}
