/*
 * Holds a native catalog handle opened from a file path and wraps it for Java callers. Each method
 * passes getHandle() to a Native call and either returns the raw result or wraps the returned
 * handle in an SDK object such as Map, Workspace, PropertySet, NativeInputStream or
 * SearchWorkspace. The handle is given to the RCNativeObject superclass. CMFile opens one catalog
 * per operation and disposes it afterwards.
 */
package com.zenvozo.carrymap.sdk.cmf;

import com.zenvozo.carrymap.sdk.Native;
import com.zenvozo.carrymap.sdk.RCNativeObject;
import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.common.PropertySet;
import com.zenvozo.carrymap.sdk.geodatabase.Workspace;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.io.NativeInputStream;
import com.zenvozo.carrymap.sdk.search.SearchWorkspace;
import com.zenvozo.carrymap.sdk.search.Searchable;

import java.util.Locale;

/**
 * 
 * Native map catalog of a CMF file.
 */
public class MapCatalog extends RCNativeObject {

  private String path;

  public MapCatalog(String path) {
    // The native open happens before the path is stored; CMFile.isValidCmf treats an exception
    // thrown here as an invalid file.
    super(Native.MapCatalogOpen(path));
    this.path = path;
  }
  public int getProtectionFlags() {
    return Native.MapCatalogGetProtectionFlags(getHandle());
  }

  /**
   * Returns the native integer status code unchanged.
   */
  public int authorize(String password, String deviceId) {
    return Native.MapCatalogAuthorize(getHandle(), password, deviceId);
  }

  public int authorizeByKey(byte[] binaryKey) {
    return Native.MapCatalogAuthorize2(getHandle(), binaryKey);
  }

  public String getPath() {
    return path;
  }

  public int getState() {
    return Native.MapCatalogGetState(getHandle());
  }

  public Workspace getWorkspace() {
    return Workspace.create(Native.MapCatalogGetWorkspace(getHandle()));
  }

  public Map getMap() {
    // The map is loaded with the device's default locale string, e.g. "en_US".
    return new Map(Native.MapCatalogLoadMap(getHandle(), 0, Locale.getDefault().toString()));
  }

  public int getFileVersion() {
    return Native.MapCatalogGetFileVersion(getHandle());
  }

  public String getUid() {
    return Native.MapCatalogGetUid(getHandle());
  }

  public PropertySet getMetaInfo() {
    // A zero handle means there is no meta info, and null is returned instead of an empty
    // PropertySet.
    long metaInfoHandle = Native.MapCatalogLoadMetaInfo(getHandle(), 0, null);
    if (metaInfoHandle != 0){
        return new PropertySet(metaInfoHandle);
    }
    return null;
  }

  public NativeInputStream getPreview(CMFile.ImageType imageType) {

    // Passes the enum's numeric value, e.g. ImageType.Small passes 1.
    return new NativeInputStream(Native.MapCatalogLoadPreview(getHandle(), 0, imageType.value, null));
  }

  public NativeInputStream getLogo() {
    return new NativeInputStream(Native.MapCatalogLoadLogo(getHandle(), 0, null));
  }

  public SearchWorkspace getSearchWorkspace(Searchable layer) {
    // Search workspaces always use the English locale string "en", unlike getMap, which uses the
    // default locale.
    return new SearchWorkspace(Native.MapCatalogGetSearchWorkspace(getHandle(), 0, Locale.ENGLISH.toString()), layer);
  }

  public SearchWorkspace getSearchWorkspace(Searchable layer, SpatialReference wkidOut) {
    return new SearchWorkspace(Native.MapCatalogGetSearchWorkspace(getHandle(), 0, Locale.ENGLISH.toString()), layer, wkidOut);
  }

  public Object getToDate() {
    return Native.MapCatalogGetToDate(getHandle());
  }

  public Object getFromDate() {
    return Native.MapCatalogGetFromDate(getHandle());
  }

}
