// Stand-in for the map engine's carto Layer: a layer of a Map (name, uid, visibility, opacity, scale range,
// properties) that draws itself on a Canvas through a DisplayTransformation.
package com.zenvozo.carrymap.sdk.carto;

import android.graphics.Canvas;

import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.display.DisplayTransformation;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.internal.Cancel;
import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.ServiceFeature;
import com.zenvozo.carrymap.sdk.internal.ServiceObject;
import com.zenvozo.carrymap.sdk.map.layer.IOpacityLayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Layer extends RCNativeObject implements IVisibilityLayer, IOpacityLayer, Serializable {
    private static final long serialVersionUID = 1L;
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public enum Type {
        FEATURE, GROUP
    }

    private transient int id = nextId.getAndIncrement();
    private String name = "";
    private boolean visible = true;
    private float opacity = 1f;
    private double minimumScale, maximumScale;
    private HashMap<String, Object> properties = new HashMap<>();

    protected Layer() {
    }

    protected Layer(String name) {
        this.name = name;
    }

    /** The layer's number in the running engine (identify results name layers by it). */
    public int getId() {
        return id;
    }

    /** A handle that stands for this layer (the same for the same layer). */
    @Override
    public synchronized long getHandle() {
        if (super.getHandle() == 0 && !isDispose())
            setHandle(Handles.putWeak(this));
        return super.getHandle();
    }

    @Override
    public abstract String getType();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The "UID" property, made on first use. */
    @Override
    public String getUid() {
        Object uid = properties.get("UID");
        if (uid == null)
            properties.put("UID", uid = UUID.randomUUID().toString());
        return uid.toString();
    }

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public float getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /** The largest scale denominator at which the layer shows; 0: no limit. */
    public double getMinimumScale() {
        return minimumScale;
    }

    public void setMinimumScale(double minimumScale) {
        this.minimumScale = minimumScale;
    }

    /** The smallest scale denominator at which the layer shows; 0: no limit. */
    public double getMaximumScale() {
        return maximumScale;
    }

    public void setMaximumScale(double maximumScale) {
        this.maximumScale = maximumScale;
    }

    public boolean isVisibleAtScale(double planarScale) {
        return (minimumScale <= 0 || planarScale <= minimumScale) && (maximumScale <= 0 || planarScale >= maximumScale);
    }

    public SpatialReference getSpatialReference() {
        return null;
    }

    public Envelope getFullExtent() {
        return null;
    }

    /** Draws the layer if it is visible at the transformation's scale. */
    public void draw(Canvas canvas, DisplayTransformation transformation, Cancel cancel) {
        if (!visible || opacity <= 0 || !isVisibleAtScale(transformation.getPlanarScale()))
            return;
        if (opacity >= 1) {
            onDraw(canvas, transformation, cancel);
            return;
        }
        int saved = canvas.saveLayerAlpha(null, Math.round(opacity * 255));
        onDraw(canvas, transformation, cancel);
        canvas.restoreToCount(saved);
    }

    protected abstract void onDraw(Canvas canvas, DisplayTransformation transformation, Cancel cancel);

    /** The layer's features at the request's point (for a map service's identify); none by default. */
    public List<ServiceFeature> identify(ServiceObject.IdentifyRequest request) {
        return Collections.emptyList();
    }

    /** A deep copy of the layer (its data source, if any, is shared). */
    public Object copyObject() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                Layer copy = (Layer) in.readObject();
                copy.onCopied(this);
                return copy;
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called on a copy made by copyObject with the layer it was made from. */
    protected void onCopied(Layer original) {
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        id = nextId.getAndIncrement();
    }
}
