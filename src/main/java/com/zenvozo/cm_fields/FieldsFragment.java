/*
 * Screen for viewing a layer's fields and adding new ones. onCreate reads and loads the layer from
 * the arguments, builds the presenter–interactor–repository chain on the main and background
 * threads, and gives the presenter to the adapter as its listener. The presenter is bound in
 * onResume and unbound in onDestroyView, and it drives the screen through the IFieldsView methods.
 * The apply menu item starts hidden and is shown only through setApplyMenuItem.
 */
package com.zenvozo.cm_fields;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.threading.BackgroundThread;
import com.zenvozo.threading.MainThread;

import java.util.List;

@Layout(layoutName = "frg_gpkg", optionsMenuName = "frg_fields")
public class FieldsFragment extends BasicFragment implements IFieldsView {

    public static final String TAG = FieldsFragment.class.getName();
    public static final String KEY_INTENT_MAP_LAYER = TAG + ".key_intent_map_layer";

    private LinearLayout contentLinearLayout;
    private ProgressBar progressBar;
    private MenuItem applyMenuItem;
    private Button addFieldButton;
    private ListView attributesListView;

    private IFieldsPresenter presenter;
    private FieldsAdapter fieldsAdapter;
    private GPKGMapLayer mapLayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before createPresenter, because the repository is built from mapLayer; in the
        // reverse order it would get null.
        readArguments();
        presenter = createPresenter();
        // The presenter also serves as the adapter's TableListener, so row edits and removals go
        // straight to it.
        fieldsAdapter = new FieldsAdapter((BasicActivity) getActivity(), presenter);
    }

    private IFieldsPresenter createPresenter() {
        // The presenter and interactor refer to each other: the interactor gets the presenter in
        // its constructor, and the presenter gets the interactor through setInteractor.
        IFieldsPresenter presenter = new FieldsPresenter();
        FieldsRepository repository = new FieldsRepository(mapLayer);
        IFieldsInteractor interactor = new FieldsInteractor(
                MainThread.getInstance(),
                BackgroundThread.getInstance(),
                repository,
                presenter
        );
        presenter.setInteractor(interactor);
        return presenter;
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        mapLayer = (GPKGMapLayer) getArguments().getSerializable(KEY_INTENT_MAP_LAYER);
        if (mapLayer != null) {
            // The deserialized layer is loaded here, before the repository uses it.
            mapLayer.load();
        }
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        progressBar = (ProgressBar) findViewById(R.id.frg_gpkg_prb);
        contentLinearLayout = (LinearLayout) findViewById(R.id.frg_gpkg_content);
        TextView attributesTextView = (TextView) findViewById(R.id.frg_gpkg_list_attributes_txt);
        addFieldButton = (Button) findViewById(R.id.frg_gpkg_btn_add_field);
        TextView headerTypeTextView = (TextView) findViewById(R.id.frg_gpkg_header_text_value);
        // The shared frg_gpkg layout is relabelled with field-specific strings for the header, the
        // list title and the button.
        headerTypeTextView.setText(R.string.frg_fields_txt_field_type);
        attributesListView = (ListView) findViewById(R.id.frg_gpkg_list_attributes);
        attributesTextView.setText(R.string.frg_fields_txt_fields);
        addFieldButton.setText(R.string.frg_fields_btn_add_field);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        addFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("gpkg_prprt_field_add");
                presenter.onAddNewFieldClicked();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds on every resume; the matching unbind is in onDestroyView.
        presenter.bindView(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        applyMenuItem = menu.findItem(R.id.menu_btn_apply);
        // Hidden each time the menu is prepared; the presenter's recheck then decides whether to
        // show it through setApplyMenuItem.
        applyMenuItem.setVisible(false);
        presenter.onCheckNewFields();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up button closes the host screen.
            finish();
            return true;
        }
        if (id == R.id.menu_btn_apply) {
            presenter.onApplyClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setProgressBar(boolean active) {
        progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setContent(boolean active) {
        contentLinearLayout.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFields(List<? extends ManagedField> fields) {
        // Replaces all rows and re-attaches the adapter to the list.
        fieldsAdapter.setAll(fields);
        attributesListView.setAdapter(fieldsAdapter);
        fieldsAdapter.notifyDataSetChanged();
    }

    @Override
    public void addField(ManagedField managedField) {
        fieldsAdapter.add(managedField);
        // Scrolls to wherever the adapter placed the new row.
        int position = fieldsAdapter.getPosition(managedField);
        attributesListView.smoothScrollToPosition(position);
    }

    @Override
    public void removeField(ManagedField managedField) {
        fieldsAdapter.remove(managedField);
    }

    @Override
    public void setApplyMenuItem(boolean visible) {
        // Stays null until onPrepareOptionsMenu has run, and calls made before then are ignored.
        if (applyMenuItem != null) {
            applyMenuItem.setVisible(visible);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds before the views are destroyed, so the presenter stops updating them.
        presenter.unbindView();
        super.onDestroyView();
    }

}
