/*
 * Describes one node in a project's persisted layer tree: where its data lives (src), its type
 * string, its visibility and whether it is a base layer. Nodes are built from map-package legend
 * items and sources, or copied from live legend layers, where group layers are walked recursively
 * into child nodes. Type strings map back to MapPackage.SourceType to rebuild package sources. The
 * src and type strings also match nodes against map layers and explorer sources. A static pass can
 * cascade visibility through a live layer hierarchy before it is saved.
 */
package com.zenvozo.cmprj;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.collection.CollectionUtils;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.carrymap.sdk.services.ags.image.AGSImageLayer;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.graphic_notes.GraphicNoteLayer;
import com.zenvozo.graphic_notes.GraphicNoteSource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Layer")
public class Layer implements Serializable {

    private static final long serialVersionUID = -1846575907843528986L;

    @Attribute(required = false)
    private String objectCreationDate;

    @Attribute
    private String uid;

    @Attribute
    private boolean isVisible;

    @Attribute(required = false)
    private String name;

    @Attribute(required = false)
    private String src;

    @Attribute(required = false)
    private boolean isBaseLayer;

    @Attribute
    private String type;

    @ElementList(inline = true, name = "Layer", required = false)
    private ArrayList<Layer> layers;

    public Layer() {
    }

    public Layer(MapPackage.LegendItem item) {
        this.uid = item.getUid();
        this.src = "";
        // An item with a child item list becomes a group node, and any other item becomes a
        // feature node.
        this.type = item.getItems() != null ? com.zenvozo.carrymap.sdk.carto.Layer.Type.GROUP.name() :
                com.zenvozo.carrymap.sdk.carto.Layer.Type.FEATURE.name();
        this.name = item.getNotNullCaption();
        this.isBaseLayer = false;
        this.isVisible = item.getNotNullVisible();
        this.layers = item.getLayers();
    }

    public Layer(MapPackage.Source item, File folder) {
        String src, type, name;

        name = item.getNotNullCaption();
        // File-based types are resolved against the package folder into absolute paths, while web
        // types keep src as given. A mark item ignores its own src and points at the fixed
        // graphic-notes file in that folder.
        switch (item.getType()) {
            case cmf:
                src = new File(folder, item.getSrc()).getAbsolutePath();
                type = "cmf2";
                break;
            case gpkg:
                src = new File(folder, item.getSrc()).getAbsolutePath();
                type = "gpkg_layer";
                break;
            case mbtiles:
                src = new File(folder, item.getSrc()).getAbsolutePath();
                type = MapPackage.SourceType.mbtiles.name();
                break;
            case mark:
                name = ADE.getString(R.string.graphic_notes_layer_name);
                src = new File(folder, ".graphic_notes.gpkg").getAbsolutePath();
                type = "GraphicNotes";
                break;
            case wms:
                src = item.getSrc();
                type = "wms";
                break;
            case ags:
                src = item.getSrc();
                type = MapPackage.SourceType.ags.name();
                break;
            case osm:
                src = item.getSrc();
                type = "osm";
                break;
            default:
                src = "";
                type = "";
                break;
        }
        this.uid = "";
        this.type = type;
        this.src = src;
        this.name = name;
        // Base-layer status comes from whether the source type is online, not from its position in
        // the list.
        this.isBaseLayer = item.getType().isOnline();
        this.isVisible = item.getNotNullVisible();

        Long date = item.getObjectCreationDate();
        // Epoch milliseconds are stored as the formatted string used by getObjectCreationDate.
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            setObjectCreationDate(calendar);
        }
        this.layers = item.getLayers();
    }

    public Layer(LegendLayerImpl legendLayer, boolean isVisible, boolean allChilds) {
        if (legendLayer != null) {
            // A layer counts as base only when it has a live, undisposed map layer with priority
            // 0.
            boolean baseLayer = legendLayer.getMapLayer() != null
                    && (!legendLayer.getMapLayer().isDispose())
                    && legendLayer.getMapLayer().getPriority() == 0;
            // Set before the children are copied, since they take the parent's src and base flag.
            this.src = legendLayer.getSource().getPointer();
            this.isBaseLayer = baseLayer;
            if (legendLayer.getMapLayer() != null) {
                // A disposed or unloaded layer keeps the caller's visibility and no uid, so a
                // random UUID is assigned below. Otherwise the live uid and visibility are used.
                if (legendLayer.getMapLayer().isDispose() || !legendLayer.isLoad())
                    this.isVisible = isVisible;
                else {
                    this.uid = legendLayer.getMapLayer().getUid();
                    this.isVisible = legendLayer.isVisible();
                }

                legendLayer.getMapLayer().load();
                // Cascading changes the live layer's visibility, so a hidden group hides its
                // children before they are copied by fillLayers.
                if (allChilds)
                    if (!baseLayer && legendLayer.getMapLayer() instanceof DynamicMapLayer)
                        if (legendLayer.getMapLayer().isLoad())
                            setupCascadeVisible(legendLayer.getMapLayer());
                if (legendLayer.getMapLayer() instanceof IGroupLayer)
                    if (legendLayer.getMapLayer().isLoad())
                        fillLayers((IGroupLayer) legendLayer.getMapLayer(), isBaseLayer);
            }
            this.uid = this.uid == null ? UUID.randomUUID().toString() : uid;
            // The name stays null when there is no usable map layer; type is always taken from the
            // legend source.
            this.name = legendLayer.getMapLayer() != null &&
                    !legendLayer.getMapLayer().isDispose() ?
                    legendLayer.getMapLayer().getName() : null;

            this.type = legendLayer.getSource().getType();
        }
    }

    public MapPackage.SourceType getSourceType() {
        MapPackage.SourceType sourceType = null;

        // Reverses the type strings written by the constructors, so cmf, "cmf2" and cmf
        // round-trip, and three ags variants collapse to ags. Any unlisted type yields null, which
        // getPackageSource turns into a null result.
        switch (type) {
            case "cmf2":
                sourceType = MapPackage.SourceType.cmf;
                break;
            case "mbtiles":
                sourceType = MapPackage.SourceType.mbtiles;
                break;
            case "gpkg_layer":
                sourceType = MapPackage.SourceType.gpkg;
                break;
            case "wms":
                sourceType = MapPackage.SourceType.wms;
                break;
            case "ags_image":
            case "ags_tile":
            case "ags":
                sourceType = MapPackage.SourceType.ags;
                break;
            case "osm":
                sourceType = MapPackage.SourceType.osm;
                break;
            case "GraphicNotes":
                sourceType = MapPackage.SourceType.mark;
                break;
        }
        if ("WMS_ITEM".equals(type)) {
            sourceType = MapPackage.SourceType.wms;
        }

        return sourceType;
    }

    public boolean matchLayer(MapLayer layer) {
        // Graphic-note layers match by class rather than by path, because their src is a file
        // inside each project folder.
        if ("GraphicNotes".equals(type))
            return layer instanceof GraphicNoteLayer;

        return src.equals(layer.getSource());
    }

    public boolean matchSource(Source item) {
        if ("GraphicNotes".equals(type))
            return "GraphicNotes".equals(item.getType());

        return src.equals(item.getPointer());
    }

    public boolean matchType(String type) {
        return this.type.equals(type);
    }

    public MapPackage.Source getPackageSource(ProjectSource project) {
        MapPackage.SourceType sourceType = getSourceType();
        if (sourceType == null)
            return null;

        // A project file with no parent directory is treated as having an empty folder path.
        String dir = project.getFile().getParent();
        dir = dir == null ? "" : dir;
        return new MapPackage.Source(sourceType, dir, src);
    }

    public Source getSource(ProjectSource project) throws IOException {
        if ("GraphicNotes".equals(type)) {
            String dir = project.getFile().getParent();
            // Graphic notes live beside the project file, so without a parent directory there is
            // nowhere to load them from.
            if (dir == null)
                throw new IOException();
            return new GraphicNoteSource(dir);
        }
        return new SourceImpl(src, type);
    }

    /**
     * Copies a child of a live group; children carry the parent's src and base flag, so matchLayer
     * on a child compares against the parent source.
     */
    private Layer(String src, ILayer layer, boolean isBaseLayer) {
        this.layers = new ArrayList<>();

        this.uid = layer.getUid();
        this.uid = this.uid == null ? UUID.randomUUID().toString() : uid;
        this.src = src; // src : parent source
        this.type = layer.getType();
        this.name = layer.getName();
        this.isBaseLayer = isBaseLayer;
        this.isVisible = true;

        if (layer instanceof IVisibilityLayer) {
            try {
                IVisibilityLayer vLayer = (IVisibilityLayer) layer;
                // Image layers are always recorded as visible. If the visibility query throws, the
                // node keeps the default true.
                if (layer instanceof AGSImageLayer) {
                    isVisible = true;
                } else {
                    isVisible = vLayer.isVisible();
                }
            } catch (Exception e) {
            }
        }

        if (layer instanceof IGroupLayer)
            fillLayers((IGroupLayer) layer, isBaseLayer);
    }

    private void fillLayers(IGroupLayer group, boolean isBaseLayer) {
        layers = new ArrayList<Layer>();
        for (ILayer childLayer : group.getLayers()) {
            Layer layer = new Layer(src, childLayer, isBaseLayer);
            layers.add(layer);
        }
    }

    public static void setupCascadeVisible(ILayer layer) {
        // Goes depth-first: a hidden layer forces each child hidden before that child is
        // processed. Afterwards checkChildren hides a group whose children are all hidden. For
        // example, a visible group with two hidden children ends up hidden, and a hidden group
        // with one visible child ends with that child hidden.
        boolean visibility = isVisible(layer);
        for (ILayer child : getChildren(layer)) {
            if (!visibility)
                setVisible(child, false);
            setupCascadeVisible(child);
        }
        checkChildren(layer);
    }

    private static void checkChildren(ILayer layer) {
        Collection<? extends ILayer> children = getChildren(layer);
        // Leaf layers are left alone; hiding applies only when a group has no visible child at
        // all.
        if (children.size() == 0)
            return;
        boolean visibility = false;
        for (ILayer item : children) {
            visibility = isVisible(item);
            if (visibility)
                break;
        }
        if (visibility)
            return;
        setVisible(layer, false);
    }

    private static Collection<? extends ILayer> getChildren(ILayer layer) {
        return layer instanceof IGroupLayer ? ((IGroupLayer) layer).getLayers() :
                new ArrayList<>();
    }

    private static void setVisible(ILayer layer, boolean visibility) {
        if (!(layer instanceof IVisibilityLayer))
            return;
        ((IVisibilityLayer) layer).setVisible(visibility);
    }

    private static boolean isVisible(ILayer layer) {
        // Layers without visibility control count as visible, and setVisible ignores them.
        return !(layer instanceof IVisibilityLayer) || ((IVisibilityLayer) layer).isVisible();
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Calendar getObjectCreationDate() {
        if (objectCreationDate == null)
            return null;
        // Unparseable text is printed and yields null, the same result as a missing date.
        try {
            Date date = getFormat().parse(objectCreationDate);
            if (date == null)
                return null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isBaseLayer() {
        return isBaseLayer;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public void setObjectCreationDate(Calendar date) {
        this.objectCreationDate = getFormat().format(date.getTime());
    }

    private SimpleDateFormat getFormat() {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
    }

    public ArrayList<Layer> getLayers() {
        // A missing list gives a fresh empty list, so additions to it are not kept on the node.
        return layers == null ? new ArrayList<>() : layers;
    }

    public Layer getLayer(MapLayer layer) {
        if (layers != null) {
            // Pre-order depth-first search: each child is tested before its subtree, and the first
            // hit wins.
            for (Layer child : layers) {
                if (child.matchLayer(layer)) {
                    return child;
                }
                Layer target = child.getLayer(layer);
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    public Layer getLayerByName(String name) {
        if (layers != null) {
            for (Layer child : layers) {
                if (CollectionUtils.safeEquals(name, child.getName())) {
                    return child;
                }
                Layer target = child.getLayerByName(name);
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Equality looks only at src and the base flag, so two nodes with the same source but
        // different uid or name are equal. A null src never equals another instance.
        if (src != null) {
            Layer layer = (Layer) o;
            return src.equals(layer.src) &&
                    isBaseLayer == layer.isBaseLayer;
        }
        return false;
    }
}
