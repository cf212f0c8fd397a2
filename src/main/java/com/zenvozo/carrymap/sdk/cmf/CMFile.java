/*
 * Wraps one CMF file path. Every method that reads the file opens a fresh MapCatalog, applies the
 * cached protection key through ProtectionStorage, reads what it needs, and disposes the catalog
 * in a finally block. The constructor first checks access with the cached key, recording the
 * DecryptResult, the open state and the main deny reason, and then loads metadata. lock and unlock
 * rerun that check with no key or a given key. The protection and deny-reason getters read the
 * last recorded DecryptResult. getMap refuses limited access and records the extent that
 * getFullExtent returns later.
 */
package com.zenvozo.carrymap.sdk.cmf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvozo.carrymap.sdk.carto.Map;
import com.zenvozo.carrymap.sdk.common.PropertySet;
import com.zenvozo.carrymap.sdk.geodatabase.Workspace;
import com.zenvozo.carrymap.sdk.geodatabase.row.metadata.Metadata;
import com.zenvozo.carrymap.sdk.geodatabase.row.metadata.ProtectionOptions;
import com.zenvozo.carrymap.sdk.geodatabase.row.preview.PreviewRow;
import com.zenvozo.carrymap.sdk.geometry.Envelope;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.io.NativeInputStream;
import com.zenvozo.carrymap.sdk.search.SearchWorkspace;
import com.zenvozo.carrymap.sdk.search.Searchable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Carry Map File implementation.
 */
public class CMFile {
  
  /**
   * Path used to open every MapCatalog; never replaced after construction.
   */
  private final File file;
  /**
   * Assigned only by checkAccess; if a result is neither OPENED nor DENIED it keeps its previous
   * value, which is null before the first assignment.
   */
  private OpenState openState;
  private ProtectionStorage protectionStorage;
  /**
   * Result of the latest checkAccess call; getProtectionOptions and getDenyReasons read it.
   */
  private DecryptResult decryptResult;
  /**
   * Main reason from a DENIED result, cleared to null on OPENED.
   */
  private AccessException.Reason reason;
  private Metadata metadata;
  /**
   * Stays null until getMap completes, so getFullExtent returns null before that.
   */
  private Envelope extent;

  /**
   * Access is checked before metadata loads, so openState and decryptResult are set by the time
   * loadMetaData authorizes its own catalog with the same cached key.
   */
  public CMFile(File file, ProtectionStorage protectionStorage) throws IOException {
    this.file = file;
    this.protectionStorage = protectionStorage;
    {
      ProtectionKey cachedKey = protectionStorage.getCachedKey(file);
      checkAccess(cachedKey);
      loadMetaData();
    }
  }

  /**
   * A file counts as valid when the native catalog opens without throwing; protection is not
   * checked and the catalog is disposed immediately.
   */
  public static boolean isValidCmf(File file) {
    MapCatalog mapCatalog;
    try {
      mapCatalog = new MapCatalog(file.getPath());
    } catch (Exception ex) {
      return false;
    }
    mapCatalog.dispose();
    return true;
  }

  /**
   * An IllegalStateException or null meta info leaves metadata null, so the metadata string
   * getters fall back to null or empty strings; any other exception propagates to the constructor.
   */
  private void loadMetaData() throws IOException {
    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);
      PropertySet metaInfo = mapCatalog.getMetaInfo();

      if (metaInfo != null) {
        metadata = new Metadata(metaInfo);
      }
    } catch (IllegalStateException ex){
      // metadata stays unset
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }

  }

  /**
   * The catalog is disposed before the result is inspected; only the DecryptResult object is kept
   * and then mapped to openState and reason.
   */
  private void checkAccess(ProtectionKey protectionKey) {
    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      decryptResult = this.protectionStorage.decrypt(mapCatalog, protectionKey);
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
    if (decryptResult instanceof DecryptResult.OPENED) {
      this.reason = null;
      this.openState = OpenState.FULL_ACCESS;
    } else if (decryptResult instanceof DecryptResult.DENIED) {
      this.reason = ((DecryptResult.DENIED) decryptResult).getMainReason();
      this.openState = OpenState.LIMITED_ACCESS;
    }

  }

  /**
   * Rechecks with a null key and returns true when access ends up LIMITED_ACCESS.
   */
  public boolean lock() {
    checkAccess(null);
    return  this.openState == OpenState.LIMITED_ACCESS;
  }

  /**
   * Returns true whenever the state is not LIMITED_ACCESS, so it also returns true if openState is
   * still null.
   */
  public boolean unlock(ProtectionKey protectionKey) {
    checkAccess(protectionKey);
    return this.openState != OpenState.LIMITED_ACCESS;
  }

  /**
   * Applies the cached key to a freshly opened catalog before it is read; the decrypt result is
   * not stored, so the state fields keep the values from the last checkAccess.
   */
  private void authorize(MapCatalog mapCatalog) {

    ProtectionKey cachedKey = this.protectionStorage.getCachedKey(file);
    this.protectionStorage.decrypt(mapCatalog, cachedKey);
  }

  /**
   *
   * @return file.
   */

  public File getFile(){
    return file;
  }

  /**
   *
   * @return map name.
   */

  public String getMapName() {
    // Unlike the other metadata string getters, this one returns null rather than an empty string
    // when metadata is missing.
    return getMetadata() == null ? null : getMetadata().getName();
  }

  /**
   *
   * @return metadata object.
   */

  public Metadata getMetadata() {
    return metadata;
  }

  /**
   * @return protection binding.
   */

  public ProtectionOptions getProtectionOptions() {
    // Null until a DecryptResult exists; the protection flag and date getters below then report
    // false or null.
    return this.decryptResult != null ? this.decryptResult.getProtection() : null;
  }

  /**
   *
   * @return is password protected.
   */

  public boolean isProtectedByPassword() {
    ProtectionOptions protection = getProtectionOptions();
    return protection !=null && protection.isProtectedByPassword();
  }

  /**
   *
   * @return is deviceId protected.
   */

  public boolean isProtectedByDeviceId() {
    ProtectionOptions protection = getProtectionOptions();
    return protection != null && protection.isProtectedByDeviceId();
  }

  /**
   *
   * @return is protected by key.
   */

  public boolean isProtectedByKey() {
    ProtectionOptions protectionOptions = getProtectionOptions();
    return protectionOptions != null && protectionOptions.isProtectedByKey();
  }

  /**
   *
   * @return start date of the protection or null, if there is no protection.
   */
  public Long getStartDate() {
    ProtectionOptions protectionOptions = getProtectionOptions();
    return protectionOptions != null ? protectionOptions.getStartDate() : null;
  }

  /**
   *
   * @return expire date of the protection or null, if there is no protection.
   */
  public Long getExpireDate() {
    ProtectionOptions protectionOptions = getProtectionOptions();
    return protectionOptions != null ? protectionOptions.getExpireDate() : null;
  }


  /**
   *
   * @return reason collection if access to map denied, otherwise an empty set.
   */

  public Set<AccessException.Reason> getDenyReasons() {
    // Returns a new empty set on each call when access was not denied.
    if (this.decryptResult instanceof DecryptResult.DENIED) {
      return ((DecryptResult.DENIED)this.decryptResult).getReasons();
    }
    return new HashSet<>();
  }

  /**
   *
   * @return openState of document.
   */

  public OpenState getOpenState() {
    return openState;
  }

  /**
   * Access deny reason, or null if openState = FULL_ACCESS
   *
   * If reason detected then open mode will be OpenState.LIMITED_ACCESS
   * @return access deny reason.
   */

  public AccessException.Reason getReason() {
    return reason;
  }

  /**
   *
   * @return Map object.
   */

  public Map getMap() throws IOException {
    // Throws AccessException carrying the stored reason when access is limited.
    assertLimitedAccess();

    MapCatalog mapCatalog = null;
    Workspace workspace = null;
    try  {
       mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);
      workspace = mapCatalog.getWorkspace();
      // The workspace is global only while the map loads; the finally block clears the global
      // before disposing the workspace.
      Workspace.setGlobal(workspace);
      Map map = mapCatalog.getMap();
      // Stored so that getFullExtent can return it without reopening the file.
      extent = map.getFullExtent();
      return map;
    } finally {
      if (workspace != null){
        Workspace.setGlobal(null);
        workspace.dispose();
      }
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
  }

  /**
   * @param width preview width.
   * @param height preview height.
   * @return preview bitmap.
   */

  public Bitmap getPreview(int width, int height) throws IOException {
    // Under limited access, only device id, password or key failures block the preview; other deny
    // reasons still allow it. The reasons are checked in list order, so if both INVALID_DEVICE_ID
    // and INVALID_PASSWORD are present, the exception carries INVALID_DEVICE_ID.
    if ( this.openState == OpenState.LIMITED_ACCESS) {
      Set<AccessException.Reason> reasons = getDenyReasons();
      ArrayList<AccessException.Reason> checkReasons = new ArrayList<>();
      checkReasons.add(AccessException.Reason.INVALID_DEVICE_ID);
      checkReasons.add(AccessException.Reason.INVALID_PASSWORD);
      checkReasons.add(AccessException.Reason.INVALID_KEY);
      for (AccessException.Reason reason : checkReasons) {
        if (reasons.contains(reason)) throw new AccessException(reason);
      }
    }
    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);

      // Reads the Small preview image; BitmapFactory.decodeStream returns null if the stream
      // cannot be decoded.
      NativeInputStream previewImage = mapCatalog.getPreview(ImageType.Small);
      return BitmapFactory.decodeStream(previewImage);
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
  }

  /**
   *
   * @return full map extent.
   */
  public Envelope getFullExtent() {
    return extent;
  }

  /**
   *
   * @return logo image.
   * @throws IOException
   */

  public Bitmap getLogo() throws IOException {
    // No open-state check happens here; only the cached key is applied before the logo is read.
    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);
      NativeInputStream previewImage = mapCatalog.getLogo();
      return BitmapFactory.decodeStream(previewImage);
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
  }

  /**
   *
   * @param layer target layer
   * @return SearchWorkspace object.
   * @throws IOException
   */

  public SearchWorkspace search(Searchable layer) throws IOException {
    // The catalog is disposed before the SearchWorkspace is returned.
    SearchWorkspace searchWorkspace = null;

    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);
      searchWorkspace = mapCatalog.getSearchWorkspace(layer);
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
    return searchWorkspace;
  }

  /**
   *
   * @param layer target layer
   * @param wkidOut result spatial reference.
   * @return SearchWorkspace object.
   * @throws IOException
   */

  public SearchWorkspace search(Searchable layer, SpatialReference wkidOut) throws IOException {
    SearchWorkspace searchWorkspace = null;

    MapCatalog mapCatalog = null;
    try {
      mapCatalog = new MapCatalog(file.getPath());
      authorize(mapCatalog);
      searchWorkspace = mapCatalog.getSearchWorkspace(layer, wkidOut);
    } finally {
      if (mapCatalog != null) {
        mapCatalog.dispose();
      }
    }
    return searchWorkspace;
  }


  /**
   *
   * @throws AccessException if the document is opened with limited access.
   */

  public void assertLimitedAccess() throws AccessException {
    // Throws with the reason from the last check; under FULL_ACCESS or a null state it does
    // nothing.
    if (this.openState == OpenState.LIMITED_ACCESS) {
      throw new AccessException(this.reason);
    }
  }

  /**
   * Document access state.
   */

  public enum OpenState {
    LIMITED_ACCESS,
    FULL_ACCESS
  }

  /**
   * Preview image sizes.
   */

  public enum ImageType {
    /**
     * MapCatalog.getPreview passes value to the native loader, e.g. Small passes 1.
     */
    Tiny(0),
    Small(1),
    Large(2),
    ExtraLarge(3);

    public final int value;

    ImageType(int value) {
      this.value = value;
    }

    /**
     * Matches names case-insensitively against PreviewRow.ImageType, not this enum, and throws
     * IllegalArgumentException when nothing matches.
     */
    public static PreviewRow.ImageType find(String name) {
      for (PreviewRow.ImageType element : PreviewRow.ImageType.values()) {
        if (element.toString().equalsIgnoreCase(name)) {
          return element;
        }
      }
      throw new IllegalArgumentException("Unknown image size name.");
    }
  }

  /**
   * Authorization result.
   */

  enum AuthorizationResult {
    /**
     * Each constant carries a fixed numeric code in value.
     */
    Ok(0),
    PasswordRequired(1),
    InvalidPassword(2),
    DeviceIdRequired(3),
    DeviceIdNotAllowed(4),
    NotAllowedByExpireDate(5),
    NotAllowedByStartDate(6),
    NotAllowedByKey(7);

    public final int value;

    AuthorizationResult(int value) {
      this.value = value;
    }
  }

  public String getCreationDate() {
    // Falls back to an empty string when metadata failed to load; the getters below follow the
    // same rule.
    return getMetadata() == null ? "" : getMetadata().getCreationDate();
  }

  public String getDescription() {
    return getMetadata() == null ? "" : getMetadata().getDescription();
  }

  public String getPublisher() {
    return getMetadata() == null ? "" : getMetadata().getPublisher();
  }

  public String getAuthor() {
    return getMetadata() == null ? "" : getMetadata().getAuthor();
  }

  public String getAdditionalInfo() {
    return getMetadata() == null ? "" : getMetadata().getAdditionalInfo();
  }

  public String getCompany() {
    return getMetadata() == null ? "" : getMetadata().getCompany();
  }

  public String getUrl() {
    return getMetadata() == null ? "" : getMetadata().getUrl();
  }

  public String getEmail() {
    return getMetadata() == null ? "" : getMetadata().getEmail();
  }

}
