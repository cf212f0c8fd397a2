/*
 * List adapter that fills each detected-object row with a symbol thumbnail, a name and a layer
 * caption. Thumbnails are computed by a CacheTask in the background and stored in one in-memory
 * Bitmap cache that the adapter shares with all its holders, keyed by object id plus layer uid.
 * Holders receive the adapter's DisposeHelper, and their background tasks are created with it.
 */
package com.zenvozo.cm_objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.cache.Cache;
import com.zenvozo.ade.core.cache.manager.memory.BmpMemoryManager;
import com.zenvozo.ade.core.cache.task.CacheTask;
import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.util.bitmap.BitmapSource;
import com.zenvozo.ade.ui.adapter.Layout;
import com.zenvozo.ade.ui.adapter.LayoutAdapter;
import com.zenvozo.ade.ui.view.image.ImageView;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.graphic_notes.GraphicNote;
import com.zenvozo.graphic_notes.GraphicNoteRow;

@Layout(layoutName = "lst_objects_item")
public class ObjectsAdapter extends LayoutAdapter<DetectRow, ObjectsAdapter.Holder> {
    private final DisposeHelper disposeHelper;
    /**
     * Pixel size read once from the row image dimension and used as both width and height of every
     * thumbnail.
     */
    private final int symbolSize;
    /**
     * Created per adapter, so a new adapter starts with an empty cache.
     */
    private final Cache<Bitmap> cache;

    public ObjectsAdapter(Context context, DisposeHelper disposeHelper) {
        super(context);
        this.disposeHelper = disposeHelper;
        this.symbolSize = getResources().getDimensionPixelSize(R.dimen.lst_objects_image_w);
        this.cache = new Cache<>(new BmpMemoryManager());
    }

    @Override
    protected Holder onCreateHolder(View convertView) {
        // Each holder gets the same helper and cache as the adapter.
        return new Holder(disposeHelper, cache, convertView);
    }

    @Override
    protected void onSetListeners(Holder holder) {
        super.onSetListeners(holder);
    }

    @Override
    protected void onLoadContent(final Holder holder, DetectRow item, int position) {
        holder.loadPreview(symbolSize, item);

        String name = item.getCaption();
        // A null or empty caption shows the placeholder name instead.
        if(name == null || name.equals(""))
            name = ADE.getString(R.string.no_data_name);
        holder.nameTextView.setText(name);
        holder.featureTextView.setText(item.getLayerCaption());
        // The layer line is hidden only when the caption is null; an empty caption still leaves it
        // visible.
        holder.featureTextView.setVisibility(item.getLayerCaption() == null
            ? View.GONE
            : View.VISIBLE
        );

        // The divider is hidden only on the last row: with 5 items, position 4 gets none and
        // positions 0 to 3 show it.
        setVisibility(position != getCount() - 1, holder.dividerView);
    }

    public static class Holder extends com.zenvozo.ade.ui.adapter.holder.ViewsHolder {
        private final DisposeHelper disposeHelper;
        private final Cache<Bitmap> cache;
        public final ImageView symbolImageView;
        public final TextView nameTextView;
        public final TextView featureTextView;
        public final View dividerView;

        /**
         * Looks up the four row views once per inflated row, so onLoadContent only sets their
         * content.
         */
        public Holder(DisposeHelper disposeHelper, Cache<Bitmap> cache, View view) {
            super(view);
            this.disposeHelper = disposeHelper;
            this.cache = cache;
            symbolImageView = (ImageView)findViewById(R.id.lst_objects_item_symbol_image);
            nameTextView = (TextView)findViewById(R.id.lst_objects_item_txt_name);
            featureTextView = (TextView)findViewById(R.id.lst_objects_item_txt_feature);
            dividerView = findViewById(R.id.lst_objects_item_divider);
        }

        /**
         * Laduje miniature symbolu obiektu (z cache lub w tle)
         */
        public void loadPreview(final int size, final DetectRow row) {
            // The oid and layer uid are concatenated into one string; graphic note rows get a
            // prefix, so they never share a cache entry with another row that has the same key.
            String key = row.getOid() + row.getLayerUid();
            String cacheKey = row instanceof GraphicNoteRow ? "GraphicNote." + key : key;
            // The task is tied to this row's cache key and runs its onBackground to produce the
            // bitmap.
            BitmapSource source = new BitmapSource(0, 0, new CacheTask<Void, Void, Bitmap>(disposeHelper, cacheKey, cache) {
                @Override
                protected Bitmap onBackground(Void... params) throws InterruptedException {
                    // Graphic notes draw their symbol from the note type in the row's color; a row
                    // with no type yields null.
                    if(row instanceof GraphicNoteRow) {
                        GraphicNote type = ((GraphicNoteRow)row).getType();
                        if(type == null) {
                            return null;
                        }
                        return type.symbolImage(((GraphicNoteRow)row).getColor());
                    }
                    // Other rows get a thumbnail only from a FeatureLayer that has a symbol for
                    // this oid and a geometry; it is drawn size by size for the geometry type, for
                    // example 48 by 48 when the dimension is 48 pixels.
                    ILayer layer = row.getLayer();
                    if(layer instanceof FeatureLayer) {
                        Symbol symbol = ((FeatureLayer)layer).getFeatureSymbol(row.getOid());
                        Geometry geometry = row.getGeometry();
                        if(symbol != null && geometry != null) {
                            return symbol.getThumbnail(size, size, geometry.getType());
                        }
                    }
                    // Any other layer type, or a missing symbol or geometry, gives null.
                    return null;
                }
            });
            symbolImageView.loadImage(source);
        }

        private Bitmap changeBitmapColor(Bitmap source, int color) {
            try {
                Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth() - 1, source.getHeight() - 1);
                Paint paint = new Paint();
                paint.setColorFilter(new LightingColorFilter(color, 1));
                new Canvas(result).drawBitmap(result, 0.0F, 0.0F, paint);
                return result;
            }
            catch(Exception e) {
                return null;
            }
        }
    }
}
