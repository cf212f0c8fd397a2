/*
 * Represents a saved map project in the explorer, backed by a ProjectSource whose workspace is
 * read lazily and read again whenever the project file's modification time changes.
 * getActualSource does that refresh under a lock, and the description, info, layer creation and
 * emptiness checks all depend on it. The description and createLayers walk the workspace layers,
 * building an item for each layer source through the global item factory. createLayers then
 * numbers the resulting legend layers' priorities and drops duplicates by source pointer. The
 * static getProjectFile and validate let callers test a source path before building an item.
 */
package com.zenvozo.cm_types;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.bitmap.BitmapSize;
import com.zenvozo.ade.core.util.bitmap.BitmapUtils;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Info;
import com.zenvozo.carrymap.controls.core.explorer2.item.InfoItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.item.ItemImpl;
import com.zenvozo.carrymap.controls.core.explorer2.item.LayerItem;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.legend2.LegendLayer;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cmprj.Layer;
import com.zenvozo.cmprj.Localized;
import com.zenvozo.cmprj.ProjectSource;
import com.zenvozo.cmprj.Workspace;
import com.zenvozo.web_utils.exception.ConnectionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 基本工程项
 *
 */
public abstract class BasicProjectItem extends ItemImpl implements InfoItem, LayerItem {

    /**
     * Last-modified time of the project file when the workspace was last read. It starts at 0, so
     * the first getActualSource call reads the workspace unless the file itself reports 0.
     */
    private long modifyTime;

    protected BasicProjectItem(Source source) {
        super(source);
    }

    @Override
    public ProjectSource getSource() {
        return (ProjectSource) super.getSource();
    }

    public File getFile() {
        return getSource().getFile();
    }

    @Override
    public Preview loadPreview(int width, int height) {
        BitmapSize previewSize = new BitmapSize(width, height);
        // The preview is the same bundled project image whatever the project contains.
        int imageRID = CMTypes.shared.getImages().getProjectRID();
        Bitmap preview = BitmapUtils.decodeSampled(ADE.getResources(), imageRID, previewSize);
        return new Preview(preview, true);
    }

    @Override
    public CharSequence getDescription() {
        ProjectSource source = getActualSource();
        // Falls back to the default description when the file is missing, the workspace could not
        // be read, or building the text throws (including on thread interruption).
        if (source != null && source.getWorkspace() != null) {
            try {
                return createDescription(source);
            } catch (Exception ignored) {
            }
        }
        return super.getDescription();
    }

    /**
     * Goes through getActualSource, so it needs the project file to exist and be readable;
     * otherwise that call returns null.
     */
    public Workspace getWorkspace() {
        return getActualSource().getWorkspace();
    }

    /**
     * A pointer that contains the suffix anywhere is treated as the project directory, and the
     * project file inside it is named after the directory. For example, pointer "/maps/city.cmp"
     * with suffix ".cmp" gives "/maps/city.cmp/city.cmp.prj". A null pointer, or one without the
     * suffix, gives null.
     */
    public static File getProjectFile(Source source, String suffix) {
        String pointer = source.getPointer();

        if (pointer != null && pointer.contains(suffix)) {
            File directory = new File(pointer);
            return new File(directory, directory.getName() + ".prj");
        }
        return null;
    }

    public static boolean validate(Source source, String suffix) {
        File file = getProjectFile(source, suffix);
        // True only when the pointer names a project directory and its .prj file exists on disk.
        return file != null && file.exists();
    }

    private CharSequence createDescription(ProjectSource source) throws Exception {
        StringBuilder description = new StringBuilder();
        ItemFactory factory = CMTypes.shared.getFactories().getGlobal();

        // Builds comma-separated layer names. Each name is the built item's name, or the resource
        // info name when one is found for the layer source.
        for (Layer layer : source.getWorkspace().getLayers()) {
            // Checked between layers so a cancelled load stops early. The exception is swallowed
            // by getDescription.
            Reduction.assertThreadInterrupted();

            Source layerSource = layer.getSource(source);
            Item item = factory.build(layerSource);
            // Layers with no matching builder are skipped before the separator is added, so the
            // text never holds empty entries such as "a, , b".
            if (item == null) continue;
            if (description.length() != 0) description.append(", ");

            String name = item.getName().toString();
            Info info = AGItem.getResourceInfo(layerSource);

            if (info != null) {
                name = info.getName();
            }

            description.append(name);
        }

        return description;
    }

    @Override
    public Info loadInfo() throws Exception {
        ProjectSource source = getActualSource();
        // Reached when the project file is missing or its workspace could not be read.
        if (source == null) throw new IOException();

        Workspace workspace = source.getWorkspace();
        // Title, author and description come from the workspace metadata for the device's default
        // locale.
        Localized localized = workspace.getMetadata().getDescription().getLocalized(Locale.getDefault());

        Info info = new Info(localized.getName());
        info.setPublisher(localized.getAuthor());
        info.setAdditionalInfo(localized.getDescription());

        return info;
    }

    /**
     * Synchronized so two callers cannot both reread the workspace and race on modifyTime. When
     * the file's timestamp differs from the cached one, the workspace is read from the pointer and
     * stored on the shared source. modifyTime is updated before the read. So after a failed read,
     * which returns null, a later call on the unchanged file returns the source with whatever
     * workspace it already held.
     */
    private synchronized ProjectSource getActualSource() {
        File file = getFile();
        if (!file.exists()) return null;

        long lastModified = file.lastModified();
        if (lastModified != modifyTime) {
            try {
                ProjectSource source = getSource();
                modifyTime = lastModified;

                Workspace workspace = ProjectSource.readWorkspace(source.getPointer());
                source.setWorkspace(workspace);
                return source;
            } catch (IOException e) {
                return null;
            }
        } else {
            return getSource();
        }
    }

    @Override
    public List<LegendLayer> createLayers() throws Exception {
        // A missing file raises FileNotFoundException, while an unreadable workspace raises a
        // plain IOException below.
        if (!getFile().exists()) throw new FileNotFoundException();
        ProjectSource projectSource = getActualSource();
        if (projectSource == null) throw new IOException();

        List<LegendLayer> legend = new ArrayList<>();
        ArrayList<Layer> layers = getWorkspace().getLayers();
        // Priorities count down from the layer count, so earlier layers rank higher. With three
        // layers whose legend layers all have positive priority, they get 3, 2 and 1. Base layers
        // of a type other than "cmf2" are forced to 0, and legend layers with priority 0 or less
        // keep it without using up a number.
        int priority = layers.size();

        for (Layer layer : layers) {
            Reduction.assertThreadInterrupted();

            // One workspace layer may produce several legend layers, and each takes that layer's
            // visibility.
            for (LegendLayer legendLayer : createLayers(layer.getSource(projectSource))) {
                // The cast relies on createLayers(Source) producing LegendLayerImpl instances.
                LegendLayerImpl layerImpl = (LegendLayerImpl) legendLayer;
                layerImpl.setVisible(layer.isVisible());
                if (layer.isBaseLayer() && !layer.matchType("cmf2")) {
                    layerImpl.setPriority(0);
                } else if (layerImpl.getPriority() > 0) {
                    layerImpl.setPriority(priority--);
                }

                // A legend layer whose source pointer is already listed is dropped, so the first
                // occurrence wins with the priority it was given.
                if (!isContainsLegendLayer(legend, layerImpl)) {
                    legend.add(layerImpl);
                }
            }
        }

        return legend;
    }

    public boolean isEmpty() {
        // Treated as empty when the file is missing, the workspace can't be read, or it has no
        // layers.
        if (!getFile().exists()) return true;
        ProjectSource projectSource = getActualSource();
        if (projectSource == null) return true;
        return projectSource.getWorkspace().getLayers().isEmpty();
    }

    /**
     * Linear scan comparing source pointers with equals, so each check costs one pass over the
     * list built so far.
     */
    private boolean isContainsLegendLayer(List<LegendLayer> legendLayers, LegendLayer legendLayer) {
        for (LegendLayer layer : legendLayers) {
            if (layer.getSource().getPointer().equals(legendLayer.getSource().getPointer())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns one layer source into legend layers by building its item through the global factory.
     * Sources with no builder, or with an item that is not a LayerItem, give an empty list. When
     * the item fails to create its layers, a single placeholder legend layer with no map layer is
     * returned so the entry still shows. A ConnectionException adds a service description string,
     * and any other failure adds no description.
     */
    private List<LegendLayer> createLayers(Source source) {
        Item item = CMTypes.shared.getFactories().getGlobal().build(source);
        if (item == null) return Collections.emptyList();

        try {
            if (item instanceof LayerItem) {
                return ((LayerItem) item).createLayers();
            }
        } catch (ConnectionException e) {
            List<LegendLayer> layers = new ArrayList<>();
            layers.add(new LegendLayerImpl(source, null, item.getName().toString(), ADE.getString(R.string.frg_legend_arcgis_service)));
            return layers;
        } catch (Exception e) {
            List<LegendLayer> layers = new ArrayList<>();
            layers.add(new LegendLayerImpl(source, null, item.getName().toString(), null));
            return layers;
        }

        return Collections.emptyList();
    }

}
