package com.zenvozo.carrymap.sdk.cmf;

import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.map.layer.DynamicMapLayer;
import com.zenvozo.carrymap.sdk.map.service.DynamicService;
import com.zenvozo.carrymap.sdk.search.SearchWorkspace;
import com.zenvozo.carrymap.sdk.search.Searchable;

import java.io.File;

/**
 *
 * CMF Map Layer object.
 */
public class CMMapLayer extends DynamicMapLayer implements Searchable {
  /**
   * Layer type name.
   */
  public static final String TYPE = "cmf2";
  private final String source;
  private ProtectionStorage protectionStorage;

  /**
   * Kept fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 6588595551235847941L;

  /**
   * Create CMMapLayer object without protecting.
   *
   * @param source cmf file path.
   * @param visible
   */

  public CMMapLayer(String source, boolean visible) {
    // Delegates with no protection storage.
    this(source, null, visible);
  }

  /**
   * Create CMMapLayer object with protecting.
   *
   * @param source cmf file path.
   * @param protectionStorageCM protection storage used to open the file.
   *
   * @param visible
   */

  public CMMapLayer(String source, ProtectionStorage protectionStorageCM, boolean visible) {
    super(visible);
    this.source = source;
    this.protectionStorage = protectionStorageCM;
  }

  @Override
  public String getSource() {
    return source;
  }

  /**
   * Native layer type of cmf.
   *
   * @return cmf type.
   */

  public String getType() {
    return TYPE;
  }

  /**
   * Builds a new File from the source path on each call.
   */
  public File getFile() {
    return new File(source);
  }

  /**
   * @return DynamicService object, or null if the map cannot be opened.
   */

  @Override
  protected DynamicService createService() {
    try {
      // Each call builds a new CMFile, which reopens the file and re-checks access. Any failure,
      // including AccessException from limited access, yields a null service.
      final CMFile cmf = new CMFile(getFile(), this.protectionStorage);
      return new DynamicService(cmf.getMap());
    } catch (Exception ex) {
      return null;
    }
  }
  /**
   * @return SearchWorkspace of the cmf file, or null if it cannot be opened.
   */

  @Override
  public SearchWorkspace getSearch() {
    assertNotLoad();

    try {
      // A new CMFile is opened per search, and any exception is turned into a null result.
      return new CMFile(getFile(), this.protectionStorage).search(this);
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * @param wkidOut result spatial reference of search record.
   * @return SearchWorkspace of the cmf file, or null if it cannot be opened.
   */

  @Override
  public SearchWorkspace getSearch(SpatialReference wkidOut) {
    assertNotLoad();

    try {
      // Same as getSearch(), but records are returned in the given spatial reference.
      return new CMFile(getFile(), this.protectionStorage).search(this, wkidOut);
    } catch (Exception exception) {
      return null;
    }
  }
}
