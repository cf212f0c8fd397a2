/*
 * Lets the user add an online map resource: choose ArcGIS or WMS as the source, type a name and a
 * URL, then connect. The source choice is held only as the visibility of two check icons, and
 * connect reads it to run either a CreateAGTask or a CreateWMSTask. Names are made unique against
 * the name list passed in the intent. On success the place is stored in agsPlaceManager, a catalog
 * refresh broadcast naming PlaceScanner is sent and the screen closes; errors and already-known
 * sources show an info dialog. onActivityCreate must run before onSetListeners, which sets
 * listeners on the dialogs it creates.
 */
package com.zenvozo.cm_library_online;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvozo.ade.core.Result;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.dialog.ProgressDialog;
import com.zenvozo.ade.ui.dialog.listener.ResultListener;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.screen.event.back.BackEvent;
import com.zenvozo.ade.ui.screen.event.back.OnBackListener;
import com.zenvozo.ade.ui.view.edit.EditText;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_catalog.CatalogFragment;
import com.zenvozo.cm_icons.IconStyle;
import com.zenvozo.cm_icons.SimpleIconName;
import com.zenvozo.cm_types.Place;

import java.util.ArrayList;

/**
 * Окно добавления онлайн-ресурса
 */
@Layout(
    layoutName    = "act_service",
    optionsMenuName = "act_service",
    toolbarName = "tool_bar"
)
public class ServiceActivity extends BasicActivity<CMBasic.Application<?, ?>>
{
    @SuppressWarnings("unused")
    private static final String TAG = ServiceActivity.class.getName();
    
    /**
     * Ключ для получение коллекции имен экземпляров ресурса
     */
    public static final String KEY_INTENT_PLACE_NAMES = ServiceActivity.class.getName() + ".key_intent_place_names";

    /**
     * Ссылка используемой в данный момент работы
     */
    private Task<?, ?, ?>      task;
    
    /**
     * Кадр с радио-кнопкой для выбора источника
     */
    private LinearLayout       arcgisItem;
    
    /**
     * Радио-кнопка
     */
    private ImageButton        arcGisCheckButton;
    
    /**
     * Кадр с радио-кнопкой для выбора источника
     */
    private LinearLayout       webMapItem;
    
    /**
     * Радио-кнопка
     */
    private ImageButton        webMapCheckButton;

    /**
     * Компонент редактирования текста
     */
    private EditText           nameEditText;

    /**
     * Компонент редактирования текста
     */
    private EditText           urlEditText;

    /**
     * Диалоги для отображения уведомлений
     */
    private ProgressDialog     progressDialog;
    /**
     * When closed, this dialog brings the keyboard back so the user can correct the input.
     */
    private InfoDialog         infoDialog;

    /**
     * Коллекция имен экземпляров ресурса 
     */
    private ArrayList<String>  placeNames;
    
    /**
     * Репозиторий данных ArcGIS
     */
    private AGSPlaceManager    agsPlaceManager;
    
    /**
     * Обработчик нажатия 'назад' в поле ввода
     */
    private final OnBackListener onBackListener = new OnBackListener()
    {
        @Override
        public boolean onBackPressed(BackEvent backEvent)
        {
            finish();
            return true;
        }
    };
    
    
    @Override
    protected void onActivityCreate(Bundle savedInstanceState)
    {
        super.onActivityCreate(savedInstanceState);
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);
        
        // The cast is unchecked; a missing extra gives null, which setFreeName handles.
        placeNames = (ArrayList<String>) getIntent().getSerializableExtra(KEY_INTENT_PLACE_NAMES);
        progressDialog = new ProgressDialog(this);
        infoDialog = new InfoDialog(this);
        agsPlaceManager = new AGSPlaceManager();
    }
    
    @Override
    protected void onFindViews()
    {
        super.onFindViews();
        
        arcgisItem = findViewById(R.id.act_service_arcgis_item);
        arcGisCheckButton = findViewById(R.id.act_service_arcgis_item_chek);
        // Both icons get the same checked image, so the choice shows only through which one is
        // visible.
        arcGisCheckButton.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));

        webMapItem = findViewById(R.id.act_service_web_map_item);
        webMapCheckButton = findViewById(R.id.act_service_web_map_item_chek);
        webMapCheckButton.setImageDrawable(SimpleIconName.img_checkbox_on.cell(IconStyle.MARKED.INSTANCE));

        nameEditText = findViewById(R.id.act_service_edt_name);
        urlEditText = findViewById(R.id.act_service_edt_url);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState)
    {
        super.onPostFindViews(savedInstanceState);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    protected void onSetListeners()
    {
        super.onSetListeners();
        
        progressDialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                // A result of 0 cancels whatever is held in task. Only agsConnect assigns that
                // field; wmsConnect drops its result once this dialog is closed.
                if (dialog.getResult() == 0) {
                    Task.cancel(task);
                }
                return true;
            }
        });
        infoDialog.setResultListener(new ResultListener() {
            @Override
            public boolean onResult(Dialog dialog) {
                getKeyboardUtils().show();
                return true;
            }
        });
        
        arcgisItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After any click on a frame, only the icon of that frame is visible, which gives
                // the two frames radio-button behaviour.
                webMapCheckButton.setVisibility(View.INVISIBLE);
                arcGisCheckButton.setVisibility(View.VISIBLE);
            }
        });
        webMapItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arcGisCheckButton.setVisibility(View.INVISIBLE);
                webMapCheckButton.setVisibility(View.VISIBLE);
            }
        });

        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The name is made unique as soon as the field loses focus, not only on connect.
                if (hasFocus == false) {
                    setFreeName();
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Either a hardware Enter or the Done action fixes the name, then moves focus to
                // the URL field with the cursor at its end.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    setFreeName();
                    urlEditText.requestFocus();
                    urlEditText.setSelection(urlEditText.length());
                    return true;
                }
                return false;
            }
        });
        nameEditText.setBackListener(onBackListener);

        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Enter or the Search action on the URL field starts the connection, as the Done
                // menu item does.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    connect();
                    return true;
                }
                return false;
            }
        });
        urlEditText.setBackListener(onBackListener);
    }
    
    @Override
    protected void onLoad(Bundle savedInstanceState)
    {
        super.onLoad(savedInstanceState);
        
        // The default name is made unique at once; if the list already holds it, the field shows
        // it with " 2" appended.
        nameEditText.setText(R.string.act_service_default_service_name);
        setFreeName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {        
        final int id = menuItem.getItemId();

        // The up arrow in the action bar closes the screen without connecting.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_btn_done) {
            connect();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Процедура установки свободное имя экземпляра ресурса 
     */
    private void setFreeName()
    {
        // The untrimmed text is kept; the numeric suffix is appended to its trimmed form.
        final String startName = nameEditText.getText().toString(); 
        String name = startName.trim();
        
        // Without a name list there is nothing to compare against, so the trimmed text is used as
        // it is.
        if (placeNames == null) {
            nameEditText.setText(name);
            return;
        }
        int i = 2;
        
        // Suffixes are tried from 2 upward until one is free: with names ["Map", "Map 2"] and text
        // " Map ", "Map" and then "Map 2" are taken, so the field gets "Map 3".
        while (placeNames.contains(name)) {
            name = startName.trim() + " " + i;
            ++i;
        }
        nameEditText.setText(name);
    }

    /**
     * Запуск процедуры подключения ресурса в проект
     */
    private void connect()
    {
        // Runs first so the name read below is already unique and trimmed.
        setFreeName();
        getKeyboardUtils().hide();
        final String placeSource = urlEditText.getText().toString();
        final String placeName = nameEditText.getText().toString();
        
        // With an empty URL no task starts; focus returns to the URL field and a warning is shown.
        if (placeSource.isEmpty()) {
            urlEditText.requestFocus();
            urlEditText.setSelection(urlEditText.length());
            infoDialog.show(new Message(
                R.string.header_attention, 
                R.string.msg_url_not_specified));
        } else {
            // The choice is read from icon visibility, so WMS is used only when its icon is
            // visible and every other state goes to ArcGIS.
            if (webMapCheckButton.getVisibility() == View.VISIBLE) {                
                wmsConnect(placeSource, placeName);
            } else {          
                agsConnect(placeSource, placeName);
            }
        }
    }
    
    /**
     * Запуск создания оболочки для ресурса в хранилище из АРКГИС
     * @param placeSource ссылка на источник ресурса
     * @param placeName имя экземпляра ресурса
     */
    private void agsConnect(final String placeSource, final String placeName)
    {
        // The task runs on the shared thread pool and is kept in task so that closing the progress
        // dialog with result 0 can cancel it.
        task = new CreateAGTask(getActivityDisposeHelper(), placeSource, placeName) {
            
            @Override
            protected void onPreExecute() {
                progressDialog.show(new Message(
                    null,
                    R.string.msg_connecting));
            }
            
            @Override
            protected void onFinished(Result<Place> result)
            {
                // An error shows its message; a source already stored shows a warning and leaves
                // the screen open for another URL; otherwise the place is stored, the catalog is
                // told to refresh and the screen finishes.
                if (result.isError()) {
                    infoDialog.show(result.getMessage());
                } else if (agsPlaceManager.containsAGS(result.getData().getSource())) {
                    infoDialog.show(
                        new Message(R.string.header_attention, R.string.msg_place_exist));
                } else {
                    agsPlaceManager.putAGSFolder(result.getData());
                    Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
                    intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, PlaceScanner.class);
                    sendBroadcast(intent);                    
                    finish();
                }
            }
            
            @Override
            protected void onPostExecute() {
                // Closes the progress dialog that onPreExecute opened.
                progressDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Запуск создания оболочки для ресурса в хранилище из WMS
     * @param placeSource ссылка на источник ресурса
     * @param placeName имя экземпляра ресурса
     */
    private void wmsConnect(final String placeSource, final String placeName)
    {
        // The dialog is shown before the request starts because both callbacks treat it being
        // shown as the sign that the result is still wanted.
        progressDialog.show(new Message(
            null,
            R.string.msg_connecting));

        new CreateWMSTask(placeSource, placeName).execute(new CreateWMSTask.Callback() {
            
            @Override
            public void onLoaded(Place place) {
                // The request can't be stopped, so a cancelled connection ends here.
                if (!progressDialog.isShow()) {
                    return;
                }
                progressDialog.dismiss();
               
                // The same duplicate check by source as the ArcGIS path, so a WMS place is also
                // stored through putAGSFolder.
                if (agsPlaceManager.containsAGS(place.getSource())) {
                    infoDialog.show(
                        new Message(R.string.header_attention, R.string.msg_place_exist));
                } else {
                    agsPlaceManager.putAGSFolder(place);
                    Intent intent = new Intent(CatalogFragment.ACTION_REFRESH);
                    intent.putExtra(CatalogFragment.EXTRA_REFRESH_SCANNER_CLASS, PlaceScanner.class);
                    sendBroadcast(intent);                    
                    finish();
                }
            }
            
            @Override
            public void onFaied(Message message)
            {
                // A failure that arrives after the dialog was closed is dropped just like a late
                // success.
                if (!progressDialog.isShow()) {
                    return;
                }
                progressDialog.dismiss();
                infoDialog.show(message);
            }
        });
    }
}
