// Stand-in for the map engine's IdentifyView: the web view in which a map file's feature information (its
// HTML description: a table of the feature's fields and values, read from the map file) is shown.
package com.zenvozo.carrymap.sdk.view.identify;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.Row;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

public class IdentifyView extends WebView {
    public IdentifyView(Context context) {
        super(context);
    }

    public IdentifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdentifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the feature's description: its row read from the layer's feature class, one table line per field the
     * layer shows (by the layer's alias, else the field's), without the geometry.
     */
    public void setDetectRow(DetectRow detectRow) {
        StringBuilder html = new StringBuilder("<html><body><table>");
        FeatureLayer layer = detectRow != null && detectRow.getLayer() instanceof FeatureLayer
                ? (FeatureLayer) detectRow.getLayer() : null;
        Row row = layer == null || layer.getFeatureClass() == null ? null : layer.getFeatureClass().getRow(detectRow.getOid());
        for (Field field : row == null ? new Field[0] : row.getFields()) {
            Object value = row.getValue(field);
            FeatureLayer.FieldInfo info = layer.getFieldInfo(field.getName());
            if (value instanceof Geometry || info != null && !info.isVisible())
                continue;
            String name = info != null && info.getAlias() != null ? info.getAlias() : field.getAliasName();
            html.append("<tr><th>").append(TextUtils.htmlEncode(name)).append("</th><td>")
                    .append(value == null ? "" : TextUtils.htmlEncode(value.toString())).append("</td></tr>");
        }
        loadDataWithBaseURL(null, html.append("</table></body></html>").toString(), "text/html", "UTF-8", null);
    }
}
