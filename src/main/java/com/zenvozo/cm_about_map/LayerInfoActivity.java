/*
 * Shows the details of one map layer. A caption and a source arrive as intent extras. A background
 * task builds an item from the source with the global item factory, then fills text rows from the
 * item's info and an image from its preview or logo. readArguments runs on create, before views
 * exist; onLoad closes the screen when no source came in, and otherwise waits for the preview
 * view's first draw pass so the task can ask for an image at the view's laid-out size. The task
 * binder is bound with the progress bar as the view to show and the preview as the view to hide,
 * and rows whose value comes out empty are hidden.
 */
package com.zenvozo.cm_about_map;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvozo.ade.core.bind.Binder;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.ade.core.task.bindable.TaskBindable;
import com.zenvozo.ade.core.task.bindable.TaskViews;
import com.zenvozo.ade.core.util.ui.UiUtils;
import com.zenvozo.ade.ui.dialog.InfoDialog;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Info;
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.item.LogoItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_types.AGSource;
import com.zenvozo.cm_types.CMTypes;
import com.zenvozo.web_utils.util.WebUtils;

@Layout(layoutName = "act_layer_info", toolbarName = "tool_bar")
public class LayerInfoActivity extends BasicActivity<CMBasic.Application<?, ?>> {
    /**
     * Intent extra keys: callers put the caption string under KEY_INTENT_CAPTION and a
     * Serializable Source under KEY_INTENT_SOURCE.
     */
    public final static String KEY_INTENT_CAPTION;
    public final static String KEY_INTENT_SOURCE;
    /**
     * Key under which the preview task binder is obtained from the base activity.
     */
    private static final String KEY_RETAIN_INSTANCE_BINDER;
    private static final String TAG = "com.zenvozo.cm_about_map.LayerInfoActivity";

    static {
        // Keys are prefixed with the class name so extras don't clash with other screens, e.g.
        // "com.zenvozo.cm_about_map.LayerInfoActivity.key_intent_caption".
        final String prefix = LayerInfoActivity.class.getName();
        KEY_INTENT_CAPTION = prefix + ".key_intent_caption";
        KEY_INTENT_SOURCE = prefix + ".key_intent_source";
        KEY_RETAIN_INSTANCE_BINDER = prefix + ".key_retain_instance_binder";
    }

    /**
     * Links the preview task to its views; it is obtained in onActivityCreate and bound to views
     * in onPostFindViews.
     */
    private Binder<TaskViews> previewTaskBinder;
    private ProgressBar previewProgressBar;
    private ImageView previewImageView;
    private TextView nameTextView;
    private TextView publisherTextView;
    private TextView companyTextView;
    private TextView emailTextView;
    private TextView urlTextView;
    private TextView coordinateSystemTextView;
    private TextView additionalInfoTextView;
    private TextView copyrightTextView;
    private TextView publisherCaptionTextView;
    private TextView companyCaptionTextView;
    private TextView emailCaptionTextView;
    private TextView urlCaptionTextView;
    private TextView coordinateSystemCaptionTextView;
    private TextView additionalInfoCaptionTextView;
    private TextView copyrightCaptionTextView;
    private RelativeLayout publisherLayout;
    private RelativeLayout companyLayout;
    private RelativeLayout emailLayout;
    private RelativeLayout urlLayout;
    private RelativeLayout coordinateSystemLayout;
    private RelativeLayout additionalInfoLayout;
    private RelativeLayout copyrightLayout;
    /**
     * The item factory comes from the shared types registry, while title and source come from the
     * intent and may be null.
     */
    private ItemFactory itemFactory;
    private String title;
    private Source source;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // When the screen finishes, it slides out to the right.
        setFinishAnimation(com.zenvozo.ade.R.anim.act_slide_in_right, com.zenvozo.ade.R.anim.act_slide_out_right);

        itemFactory = CMTypes.shared.getFactories().getGlobal();
        previewTaskBinder = obtainBinder(KEY_RETAIN_INSTANCE_BINDER, new TaskBindable());

        // Arguments are read here, before views are found, so that onLoad can check for a source
        // before any loading starts.
        readArguments();
    }

    private void readArguments() {
        Intent i = getIntent();
        if (i != null) {
            title = i.getStringExtra(KEY_INTENT_CAPTION);
            // A missing extra leaves the source null, and onLoad then finishes the screen.
            source = (Source) i.getSerializableExtra(KEY_INTENT_SOURCE);
        }
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();

        previewProgressBar = (ProgressBar) findViewById(R.id.act_layer_info_prb_review);
        previewImageView = (ImageView) findViewById(R.id.act_layer_info_img_preview);
        nameTextView = (TextView) findViewById(R.id.act_layer_info_txt_name);
        publisherTextView = (TextView) findViewById(R.id.act_layer_info_txt_publisher);
        companyTextView = (TextView) findViewById(R.id.act_layer_info_txt_company);
        emailTextView = (TextView) findViewById(R.id.act_layer_info_txt_email);
        urlTextView = (TextView) findViewById(R.id.act_layer_info_txt_url);
        coordinateSystemTextView = (TextView) findViewById(R.id.act_layer_info_txt_coordinate_system);
        additionalInfoTextView = (TextView) findViewById(R.id.act_layer_info_txt_additional);
        copyrightTextView = (TextView) findViewById(R.id.act_layer_info_txt_copyright);
        publisherLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_publisher);
        companyLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_company);
        emailLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_email);
        urlLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_url);
        coordinateSystemLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_coordinate_system);
        additionalInfoLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_additional);
        copyrightLayout = (RelativeLayout) findViewById(R.id.act_layer_info_rel_copyright);
        publisherCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_publisher_caption);
        companyCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_company_caption);
        emailCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_email_caption);
        urlCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_url_caption);
        coordinateSystemCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_coordinate_system_caption);
        additionalInfoCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_additional_caption);
        copyrightCaptionTextView = (TextView) findViewById(R.id.act_layer_info_txt_copyright_caption);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        previewTaskBinder.bind(new TaskViews(UiUtils.getRootView(this))
                .setShow(previewProgressBar)
                .setHide(previewImageView));
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        super.onLoad(savedInstanceState);
        // With no source there is nothing to build an item from, so the screen closes without
        // loading.
        if (source == null) {
            finish();
            return;
        }
        if (title != null)
            setTitle(title);

        // Load once the preview has been laid out, so its size is known
        previewImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself at once so the info loads a single time; returning
                // false cancels only this one drawing pass.
                previewImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                onLoadInfo();
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler still runs, but only the Up button is handled here; any other item
        // reports false.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    private void onLoadInfo() {
        // The background step builds the item, publishes its info as progress, and returns an
        // image; the progress and finish callbacks then update the views.
        class LoadInfoTask extends Task<Void, Info, Preview> {
            LoadInfoTask(DisposeHelper disposeHelper) {
                super(disposeHelper);
            }

            @Override
            protected Preview onBackground(Void... params) throws InterruptedException {
                Item item = itemFactory.build(source);
                if (item instanceof InfoItem) {
                    // getInfo turns a failed load into null, so a null Info can be published and
                    // setInfo handles that case.
                    Info info = getInfo((InfoItem) item);
                    publishProgress(info);
                }
                // Logo items show their logo in place of a preview. Both requests use the preview
                // view's measured width and height, which are known because loading starts from
                // the pre-draw callback.
                if (item instanceof LogoItem)
                    return ((LogoItem) item).loadLogo(previewImageView.getWidth(), previewImageView.getHeight());
                return item.loadPreview(previewImageView.getWidth(), previewImageView.getHeight());
            }

            @Override
            protected void onProgressUpdate(Info... values) {
                super.onProgressUpdate(values);
                // Only the first published value is used, since the background step publishes
                // exactly one Info.
                setInfo(values[0]);
            }

            @Override
            protected void onFinished(Preview preview) {
                super.onFinished(preview);
                // A missing preview, or one marked as a thumbnail, falls back to the bundled
                // no-images picture.
                if (preview != null && !preview.isThumbnail())
                    previewImageView.setImageBitmap(preview.getBitmap());
                else
                    previewImageView.setImageResource(R.drawable.img_layer_properties_no_images_available);
            }
        }
        ((TaskBindable) previewTaskBinder.getBindable()).bindTask(new LoadInfoTask(getDisposeHelper())).execute();
    }

    private Info getInfo(InfoItem item) {
        try {
            // Any exception from loadInfo, including runtime ones, becomes null.
            return item.loadInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty value hides both the caption and the row layout, and nothing here makes them
     * visible again; a non-empty value is only written into the value view.
     */
    private void setText(TextView txtCaption, TextView txtValue, RelativeLayout rlLayout, String text) {
        if (text.isEmpty()) {
            txtCaption.setVisibility(View.GONE);
            rlLayout.setVisibility(View.GONE);
        } else
            txtValue.setText(text);
    }

    private void setInfo(Info info) {
        // The intent caption is the default name, and a non-empty name from the info replaces it.
        nameTextView.setText(title);
        if (info != null) {
            String name = getCorrectString(info.getName());
            if (!name.isEmpty())
                nameTextView.setText(name);

            String publisher = getCorrectString(info.getPublisher());
            setText(publisherCaptionTextView, publisherTextView, publisherLayout, publisher);

            String company = getCorrectString(info.getCompany());
            setText(companyCaptionTextView, companyTextView, companyLayout, company);

            String email = getCorrectString(info.getEmail());
            setText(emailCaptionTextView, emailTextView, emailLayout, email);

            String url = getCorrectString(info.getUrl());
            setText(urlCaptionTextView, urlTextView, urlLayout, url);

            String coordinateSystem = getCorrectString(info.getCoordinateSystem());
            setText(coordinateSystemCaptionTextView, coordinateSystemTextView, coordinateSystemLayout, coordinateSystem);

            // Newlines become <br/> before HTML parsing, because HTML treats plain line breaks as
            // spaces. The parsed result goes back to plain text, so tags are stripped: for
            // example, "a\nb" shows "a" and "b" on separate lines. From Android N the legacy mode
            // flag is passed, and older versions use the one-argument call.
            String additional = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getCorrectString(info.getAdditionalInfo()).replaceAll("\n", "<br/>"), Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(getCorrectString(info.getAdditionalInfo()).replaceAll("\n", "<br/>")).toString();
            setText(additionalInfoCaptionTextView, additionalInfoTextView, additionalInfoLayout, additional);

            String copyright = getCorrectString(info.getCopyrightText());
            setText(copyrightCaptionTextView, copyrightTextView, copyrightLayout, copyright);
        } else if (source instanceof AGSource && !WebUtils.isOnline(this)) {
            InfoDialog dialog = new InfoDialog(this);
            dialog.show(new Message(R.string.header_attention, R.string.msg_load_info_failed));
        }
    }
}
