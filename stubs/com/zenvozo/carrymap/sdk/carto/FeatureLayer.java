// Stand-in for the map engine's FeatureLayer: a layer over a feature class (kept out of its serialized form),
// with renderers (shapes, labels), a definition query, a display field, field settings and a reference scale;
// it draws its features, gives their symbols and legend, and finds the features at a point.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.zenvozo.carrymap.sdk.display.DisplayTransformation;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geodatabase.Cursor;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.geodatabase.InplaceCodedValueDomain;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geodatabase.Row;
import com.zenvozo.carrymap.sdk.geodatabase.where.WhereClause;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Crs;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ServiceFeature;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.internal.Shape;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class FeatureLayer extends Layer {
    private static final long serialVersionUID = 1L;

    /** How the layer shows a field. */
    public static class FieldInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String alias;
        private boolean visible = true;
        private boolean editable = true;

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }
    }

    private transient FeatureClass featureClass;
    private final ArrayList<FeatureRenderer> renderers = new ArrayList<>();
    private final HashMap<String, FieldInfo> fieldInfos = new HashMap<>();
    private String definitionQuery = "";
    private String displayField = "";
    private double referenceScale;

    public FeatureLayer() {
    }

    public FeatureLayer(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return Type.FEATURE.name();
    }

    public FeatureClass getFeatureClass() {
        return featureClass;
    }

    public void setFeatureClass(FeatureClass featureClass) {
        this.featureClass = featureClass;
    }

    public void addRenderer(FeatureRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(FeatureRenderer renderer) {
        renderers.remove(renderer);
    }

    public int getRendererCount() {
        return renderers.size();
    }

    public FeatureRenderer getRenderer(int index) {
        return renderers.get(index);
    }

    /** The first renderer of the class, or null. */
    public <T extends FeatureRenderer> T getRenderer(Class<T> type) {
        for (FeatureRenderer renderer : renderers) {
            if (type.isInstance(renderer))
                return type.cast(renderer);
        }
        return null;
    }

    /** An SQL condition on the feature class's rows; empty: every row. */
    public String getDefinitionQuery() {
        return definitionQuery;
    }

    public void setDefinitionQuery(String definitionQuery) {
        this.definitionQuery = definitionQuery == null ? "" : definitionQuery;
    }

    public String getDisplayField() {
        return displayField;
    }

    public void setDisplayField(String displayField) {
        this.displayField = displayField == null ? "" : displayField;
    }

    /** The scale at which symbols have their size (they grow and shrink with the map); 0: always their size. */
    public double getReferenceScale() {
        return referenceScale;
    }

    public void setReferenceScale(double referenceScale) {
        this.referenceScale = referenceScale;
    }

    /** The settings of the feature class's field of that name (made on first use); null when it has no such field. */
    public FieldInfo getFieldInfo(String name) {
        String key = name == null ? null : name.toLowerCase(java.util.Locale.ROOT);
        FieldInfo info = fieldInfos.get(key);
        if (info == null && featureClass != null && featureClass.getField(name) != null)
            fieldInfos.put(key, info = new FieldInfo());
        return info;
    }

    public void setFieldInfo(String name, FieldInfo info) {
        fieldInfos.put(name.toLowerCase(java.util.Locale.ROOT), info);
    }

    /** The coded values the layer gives the field: those of the feature class's default subtype, if any. */
    public InplaceCodedValueDomain getInplaceCodedValueDomain(Field field) {
        if (featureClass == null || field == null || !featureClass.hasSubtype())
            return null;
        return featureClass.getSubtypeDomain(featureClass.getSubtypeDefaultCode(), field.getName());
    }

    @Override
    public SpatialReference getSpatialReference() {
        return featureClass == null ? null : featureClass.getSpatialReference();
    }

    @Override
    public Envelope getFullExtent() {
        return featureClass == null ? null : featureClass.getExtent();
    }

    /** The symbol the shape renderer gives the feature; null without one. */
    public Symbol getFeatureSymbol(long oid) {
        ShapeRenderer renderer = getRenderer(ShapeRenderer.class);
        if (renderer == null || renderer.getSymbolAssigner() == null || featureClass == null)
            return null;
        Row row = featureClass.getRow(oid);
        return row == null ? null : renderer.getSymbolAssigner().getSymbol(row::getValue);
    }

    /** The entries of the shape renderers' symbols, for the feature class's geometry type. */
    public FeatureLegend getLegend() {
        FeatureLegend legend = new FeatureLegend(featureClass == null ? Geometry.Type.POINT : featureClass.getGeometryType());
        for (FeatureRenderer renderer : renderers) {
            if (renderer instanceof ShapeRenderer && renderer.getSymbolAssigner() != null)
                renderer.getSymbolAssigner().addLegendEntries(legend);
        }
        return legend;
    }

    @Override
    protected void onCopied(Layer original) {
        featureClass = ((FeatureLayer) original).featureClass;
    }

    private static Crs crs(SpatialReference sr) {
        return sr == null ? null : Handles.get(sr.getHandle(), Crs.class);
    }

    /** The rows of the definition query with the shape and the fields drawing reads. */
    private Cursor query(Set<String> fieldNames) {
        QueryFilter filter = new QueryFilter();
        filter.addField(featureClass.getFieldOID());
        filter.addField(featureClass.getFieldShape());
        for (String name : fieldNames) {
            Field field = featureClass.getField(name);
            if (field != null)
                filter.addField(field);
        }
        if (!definitionQuery.trim().isEmpty())
            filter.setWhereClause(new WhereClause(definitionQuery));
        return featureClass.search(filter);
    }

    /** The row's shape in the crs (a copy), or null without one. */
    private Shape shape(Row row, Crs from, Crs to) {
        Object value = row.getValue(featureClass.getFieldShape());
        if (!(value instanceof Geometry) || ((Geometry) value).isEmpty())
            return null;
        Shape shape = Geometry.shapeOf((Geometry) value).copy();
        if (from != null && to != null)
            shape.projectInPlace(from, to);
        return shape;
    }

    private static boolean intersects(double[] e, Envelope bounds) {
        return !(Double.isNaN(e[0]) || e[2] < bounds.getXMin() || e[0] > bounds.getXMax() || e[3] < bounds.getYMin()
                || e[1] > bounds.getYMax());
    }

    @Override
    protected void onDraw(Canvas canvas, DisplayTransformation transformation, Cancel cancel) {
        if (featureClass == null || renderers.isEmpty())
            return;
        Set<String> fields = new LinkedHashSet<>();
        for (FeatureRenderer renderer : renderers)
            renderer.collectFields(fields);
        float pxPerMm = transformation.getPixelsPerMm() * (referenceScale > 0 && transformation.getPlanarScale() > 0
                ? (float) (referenceScale / transformation.getPlanarScale()) : 1);
        float rotation = (float) transformation.getRotation();
        Envelope bounds = transformation.getVisibleBounds();
        Crs from = crs(featureClass.getSpatialReference()), to = crs(transformation.getSpatialReference());
        List<Runnable> labels = new ArrayList<>();
        Cursor cursor = query(fields);
        try {
            for (Row row : cursor) {
                if (cancel != null && cancel.isCanceled())
                    return;
                Shape shape = shape(row, from, to);
                if (shape == null || !intersects(shape.extent(), bounds))
                    continue;
                float[][] parts = toDevice(shape, transformation);
                float[] labelPoint = labelPoint(shape, transformation);
                Function<String, Object> values = row::getValue;
                for (FeatureRenderer renderer : renderers) {
                    if (renderer instanceof LabelRenderer)
                        labels.add(() -> renderer.draw(canvas, shape.type, parts, labelPoint, values, pxPerMm, rotation));
                    else
                        renderer.draw(canvas, shape.type, parts, labelPoint, values, pxPerMm, rotation);
                }
            }
        } finally {
            cursor.dispose();
        }
        for (Runnable label : labels)
            label.run();
    }

    private static float[][] toDevice(Shape shape, DisplayTransformation transformation) {
        float[][] parts = new float[shape.parts.size()][];
        for (int i = 0; i < parts.length; i++) {
            List<double[]> part = shape.parts.get(i);
            parts[i] = new float[part.size() * 2];
            for (int k = 0; k < part.size(); k++) {
                PointF p = transformation.mapToDevice(part.get(k)[0], part.get(k)[1]);
                parts[i][2 * k] = p.x;
                parts[i][2 * k + 1] = p.y;
            }
        }
        return parts;
    }

    /** A point inside the shape (a polygon's interior, a line's middle vertex, the first point) in device pixels. */
    private static float[] labelPoint(Shape shape, DisplayTransformation transformation) {
        double[] p;
        if (shape.type == Shape.POLYGON) {
            Point interior = shape.toJts().getInteriorPoint();
            p = new double[]{interior.getX(), interior.getY()};
        } else {
            List<double[]> part = shape.parts.get(0);
            if (part.isEmpty())
                return null;
            p = part.get(shape.type == Shape.POLYLINE ? part.size() / 2 : 0);
        }
        PointF d = transformation.mapToDevice(p[0], p[1]);
        return new float[]{d.x, d.y};
    }

    /**
     * The features within the request's radius of its geometry's point (in the request's spatial reference), nearest first
     * (only the nearest when topmostOnly), as identify results of this layer.
     */
    @Override
    public List<ServiceFeature> identify(ServiceObject.IdentifyRequest request) {
        if (featureClass == null || !isVisible() || !isVisibleAtScale(request.planarScale))
            return Collections.emptyList();
        double radius = request.radius();
        Crs from = crs(featureClass.getSpatialReference());
        // The searched place is the request's geometry (a tap); x and y are the view's centre.
        double[] at = request.geometry != null && request.geometry.pointCount() > 0
                ? request.geometry.parts.get(0).get(0) : new double[]{request.x, request.y};
        Point point = Shape.JTS.createPoint(new Coordinate(at[0], at[1]));
        List<Object[]> found = new ArrayList<>();
        Cursor cursor = query(Collections.emptySet());
        try {
            for (Row row : cursor) {
                if (request.cancel != null && request.cancel.isCanceled())
                    break;
                Shape shape = shape(row, from, request.crs);
                if (shape == null)
                    continue;
                double[] e = shape.extent();
                if (e[0] - radius > at[0] || e[2] + radius < at[0] || e[1] - radius > at[1]
                        || e[3] + radius < at[1])
                    continue;
                double distance = shape.toJts().distance(point);
                if (distance <= radius)
                    found.add(new Object[]{distance, row.getOid(), shape});
            }
        } finally {
            cursor.dispose();
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        if (request.topmostOnly && found.size() > 1)
            found = found.subList(0, 1);
        List<ServiceFeature> features = new ArrayList<>();
        for (Object[] f : found) {
            long oid = (Long) f[1];
            Row row = featureClass.getRow(oid);
            ServiceFeature feature = new ServiceFeature(ServiceFeature.LAYER_FEATURE);
            feature.oid = oid;
            feature.layerId = getId();
            feature.layerName = getName();
            feature.displayFieldName = displayField;
            List<Object> attributes = new ArrayList<>();
            if (row != null) {
                for (Field field : row.getFields()) {
                    Object value = row.getValue(field);
                    if (!(value instanceof Geometry)) {
                        attributes.add(field.getName());
                        attributes.add(value);
                    }
                }
                Object name = displayField.isEmpty() ? null : row.getValue(displayField);
                feature.name = name == null ? null : name.toString();
            }
            feature.attributes = attributes.toArray();
            if (request.returnGeometry) {
                feature.shape = (Shape) f[2];
                feature.crs = request.crs;
            }
            features.add(feature);
        }
        return features;
    }
}
