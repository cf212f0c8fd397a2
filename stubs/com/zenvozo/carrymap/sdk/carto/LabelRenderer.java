// Stand-in for the map engine's LabelRenderer: writes a text made from field values ([field] in the expression)
// at each feature's label point with the TextSymbol its assigner picks.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

import java.util.Collection;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelRenderer extends FeatureRenderer {
    private static final long serialVersionUID = 1L;
    private static final Pattern FIELD = Pattern.compile("\\[([^\\]]+)\\]");

    private String expression = "";

    public String getExpression() {
        return expression;
    }

    /** A simple expression is a field name; it becomes [name]. */
    public void setExpression(String expression, boolean simple) {
        this.expression = expression == null ? "" : simple ? "[" + expression + "]" : expression;
    }

    /** The label text of a feature: the expression with each [field] replaced by its value. */
    public String getText(Function<String, Object> values) {
        Matcher m = FIELD.matcher(expression);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            Object value = values.apply(m.group(1));
            m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(text);
        return text.toString().trim();
    }

    @Override
    void collectFields(Collection<String> fields) {
        super.collectFields(fields);
        Matcher m = FIELD.matcher(expression);
        while (m.find())
            fields.add(m.group(1));
    }

    @Override
    void draw(Canvas canvas, int geometryType, float[][] parts, float[] labelPoint, Function<String, Object> values,
              float pxPerMm, float rotation) {
        SymbolAssigner assigner = getSymbolAssigner();
        SymbolDef def = assigner == null ? null : Symbol.defOf(assigner.getSymbol(values));
        if (def != null && labelPoint != null)
            def.drawText(canvas, getText(values), labelPoint[0], labelPoint[1], pxPerMm);
    }
}
