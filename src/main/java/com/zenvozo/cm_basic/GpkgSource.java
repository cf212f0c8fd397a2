/*
 * Represents one data set inside a GeoPackage file as an explorer source, with a pointer made of
 * the file path, a separator and the data set name. Each operation opens its own GPKGWorkspace on
 * the file, works on the named data set, and in a finally block resets the global workspace to
 * null and disposes the workspace. scanGpkg lists a file's feature classes as items, while paste
 * and copy carry a data set into another file along with its attachments and saved layer settings.
 */
package com.zenvozo.cm_basic;

import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.ChildSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.explorer2.source.SourceImpl;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.carto.LayerSerializer;
import com.zenvozo.carrymap.sdk.geodatabase.Attachments;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.GPKGWorkspace;
import com.zenvozo.carrymap.sdk.geodatabase.QueryFilter;
import com.zenvozo.carrymap.sdk.geodatabase.Workspace;
import com.zenvozo.carrymap.sdk.geometry.Geometry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Имеет ли смысл расширять FileSource? например если ровно одна таблица
 */
public class GpkgSource extends SourceImpl
		implements ChildSource, DeletedSource {

	/**
	 * The GeoPackage file that holds the data set; it is also returned as the parent source.
	 */
	private final FileSource source;
	private final String dataSetName;
	/**
	 * Set by the second constructor or cached after the first successful lookup in
	 * getGeometryType.
	 */
	private Geometry.Type geometryType;

	/**
	 * The pointer must contain a separator and is split at the last one, so "/data/a.gpkg/roads"
	 * gives the file "/data/a.gpkg" and the data set "roads".
	 */
	public GpkgSource(Source source) {
		super(source.getPointer(), source.getType());
		final String pointer = source.getPointer();
		int index = pointer.lastIndexOf(File.separator);
		this.source = new FileSource(new File(pointer.substring(0, index)),
				BasicFileType.GPKG.getExt());
		this.dataSetName = pointer.substring(index + 1);
	}

	public GpkgSource(FileSource source, String dataSetName,
					  String type, Geometry.Type geometryType) {
		super(source.getFile().getAbsolutePath() + File.separator + dataSetName, type);
		this.source = source;
		this.dataSetName = dataSetName;
		this.geometryType = geometryType;
	}

	@Override
	public Source getParentSource() {
		return source;
	}

	public File getFile() {
		return source.getFile();
	}

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * An IOException while opening the file yields null and leaves the cache empty, so the next
	 * call tries again.
	 */
	public Geometry.Type getGeometryType() {
		if (geometryType != null) {
			return geometryType;
		}
		GPKGWorkspace workspace = null;
		try {
			workspace = new GPKGWorkspace(getFile(), false, false, false);
			geometryType = ((FeatureClass) workspace.openDataSet(dataSetName)).getGeometryType();
			return geometryType;
		} catch (IOException ignore) {
			return null;
		} finally {
			if (workspace != null) {
				Workspace.setGlobal(null);
				workspace.dispose();
			}
		}
	}

	@Override
	public String getName() {
		return dataSetName;
	}

	@Override
	public int getThumbnail() {
		return source.getThumbnail();
	}

	/**
	 * True only when the file exists and its workspace lists the data set name.
	 */
	@Override
	public boolean exists() {
		if (!getFile().exists()) {
			return false;
		}
		GPKGWorkspace workspace = null;
		try {
			workspace = new GPKGWorkspace(getFile(), false, false, false);
			return Arrays.asList(workspace.getDataSetNames()).contains(dataSetName);
		} catch (IOException ignore) {
			return false;
		} finally {
			if (workspace != null) {
				Workspace.setGlobal(null);
				workspace.dispose();
			}
		}
	}

	@Override
	public boolean delete() {
		GPKGWorkspace workspace = null;
		try {
			workspace = new GPKGWorkspace(getFile(), false, false, false);
			return workspace.dropDataSet(dataSetName);
		} catch (IOException ignore) {
			return false;
		} finally {
			if (workspace != null) {
				Workspace.setGlobal(null);
				workspace.dispose();
			}
		}
	}

	/**
	 * Copies this data set into the GeoPackage given by source and returns the new source; when
	 * move is set and both are the same file, this is returned unchanged. When moving, the
	 * original is deleted afterwards, and if that delete fails the fresh copy is dropped and an
	 * IOException is thrown.
	 */
	public GpkgSource paste(Source source, boolean move) throws Exception {
		if (!BasicFileType.GPKG.getExt().equals(source.getType())) {
			throw new IllegalArgumentException();
		}
		FileSource other = (FileSource) source;
		if (!exists()) {
			throw new FileNotFoundException();
		}
		if (getFile().equals(other.getFile()) && move) {
			return this; // nothing to do
		}
		GpkgSource ret = copy(other, this);
		if (move && !delete()) {
			ret.delete();
			throw new IOException();
		}
		return ret;
	}

	/**
	 * Reads the data set named by newPlace from newPlace's file and writes it, with its
	 * attachments, into source's file. A layer saved for the original is pointed at the new
	 * feature class and saved again. On failure the new data set is dropped, and if source's file
	 * did not exist beforehand it is deleted before the exception is rethrown.
	 */
	public static GpkgSource copy(FileSource source, GpkgSource newPlace) throws Exception {
		// Recorded before any workspace is opened, so the cleanup below knows whether source's
		// file existed beforehand.
		final boolean exists = source.exists();
		GPKGWorkspace srcWorkspace = null;
		GPKGWorkspace dstWorkspace = null;
		FeatureClass dstFeatureClass = null;
		try {
			srcWorkspace = new GPKGWorkspace(newPlace.getFile(), false, false, false);
			dstWorkspace = new GPKGWorkspace(source.getFile(), false, false, true);
			FeatureClass srcFeatureClass = (FeatureClass) srcWorkspace
					.openDataSet(newPlace.getDataSetName());
			FeatureLayer layer = LayerSerializer.load(srcFeatureClass);
			Attachments srcAttachments = new Attachments(srcFeatureClass, null);
			srcAttachments.copy(dstWorkspace, newPlace.getDataSetName(), new QueryFilter(), null);
			dstFeatureClass = (FeatureClass) dstWorkspace
					.openDataSet(newPlace.getDataSetName());
			if (layer != null) {
				layer.setFeatureClass(dstFeatureClass);
				LayerSerializer.save(layer);
			}
			return new GpkgSource(source, srcFeatureClass.getName(),
					"gpkg_layer", srcFeatureClass.getGeometryType());
		} catch (Exception ex) {
			if (dstFeatureClass != null) {
				dstWorkspace.dropDataSet(dstFeatureClass.getName());
			}
			if (!exists) {
				source.delete();
			}
			throw ex;
		} finally {
			if (srcWorkspace != null) {
				Workspace.setGlobal(null);
				srcWorkspace.dispose();
			}
			if (dstWorkspace != null) {
				Workspace.setGlobal(null);
				dstWorkspace.dispose();
			}
		}
	}

	/**
	 * Returns an empty list when the source type isn't the GeoPackage extension, compared ignoring
	 * case, and throws IOException when the file is missing. Data sets for which the factory
	 * returns null are skipped, and sorting by name is optional.
	 */
	public static List<Item> scanGpkg(Source source, ItemFactory factory,
			boolean reorderNamesForDisplay) throws Exception {
		if (!BasicFileType.GPKG.getExt().equalsIgnoreCase(source.getType())) {
			return Collections.emptyList();
		}
		FileSource fileSource = (FileSource) source;
		if (!fileSource.getFile().exists()) {
			throw new IOException();
		}
		List<GpkgSource> innerFiles = getGpkgItems(fileSource);
		List<Item> result = new ArrayList<>();
		for (Source dataSource : innerFiles) {
			Reduction.assertThreadInterrupted();
			Item item = factory.build(dataSource);
			if (item != null) {
				result.add(item);
			}
		}
		if (reorderNamesForDisplay) {
			Collections.sort(result, new Item.NameComparator());
		}
		return result;
	}

	/**
	 * Data sets whose geometry type can't be read are left out, and an IOException while opening
	 * ends the scan with the items gathered so far.
	 */
	private static List<GpkgSource> getGpkgItems(FileSource source) throws Exception {
		List<GpkgSource> items = new ArrayList<>();
		File file = source.getFile();
		GPKGWorkspace workspace = null;
		try {
			workspace = new GPKGWorkspace(file, false, false, true);
			for (String name : workspace.getDataSetNames()) {
				Geometry.Type type = getDataSetGeometryType(workspace, name);
				if (type != null) {
					items.add(new GpkgSource(source, name, "gpkg_layer", type));
				}
			}
		} catch (IOException ignore) {
		} finally {
			if (workspace != null) {
				Workspace.setGlobal(null);
				workspace.dispose();
			}
		}
		return items;
	}

	/**
	 * Any failure, such as a data set that isn't a FeatureClass, gives null.
	 */
	private static Geometry.Type getDataSetGeometryType(GPKGWorkspace dstWorkspace,
														String name) {
		try {
			FeatureClass featureClass = (FeatureClass) dstWorkspace
					.openDataSet(name);
			return featureClass.getGeometryType();
		} catch (Exception ignore) {
			return null;
		}
	}

	private static final long serialVersionUID = -374702833156705551L;
}
