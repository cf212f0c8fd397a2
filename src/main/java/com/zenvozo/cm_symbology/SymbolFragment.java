/*
 * Edits one map Symbol on a settings screen. The symbol arrives asynchronously from the
 * SymbolSource passed in the arguments. Each control row is shown or hidden by asking
 * SymbologyUtils what the symbol supports, and every user change writes straight into the symbol
 * and asks for a new preview. The preview is drawn off the main thread by drawThread, which
 * renders a thumbnail at the measured preview size, posts it to the main looper and then waits on
 * its own monitor until invalidatePreview sets requestFrame and notifies it. Swapping the symbol
 * for another kind reruns invalidate through onLoad(null, false), and the edited symbol goes back
 * to the SymbolSource in onDestroyView or saveSymbol.
 */
package com.zenvozo.cm_symbology;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.ade.ui.dialog.Dialog;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.camera.domain.DECameraSettings;
import com.zenvozo.camera.domain.DEMediaResult;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.sdk.display.PictureMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleFillSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleLineSymbol;
import com.zenvozo.carrymap.sdk.display.SimpleMarkerSymbol;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.util.SDKUtils;
import com.zenvozo.cm_basic.BasicActivity;
import com.zenvozo.cm_basic.BasicFragment;
import com.zenvozo.cm_basic.BorderedLineSymbol;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_basic.FileType;
import com.zenvozo.cm_dialog.ActionDialog;
import com.zenvozo.cm_icons.ColorAction;
import com.zenvozo.cm_icons.ColorDialog;
import com.zenvozo.cm_icons.SymbolColors;
import com.zenvozo.cm_icons.SymbolManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Implements the three grid-action handler interfaces so the point and line pickers opened from
 * the type row call back into this fragment, which then cancels the dialog and applies the choice.
 */
@Layout(layoutName = "frg_symbol")
public class SymbolFragment extends BasicFragment<BasicActivity<?>> implements ShapeGridAction.Handler, PhotoGridAction.Handler<Symbol>, LineGridAction.Handler {

    private static final String TAG = SymbolFragment.class.getName();
    /**
     * Argument keys are prefixed with the class name; readArguments casts the values stored under
     * them to SymbolSource and Geometry.Type without checking.
     */
    public static final String KEY_BUNDLE_SYMBOL_SOURCE = TAG + ".key_bundle_symbol_source";
    public static final String KEY_BUNDLE_GEOMETRY_TYPE = TAG + ".key_bundle_geometry_type";
    private static final int LINE_SEEK_BAR_MULTIPLY = 100;

    private ImageView symbolImageView;
    private TextView typeTextView;
    private RelativeLayout typeRelativeLayout;
    private Button typeButton;
    private TextView sizeTextView;
    private LinearLayout sizeLinearLayout;
    private TextView sizeMinTextView;
    private SeekBar sizeSeekBar;
    private TextView sizeMaxTextView;
    private TextView fillTextView;
    private RelativeLayout fillRelativeLayout;
    private ImageView fillImageView;
    private RelativeLayout fillColorRelativeLayout;
    private SwitchCompat fillSwitchCompat;
    private TextView imageTextView;
    private RelativeLayout imageRelativeLayout;
    private ImageView imageImageView;
    private TextView borderTextView;
    private RelativeLayout borderRelativeLayout;
    private SwitchCompat borderSwitchCompat;
    private RelativeLayout borderColorRelativeLayout;
    private ImageView borderColorImageView;
    private View borderDivider;
    private TextView transparencyTextView;
    private LinearLayout transparencyLinearLayout;
    private SeekBar transparencySeekBar;

    private Dialog actionDialog;

    /**
     * Null until the SymbolSource delivers it. It may hold a BorderedLineSymbol wrapper around the
     * loaded symbol, and onChooseShapeStyle and choosePhoto replace it when the user switches
     * between shape and picture markers.
     */
    private Symbol symbol;
    private SymbolManager symbolManager;
    private Geometry.Type geometryType;
    private SymbolSource symbolSource;
    /**
     * Set by invalidatePreview on the main thread and cleared by drawThread at the start of each
     * pass, so a request made while a frame is being drawn still causes one more pass.
     */
    private boolean requestFrame;
    /**
     * Measured preview size in pixels; both stay 0 until the first global layout, and the draw
     * loop renders nothing while either is 0.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Reference pair captured by invalidateSize; calcOutlineSize keeps the outline in the ratio
     * defaultOutlineSize / defaultSize as the size changes.
     */
    private double defaultSize;
    private double defaultOutlineSize;
    /**
     * Size bounds times 100 as ints, so the size bar works in whole hundredths and runs from 0 to
     * max minus min.
     */
    private int minSizeMultiply;
    private int maxSizeMultiply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, symbolSource and geometryType stay null.
        readArguments();
        symbolManager = new SymbolManager();
        // Started before any symbol is loaded; the first pass finds the preview size still 0,
        // draws nothing and waits for a request.
        drawThread.start();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            symbolSource = (SymbolSource) bundle.getSerializable(KEY_BUNDLE_SYMBOL_SOURCE);
            geometryType = (Geometry.Type) bundle.getSerializable(KEY_BUNDLE_GEOMETRY_TYPE);
        }
    }

    @Override
    protected void onFindViews() {
        super.onFindViews();
        symbolImageView = (ImageView) findViewById(R.id.frg_symbol_img_symbol);
        typeTextView = (TextView) findViewById(R.id.frg_symbol_txt_type);
        typeRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_rel_type);
        typeButton = (Button) findViewById(R.id.frg_symbol_btn_type);
        sizeTextView = (TextView) findViewById(R.id.frg_symbol_txt_size);
        sizeLinearLayout = (LinearLayout) findViewById(R.id.frg_symbol_lin_size);
        sizeMinTextView = (TextView) findViewById(R.id.frg_symbol_txt_size_min);
        sizeSeekBar = (SeekBar) findViewById(R.id.frg_symbol_skb_size);
        sizeMaxTextView = (TextView) findViewById(R.id.frg_symbol_txt_size_max);
        fillTextView = (TextView) findViewById(R.id.frg_symbol_txt_fill);
        fillColorRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_fill);
        fillRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_rel_fill);
        fillImageView = (ImageView) findViewById(R.id.frg_symbol_img_fill);
        fillSwitchCompat = (SwitchCompat) findViewById(R.id.frg_symbol_switch_fill);
        imageTextView = (TextView) findViewById(R.id.frg_symbol_txt_image);
        imageRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_rel_image);
        imageImageView = (ImageView) findViewById(R.id.frg_symbol_img_image);
        borderTextView = (TextView) findViewById(R.id.frg_symbol_txt_border);
        borderRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_rel_border);
        borderSwitchCompat = (SwitchCompat) findViewById(R.id.frg_symbol_switch_border);
        borderDivider = findViewById(R.id.frg_symbol_border_divider);
        borderColorRelativeLayout = (RelativeLayout) findViewById(R.id.frg_symbol_rel_border_color);
        borderColorImageView = (ImageView) findViewById(R.id.frg_symbol_img_border);
        transparencyTextView = (TextView) findViewById(R.id.frg_symbol_txt_transparency);
        transparencyLinearLayout = (LinearLayout) findViewById(R.id.frg_symbol_lin_transparency);
        transparencySeekBar = (SeekBar) findViewById(R.id.frg_symbol_skb_transparency);
    }

    @Override
    protected void onPostFindViews(Bundle savedInstanceState) {
        super.onPostFindViews(savedInstanceState);
        // Transparency is edited as a 0..100 percent bar and converted to the symbol's 0..255
        // scale in its listener and back in invalidateTransparency.
        transparencySeekBar.setMax(100);
    }

    @Override
    protected void onSetListeners() {
        super.onSetListeners();
        // Runs on every layout pass, so a resized preview is redrawn at its new size; the null
        // check covers callbacks after onDestroyView has cleared the view fields.
        symbolImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (symbolImageView != null) {
                    // записываем размеры
                    previewWidth = symbolImageView.getWidth();
                    previewHeight = symbolImageView.getHeight();
                    invalidatePreview();
                }
            }
        });
        typeRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("gpkg_prprt_change_syml_type");
                // Only points and polylines have a type picker; for any other geometry the click
                // only logs the event.
                switch (geometryType) {
                    case POINT:
                        choosePointStyle();
                        break;
                    case POLYLINE:
                        chooseLineStyle();
                        break;
                    default:
                        break;
                }
            }
        });
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress from invalidateSize is ignored, so rebuilding the
                // controls never writes the symbol.
                if (!fromUser) {
                    return;
                }
                // Progress is an offset from the minimum. With bounds 1.0 and 10.0,
                // minSizeMultiply is 100, and progress 150 gives (100 + 150) / 100 = 2.5; the
                // outline is rescaled on each change to keep its ratio to the size.
                double size = ((double) minSizeMultiply + seekBar.getProgress()) / 100.0;
                double outlineSize = calcOutlineSize(size);
                SymbologyUtils.setSize(symbol, size);
                SymbologyUtils.setOutlineSize(symbol, outlineSize);
                invalidatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        fillColorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("gpkg_prprt_change_color_syml");
                // The current fill color seeds the dialog. The chosen color is written with the
                // symbol's existing transparency so picking a color keeps the opacity, and the
                // swatch drawable is recolored directly instead of rerunning invalidate.
                int color = SymbologyUtils.getColor(symbol, false);
                Actions actions = SymbologyUtils.getColorActions();
                ColorDialog colorDialog = new ColorDialog(getCastActivity());
                colorDialog.show(color, actions, new ColorAction.Handler() {
                    @Override
                    public void onColorSelected(int color) {
                        SymbologyUtils.setColor(symbol, color, SymbologyUtils.getTransparency(symbol));
                        ((GradientDrawable) fillImageView.getDrawable()).setColor(color);
                        invalidatePreview();
                    }
                });
            }
        });
        imageRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        fillRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillSwitchCompat.toggle();
            }
        });
        fillSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cast holds because this row's switch is only set up when hasFill is true.
                // Unchecked maps to Style.NULL, which invalidateFillForPolygon reads back as off.
                if (fillSwitchCompat.isChecked()) {
                    ((SimpleFillSymbol) symbol).setStyle(SimpleFillSymbol.Style.SOLID);
                } else {
                    ((SimpleFillSymbol) symbol).setStyle(SimpleFillSymbol.Style.NULL);
                }
                invalidatePreview();
                invalidateFillColor();
            }
        });
        borderRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borderSwitchCompat.toggle();
            }
        });
        borderSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early when the symbol already matches the switch, as it does when
                // invalidateBorder sets the switch from the symbol, so rebuilding the controls
                // never resets the outline's width or color.
                if (isChecked && SymbologyUtils.isOutline(symbol)) {
                    return;
                } else if (!isChecked && !SymbologyUtils.isOutline(symbol)) {
                    return;
                }
                // The old outline color is read before setOutline changes the symbol, and a color
                // of 0 is replaced by black for the newly enabled border.
                int outlineColor = SymbologyUtils.getOutlineColor(symbol, false);
                SymbologyUtils.setOutline(symbol, isChecked);
                if (isChecked) {
                    double size = SymbologyUtils.getSize(symbol);
                    if (outlineColor == 0) {
                        outlineColor = getColor(R.color.color_black);
                    }
                    int transparency = SymbologyUtils.getTransparency(symbol);
                    // The new outline width comes from calcOutlineSize at the current size, and
                    // the symbol's transparency is copied to the outline color.
                    SymbologyUtils.setOutlineSize(symbol, calcOutlineSize(size));
                    SymbologyUtils.setOutlineColor(symbol, outlineColor, transparency);
                } else {
                    // Turning the border off sets its width to 0 and its color to 0 with alpha
                    // 255.
                    SymbologyUtils.setOutlineSize(symbol, 0);
                    SymbologyUtils.setOutlineColor(symbol, 0, 255);
                }
                invalidatePreview();
                invalidateBorderColor();
            }
        });
        borderColorRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int outlineColor = SymbologyUtils.getOutlineColor(symbol, false);
                Actions actions = SymbologyUtils.getColorActions();
                ColorDialog colorDialog = new ColorDialog(getCastActivity());
                colorDialog.show(outlineColor, actions, new ColorAction.Handler() {
                    @Override
                    public void onColorSelected(int color) {
                        // Unlike the fill picker, this takes the outline transparency from the
                        // transparency bar (percent times 2.55) rather than reading it from the
                        // symbol.
                        SymbologyUtils.setOutlineColor(symbol, color, (int) (transparencySeekBar.getProgress() * 2.55));
                        ((GradientDrawable) borderColorImageView.getDrawable()).setColor(color);
                        invalidatePreview();
                    }
                });
            }
        });
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs 0..100 and the symbol takes 0..255, so 50 becomes (int) 127.5 =
                // 127. Only user drags change the symbol, so the setProgress call in
                // invalidateTransparency does not write the value back through this scale.
                if (!fromUser) {
                    return;
                }
                SymbologyUtils.setTransparency(symbol, (int) (seekBar.getProgress() * 2.55));
                invalidatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onLoad(Bundle savedInstanceState, boolean isFirst) {
        super.onLoad(savedInstanceState, isFirst);
        // Later loads only rebuild the controls from the current symbol. These are a recreated
        // view, or onChooseShapeStyle and choosePhoto calling onLoad(null, false) after swapping
        // the symbol.
        if (!isFirst) {
            invalidate();
            return;
        }
        // The controls are filled only after the symbol is delivered through this callback, which
        // is tied to the fragment's dispose helper.
        symbolSource.getSymbol(getDisposeHelper(), new SymbolSource.Callback() {
            @Override
            public void onObtainSymbol(Symbol symbol) {
                SymbolFragment.this.symbol = symbol;
                // When the symbol can be wrapped as a BorderedLineSymbol, the wrapper becomes the
                // edited symbol and the type and size rows are relabeled as line type and
                // thickness.
                BorderedLineSymbol borderedLineSymbol = BorderedLineSymbol.createSymbol(symbol);
                if (borderedLineSymbol != null) {
                    SymbolFragment.this.symbol = borderedLineSymbol;
                    typeTextView.setText(R.string.frg_symbol_line_type);
                    sizeTextView.setText(R.string.frg_symbol_thickness);
                }
                // This reads the callback's own parameter, not the field that may now hold the
                // wrapper. A symbol without size gets a fixed square preview, centered and padded.
                if (!SymbologyUtils.hasSize(symbol)) {
                    int size = getDimensionPixelSize(R.dimen.frg_symbol_preview_size);
                    int padding = getDimensionPixelSize(com.zenvozo.ade.R.dimen.content_padding);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    layoutParams.gravity = Gravity.CENTER;
                    symbolImageView.setLayoutParams(layoutParams);
                    symbolImageView.setPadding(padding, padding, padding, padding);
                }
                invalidate();
            }
        });
    }

    /**
     * invalidateFillForPolygon runs after invalidateFill and sets the same fill label and row
     * visibility, so its hasFill check decides what is finally shown.
     */
    private void invalidate() {
        invalidateType();
        invalidateSize();
        invalidateFill();
        invalidateFillForPolygon();
        invalidateImage();
        invalidateBorder();
        invalidateTransparency();
    }

    private void invalidatePreview() {
        // Both steps run under the drawThread monitor, so a waiting draw thread cannot resume
        // before requestFrame is true. If the thread is busy drawing, the flag alone makes its
        // next waitFrame skip the wait.
        synchronized (drawThread) {
            drawThread.notify();
            requestFrame = true;
        }
    }

    private void invalidateType() {
        // A null type hides both the type label and the row holding the picker button.
        String symbolType = SymbologyUtils.getType(symbol);
        if (symbolType != null) {
            typeButton.setText(symbolType);
            typeTextView.setVisibility(View.VISIBLE);
            typeRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            typeTextView.setVisibility(View.GONE);
            typeRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateSize() {
        // Symbols without size keep defaultSize at 0 and store only an outline width, which
        // calcOutlineSize returns unchanged for them.
        if (!SymbologyUtils.hasSize(symbol)) {
            defaultSize = 0;
            defaultOutlineSize = SymbologyUtils.getOutlineSize(symbol);
            if (defaultOutlineSize == 0) {
                defaultOutlineSize = SymbologyUtils.getOutlineSizeDefault(symbol);
            }
            sizeTextView.setVisibility(View.GONE);
            sizeLinearLayout.setVisibility(View.GONE);
            return;
        }
        float[] minMax = SymbologyUtils.getSizeMinMax(symbol);
        double size = SymbologyUtils.getSize(symbol);
        defaultSize = size;
        defaultOutlineSize = SymbologyUtils.getOutlineSize(symbol);
        // A zero outline would make every scaled outline zero, so both reference values then come
        // from the symbol's defaults instead of the current size.
        if (defaultOutlineSize == 0) {
            defaultSize = SymbologyUtils.getSizeDefault(symbol);
            defaultOutlineSize = SymbologyUtils.getOutlineSizeDefault(symbol);
        }
        minSizeMultiply = (int) (minMax[0] * 100.0F);
        sizeMinTextView.setText(String.valueOf(minMax[0]));
        maxSizeMultiply = (int) (minMax[1] * 100.0F);
        sizeMaxTextView.setText(String.valueOf(minMax[1]));
        sizeSeekBar.setMax(maxSizeMultiply - minSizeMultiply);
        // The current size is shown as an offset: size 2.5 with minimum 1.0 gives 250 - 100 = 150.
        sizeSeekBar.setProgress((int) (size * 100.0) - minSizeMultiply);
        sizeTextView.setVisibility(View.VISIBLE);
        sizeLinearLayout.setVisibility(View.VISIBLE);
    }

    private void invalidateFillForPolygon() {
        if (SymbologyUtils.hasFill(symbol)) {
            fillTextView.setVisibility(View.VISIBLE);
            fillRelativeLayout.setVisibility(View.VISIBLE);
            // Style NULL means no fill, so the switch is off; any other style turns it on. If this
            // changes the switch, its listener writes back the same style it was read from.
            if (((SimpleFillSymbol) symbol).getStyle().equals(SimpleFillSymbol.Style.NULL)) {
                fillSwitchCompat.setChecked(false);
            } else {
                fillSwitchCompat.setChecked(true);
            }
            invalidateFillColor();
        } else {
            fillTextView.setVisibility(View.GONE);
            fillRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateFill() {
        if (SymbologyUtils.hasColor(symbol)) {
            int color = SymbologyUtils.getColor(symbol, false);
            ((GradientDrawable) fillImageView.getDrawable()).setColor(color);
            fillTextView.setVisibility(View.VISIBLE);
            fillRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            fillTextView.setVisibility(View.GONE);
            fillRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateFillColor() {
        // The color swatch row is shown only while the fill switch is on, and its drawable is
        // refreshed from the symbol each time.
        if (fillSwitchCompat.isChecked()) {
            int color = SymbologyUtils.getColor(symbol, false);
            ((GradientDrawable) fillImageView.getDrawable()).setColor(color);
            fillColorRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            fillColorRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateImage() {
        // Only picture markers show the image row; its thumbnail is rendered at the row's icon
        // size for the current geometry type.
        if (symbol instanceof PictureMarkerSymbol) {
            int size = getDimensionPixelSize(R.dimen.lst_layer_properties_img_size);
            Bitmap bitmap = symbol.getThumbnail(size, size, geometryType);
            imageImageView.setImageBitmap(bitmap);
            imageTextView.setVisibility(View.VISIBLE);
            imageRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            imageTextView.setVisibility(View.GONE);
            imageRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateBorder() {
        if (SymbologyUtils.hasOutline(symbol)) {
            borderTextView.setVisibility(View.VISIBLE);
            borderRelativeLayout.setVisibility(View.VISIBLE);
            boolean isOutline = SymbologyUtils.isOutline(symbol);
            // If this changes the switch, its listener fires and returns early because the symbol
            // already has this state.
            borderSwitchCompat.setChecked(isOutline);
            invalidateBorderColor();
        } else {
            borderTextView.setVisibility(View.GONE);
            borderRelativeLayout.setVisibility(View.GONE);
            borderDivider.setVisibility(View.GONE);
            borderColorRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateBorderColor() {
        // The border color row and its divider follow the switch rather than the symbol, so they
        // update as soon as the user toggles it.
        if (borderSwitchCompat.isChecked()) {
            int outlineColor = SymbologyUtils.getOutlineColor(symbol, false);
            ((GradientDrawable) borderColorImageView.getDrawable()).setColor(outlineColor);
            borderDivider.setVisibility(View.VISIBLE);
            borderColorRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            borderDivider.setVisibility(View.GONE);
            borderColorRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void invalidateTransparency() {
        if (SymbologyUtils.hasTransparency(symbol)) {
            int transparency = SymbologyUtils.getTransparency(symbol);
            // Converts 0..255 back to percent with integer division: 255 gives 100 and 127 gives
            // 49, so a dragged 50 (stored as 127) shows as 49 after the controls are rebuilt.
            transparencySeekBar.setProgress(transparency * 100 / 255);
            transparencyTextView.setVisibility(View.VISIBLE);
            transparencyLinearLayout.setVisibility(View.VISIBLE);
        } else {
            transparencyTextView.setVisibility(View.GONE);
            transparencyLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without size, the stored default is returned. For a BorderedLineSymbol the outline is the
     * default width times the size, so 0.5 and 3 give 1.5, with the field refreshed from the
     * symbol each call. Otherwise the ratio is kept: defaults 0.4 and 2.0 with size 3.0 give 0.4 ×
     * 1.5 = 0.6.
     */
    private double calcOutlineSize(double size) {
        if (!SymbologyUtils.hasSize(symbol)) {
            return defaultOutlineSize;
        }
        if (symbol instanceof BorderedLineSymbol) {
            defaultOutlineSize = SymbologyUtils.getOutlineSizeDefault(symbol);
            return defaultOutlineSize * size;
        }
        return defaultOutlineSize * (size / defaultSize);
    }

    /**
     * Offers the five marker shapes plus a photo cell in a grid dialog, with each shape's icon
     * scaled from 0.9 to 1.05 of the base size. The dialog is kept in actionDialog so the handler
     * callbacks can cancel it.
     */
    private void choosePointStyle() {
        Actions actions = new Actions();
        int iconSize = ADE.getDimensionPixelSize(R.dimen.symbol_dialog_action_size);
        actions.add(new ShapeGridAction(SimpleMarkerSymbol.Style.CIRCLE, (int) (iconSize * 0.96)));
        actions.add(new ShapeGridAction(SimpleMarkerSymbol.Style.SQUARE, (int) (iconSize * 0.9)));
        actions.add(new ShapeGridAction(SimpleMarkerSymbol.Style.TRIANGLE, (int) (iconSize * 1.04)));
        actions.add(new ShapeGridAction(SimpleMarkerSymbol.Style.HEXAGON, iconSize));
        actions.add(new ShapeGridAction(SimpleMarkerSymbol.Style.STAR, (int) (iconSize * 1.05)));
        actions.add(new PhotoGridAction());
        int padding = getDimensionPixelSize(R.dimen.symbol_dialog_action_padding);
        ActionDialog actionDialog = new ActionDialog<Symbol>(getCastActivity(), padding);
        actionDialog.setHeight(getDimensionPixelSize(R.dimen.frg_symbol_action_dialog_button_size));
        actionDialog.setWidth(getDimensionPixelSize(R.dimen.frg_symbol_action_dialog_button_size));
        actionDialog.show(symbol, actions, this);
        this.actionDialog = actionDialog;
    }

    private void chooseLineStyle() {
        Actions actions = new Actions();
        int iconSize = ADE.getDimensionPixelSize(R.dimen.line_dialog_weight);
        // The current symbol is wrapped here only to read its join and cap types, so both line
        // previews use them.
        BorderedLineSymbol borderedLineSymbol = BorderedLineSymbol.createSymbol(symbol);
        actions.add(new LineGridAction(SimpleLineSymbol.Style.SOLID, iconSize, borderedLineSymbol.getJoinType(), borderedLineSymbol.getCapType()));
        actions.add(new LineGridAction(SimpleLineSymbol.Style.DASH, iconSize, borderedLineSymbol.getJoinType(), borderedLineSymbol.getCapType()));
        LineDialog actionDialog = new LineDialog(getCastActivity());
        actionDialog.show(actions, this);
        this.actionDialog = actionDialog;
    }

    @Override
    public void onChooseShapeStyle(SimpleMarkerSymbol.Style style) {
        actionDialog.cancel();
        // A simple marker is restyled in place. Any other symbol, such as a picture marker, is
        // replaced by a new point symbol in a random color, and the controls are rebuilt through
        // onLoad(null, false) because the new kind shows different rows.
        if (symbol.getType() == Symbol.Type.SIMPLE_MARKER) {
            ((SimpleMarkerSymbol) symbol).setStyle(style);
            invalidatePreview();
            invalidateType();
        } else {
            int color = SymbolColors.getRandomSymbolColor();
            symbol = symbolManager.getSymbol(Geometry.Type.POINT, color);
            ((SimpleMarkerSymbol) symbol).setStyle(style);
            onLoad(null, false);
        }
    }

    @Override
    public void onChooseLineStyle(SimpleLineSymbol.Style style) {
        actionDialog.cancel();
        // The cast relies on onLoad having stored a BorderedLineSymbol in the field.
        BorderedLineSymbol symbol = ((BorderedLineSymbol) this.symbol);
        symbol.setStyle(style);
        invalidatePreview();
        invalidateType();
    }

    @Override
    public void onChoosePhoto(Symbol symbol) {
        // The photo cell only closes the dialog and opens the same picker as the image row.
        actionDialog.cancel();
        choosePhoto();
    }

    private void choosePhoto() {
        DECameraSettings.DevelopedModule develop = new DECameraSettings.DevelopedModule(null);
        CMBasic.openMediaPicker(getCastActivity(), develop, new FileType.PHOTO(false), new Function2<DEMediaResult.Success, Integer, Unit>() {
            @Override
            public Unit invoke(DEMediaResult.Success result, Integer errorStringRes) {
                // A non-null error resource shows an info dialog; otherwise only the first picked
                // item is used.
                if (errorStringRes != null) {
                    getDialogsController().showInfo(new Message(R.string.header_sorry, errorStringRes));
                } else if (result != null) {
                    DEMediaResult.Success.Item item = result.getItems().get(0);
                    // The image is decoded down to a square the size of the largest allowed
                    // symbol, read as millimetres and converted to pixels: maxSizeMultiply 1000
                    // gives 10.0 mm. This uses whatever invalidateSize last stored.
                    double sizeMm = maxSizeMultiply / 100.0;
                    int size = SDKUtils.mmToPx(sizeMm);
                    Bitmap bitmap = BitmapUtils.decodeSampled(item.getFileInput(), new BitmapSize(size, size));
                    // A symbol of another type is replaced by a picture symbol built from the
                    // bitmap and the rows are rebuilt; an existing picture marker only gets the
                    // new bitmap and a refreshed image row.
                    if (!symbol.getType().equals(Symbol.Type.PICTURE_MARKER)) {
                        symbol = symbolManager.getPictureSymbol(bitmap);
                        onLoad(null, false);
                    } else {
                        ((PictureMarkerSymbol) symbol).setBitmap(bitmap);
                        invalidatePreview();
                        invalidateImage();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Loops until interrupted. Each pass clears requestFrame, renders a thumbnail when the preview
     * size is known, and then waits for the next request.
     */
    private final Thread drawThread = new Thread(new Runnable() {

        // Bound to the main looper because the rendered bitmap has to be set on the view from the
        // UI thread.
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                requestFrame = false;
                if (previewWidth != 0 && previewHeight != 0) {
                    // Each pass renders at the latest measured size, so a redraw after a relayout
                    // matches the new preview dimensions.
                    Bitmap bitmap = symbol.getThumbnail(previewWidth, previewHeight, geometryType);
                    drawPreview(bitmap);
                }
                waitFrame();
            }
        }

        private void drawPreview(final Bitmap bitmap) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view field is cleared in onDestroyView, so a frame posted after that is
                    // dropped.
                    if (symbolImageView != null) {
                        symbolImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        private void waitFrame() {
            synchronized (drawThread) {
                try {
                    // Waits only when no request arrived since the flag was cleared at the top of
                    // the loop.
                    if (!requestFrame) {
                        drawThread.wait();
                    }
                } catch (InterruptedException ignored) {
                    // keep the interrupt flag so the draw loop stops
                    Thread.currentThread().interrupt();
                }
            }
        }
    });

    @Override
    public void onDestroyView() {
        // The symbol is saved while the fragment still holds it, then the view references are
        // cleared so late layout callbacks and posted frames find null.
        symbolSource.saveSymbol(symbol);
        symbolImageView = null;
        typeTextView = null;
        typeRelativeLayout = null;
        typeButton = null;
        sizeTextView = null;
        sizeLinearLayout = null;
        sizeMinTextView = null;
        sizeSeekBar = null;
        sizeMaxTextView = null;
        fillTextView = null;
        fillRelativeLayout = null;
        fillColorRelativeLayout = null;
        fillImageView = null;
        imageTextView = null;
        imageRelativeLayout = null;
        imageImageView = null;
        borderTextView = null;
        borderRelativeLayout = null;
        borderSwitchCompat = null;
        borderDivider = null;
        borderColorRelativeLayout = null;
        borderColorImageView = null;
        transparencyTextView = null;
        transparencyLinearLayout = null;
        transparencySeekBar = null;
        super.onDestroyView();
    }

    /**
     * Lets the host store the current edit without waiting for the view to be destroyed.
     */
    public void saveSymbol() {
        symbolSource.saveSymbol(symbol);
    }

    @Override
    public void onDestroy() {
        // Ends the draw loop: an interrupt during wait raises InterruptedException, waitFrame
        // restores the flag, and the while condition then stops.
        drawThread.interrupt();
        super.onDestroy();
    }
}
