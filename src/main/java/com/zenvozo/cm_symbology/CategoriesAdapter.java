/*
 * Binds unique-value symbol categories to list rows and lets the user rename, inspect or delete
 * them through a per-row action menu. Each row loads its symbol asynchronously from the category,
 * renders a thumbnail on a background task, and sets label, value and button visibility by whether
 * the category is the default one. Edits go both to the shared UniqueValueSymbolAssigner,
 * addressed by list index, and to the CategorySymbol itself, and then the fragment is asked to
 * save. Content binding is skipped while a drag is in progress.
 */
package com.zenvozo.cm_symbology;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.LayoutAdapter;
import com.zenvozo.ade.ui.adapter.holder.ViewsHolder;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.IActivity;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.model.InfoAction;
import com.zenvozo.carrymap.controls.ui.action.ActionMenu;
import com.zenvozo.carrymap.controls.ui.action.listener.ActionListener;
import com.zenvozo.carrymap.sdk.carto.UniqueValueSymbolAssigner;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_basic.RenameAction;
import com.zenvozo.cm_icons.SimpleIconName;

/**
 * Adapter used to show the list of the symbols on the {@link CategoryFragment}
 */

@Layout(layoutName = "lst_categories_item")
public class CategoriesAdapter extends LayoutAdapter<CategorySymbol, CategoriesAdapter.Holder>
        implements RenameAction.Handler<CategorySymbol>, InfoAction.Handler<CategorySymbol>,
        DeleteAction.Handler<CategorySymbol> {
    private final CategoryFragment categoryFragment;
    /**
     * Holds the entries edited here; its entry indices are taken from list positions through
     * getIndex.
     */
    private UniqueValueSymbolAssigner symbolAssigner;
    private final Geometry.Type geometryType;
    private final ActionMenu<CategorySymbol> actionMenu;
    /**
     * Side length in pixels of the square symbol thumbnails, read once from a dimension resource.
     */
    private final int previewSize;
    /**
     * While true, onLoadContent leaves rows untouched, so no binding runs during a drag.
     */
    private boolean isDragging;

    public CategoriesAdapter(CategoryFragment categoryFragment, UniqueValueSymbolAssigner symbolAssigner,
                             Geometry.Type geometryType) {
        this.categoryFragment = categoryFragment;
        this.symbolAssigner = symbolAssigner;
        this.geometryType = geometryType;
        actionMenu = new ActionMenu<>();
        previewSize = getResources().getDimensionPixelSize(R.dimen.lst_categories_item_img_size);
    }

    /**
     * To obtain current index of the CategorySymbol
     *
     * @param symbol symbol to obtain index
     * @return index of the symbol (zero for a new symbol)
     */
    public int getIndex(CategorySymbol symbol) {
        // A new category maps to index 0 whatever its list position; otherwise the index is the
        // position, so a saved category at row 3 yields 3.
        if (symbol.isNew()) {
            return 0;
        }
        return getPosition(symbol);
    }

    @Override
    protected Holder onCreateHolder(View convertView) {
        return new Holder(convertView);
    }

    @Override
    protected void onSetListeners(final Holder holder) {
        super.onSetListeners(holder);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's category comes from the button tag set in onLoadContent, so the menu
                // acts on the item last bound to this row.
                final CategorySymbol categorySymbol = (CategorySymbol) v.getTag();
                // action menu

                Actions actions = new Actions();
                actions.add(new RenameAction());
                actions.add(new InfoAction(SimpleIconName.img_action_info.action(), R.string.action_properties));
                // The default category can be renamed and inspected but never deleted.
                if (!categorySymbol.isDefault()) {
                    actions.add(new DeleteAction(R.string.action_delete));
                }

                // show menu
                actionMenu.show((IActivity) categoryFragment.getCastActivity(), categorySymbol, actions, v, false);
            }
        });
        // set listener
        actionMenu.setActionListener(new ActionListener<CategorySymbol>() {
            @Override
            public void onActionClick(CategorySymbol categorySymbol, Action action) {
                // Each action calls back into the matching handler on this adapter, such as
                // onRename or onDelete.
                action.perform(CategoriesAdapter.this, categorySymbol);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the category's hash, which is derived from its random uid, so an item
        // keeps its id when rows are reordered, as hasStableIds promises.
        return getItem(position).hashCode();
    }

    @Override
    protected void onLoadContent(final Holder holder, final CategorySymbol item, int position) {
        // While this is skipped, rows keep whatever they showed before the drag began.
        if (!isDragging) {
            UniqueSymbolSource symbolSource = ((UniqueSymbolSource) item.getSymbolSource());
            final int categoryIndex = getIndex(item);
            // The index is pushed into the source before the symbol is requested; every item's
            // source must be a UniqueSymbolSource or this cast fails.
            symbolSource.setIndex(categoryIndex); // update index value

            item.getSymbol(categoryFragment.getDisposeHelper(), new SymbolSource.Callback() {
                @Override
                public void onObtainSymbol(Symbol symbol) {
                    if (symbol != null) {
                        loadPreview(holder, symbol);
                    }

                    // A default category with neither symbol nor name shows a prompt and hides its
                    // image, value and menu button; any other default category hides only the
                    // value; a regular category shows its value as text.
                    if (item.isDefault() && symbol == null && item.getName() == null) {
                        holder.labelText.setText(getString(R.string.frg_categories_click_to_choose_symbol));
                        holder.actionButton.setVisibility(View.INVISIBLE);
                        holder.symbolImage.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.GONE);
                    } else if (item.isDefault()) {
                        holder.valueText.setVisibility(View.GONE);
                        holder.symbolImage.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.valueText.setText(String.valueOf(item.getValue()));
                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.symbolImage.setVisibility(View.VISIBLE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Runs right after the symbol is requested, possibly before the callback; a null name
            // leaves the label text unchanged here.
            String name = item.getName();
            if (name != null) {
                holder.labelText.setText(name);
            }

            holder.actionButton.setTag(item);
        }
    }

    /**
     * To load preview image of the symbol
     *
     * @param holder       holder in which view the image should be loaded
     * @param symbol       selected symbol
     */
    private void loadPreview(final Holder holder, final Symbol symbol) {
        // The thumbnail is built lazily in a background task tied to the fragment's dispose
        // helper, and the image view loads it from this source.
        BitmapSource bitmapSource = new BitmapSource(0, 0,
                new Task<Void, Void, Bitmap>(categoryFragment.getDisposeHelper()) {
                    @Override
                    protected Bitmap onBackground(Void... params) throws InterruptedException {
                        // Checks for interruption before rendering, so a cancelled load skips the
                        // thumbnail work.
                        Reduction.assertThreadInterrupted();
                        return symbol.getThumbnail(previewSize, previewSize, geometryType);
                    }
                });
        holder.symbolImage.loadImage(bitmapSource);
    }

    @Override
    public void onShowInfo(CategorySymbol categorySymbol) {
        categoryFragment.showSymbolProperty(categorySymbol);
    }

    @Override
    public void onRename(final CategorySymbol categorySymbol) {
        final FragmentActivity dialogContext = categoryFragment.getActivity();
        // No activity means the fragment is detached, so no dialog can be shown.
        if (dialogContext == null) {
            return;
        }

        new MaterialDialog.Builder(dialogContext)
                .title(R.string.header_input_name).content(R.string.msg_category_name)
                .input(null, categorySymbol.getName(), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                })
                .positiveText(R.string.dlg_btn_ok)
                .negativeText(R.string.dlg_btn_cancel)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText editText = dialog.getInputEditText();
                        if (editText == null) {
                            return;
                        }
                        // get name
                        CharSequence chars = editText.getText();
                        String name = String.valueOf(chars);
                        // rename
                        if (categorySymbol.isDefault()) {
                            // The default entry is renamed directly, and regular entries are
                            // renamed by their index from getIndex.
                            symbolAssigner.setDefaultEntryName(name);
                        } else {
                            symbolAssigner.setEntryName(getIndex(categorySymbol), name);
                        }
                        categorySymbol.setName(name);
                        // The category's own name is updated too, so the refreshed rows show the
                        // new label before the fragment saves.
                        notifyDataSetChanged();
                        // save style
                        categoryFragment.onSave();
                    }
                })
                .show();
    }

    @Override
    public void onDelete(final CategorySymbol categorySymbol) {
        InfoDialog infoDialog = new InfoDialog(categoryFragment.getCastActivity(), true);
        infoDialog.show(new Message(R.string.header_attention, R.string.msg_question_delete_category),
                new String[]{getString(R.string.dlg_btn_cancel), getString(R.string.dlg_btn_ok)});
        infoDialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // Only a result of -1 deletes: the assigner entry is removed by its index first,
                // while the item is still in the list and getIndex can read its position, then the
                // row is dismissed and the fragment saves. The listener returns true either way.
                if (dialog.getResult() == -1) {
                    // remove entry
                    symbolAssigner.removeEntry(getIndex(categorySymbol));
                    // remove from list view
                    categoryFragment.getListView().dismiss(getPosition(categorySymbol));
                    // save
                    categoryFragment.onSave();
                }
                return true;
            }
        });
    }

    public void setDragging(boolean dragging) {
        // Binding resumes on the next onLoadContent after this is set back to false.
        isDragging = dragging;
    }

    @Override
    public boolean hasStableIds() {
        // Valid because getItemId comes from each category's uid, which does not change.
        return true;
    }

    // --- HOLDER ---

    public class Holder extends ViewsHolder {
        private ImageView symbolImage;
        private TextView labelText;
        private TextView valueText;
        /**
         * Its icon is set once in the constructor, and its tag carries the bound category.
         */
        private com.zenvozo.ade.ui.view.image.ImageView actionButton;

        public Holder(View rootView) {
            super(rootView);
            symbolImage = (ImageView) findViewById(R.id.lst_categories_item_img_symbol);
            labelText = (TextView) findViewById(R.id.lst_categories_item_txt_label);
            valueText = (TextView) findViewById(R.id.lst_categories_item_txt_value);
            actionButton = (com.zenvozo.ade.ui.view.image.ImageView)
                    findViewById(R.id.lst_categories_item_btn_action);
            actionButton.setImageDrawable(SimpleIconName.img_action_context_menu.cell());
        }
    }
}
