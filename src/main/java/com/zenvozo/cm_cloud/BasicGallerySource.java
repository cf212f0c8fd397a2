/*
 * Wraps one catalog entry from the cloud as an explorer CloudSource, mapping its id, title, size,
 * version and type onto that contract. The constructor resolves a local file under the app's local
 * directory. getState then looks at that file, the encryption state and the version manager's
 * remote-change flag to choose a download, refresh or downloaded action. Subclasses supply the
 * decryption key and the action shown when the key cannot be obtained. getEncryptionState only
 * probes for the key by calling getPrivateKey.
 */
package com.zenvozo.cm_cloud;

import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.carrymap.controls.core.action.Action;
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;
import com.zenvozo.carrymap.controls.core.state.State;
import com.zenvozo.cm_basic.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BasicGallerySource extends CloudSource {

    private static final String FOLDER = "Folder";
    private static final String BLOCK = "Block";
    private static final String FILE = "File";

    private CatalogItem catalogItem;

    public BasicGallerySource(CatalogItem catalogItem) {
        // The type passed up is the name's extension for File entries and the catalog type itself
        // otherwise, e.g. "Folder".
        super(null, createFile(catalogItem), FILE.equals(catalogItem.getType()) ? FileUtils.getExtension(catalogItem.getName()) : catalogItem.getType());
        this.catalogItem = catalogItem;
    }

    private static File createFile(CatalogItem catalogItem) {
        // For File entries the name serves as a format pattern filled with the file type, so
        // "map.%s" with file type "cmf" gives "map.cmf". Other entries keep the name as given.
        String name = FILE.equals(catalogItem.getType()) ? String.format(catalogItem.getName(), catalogItem.getFileType()) : catalogItem.getName();
        File directory = new File(String.format("%s/", AppDirectories.local));
        File file = new File(String.format("%s/%s", AppDirectories.local, name));
        // If the canonical path falls outside the local directory, the name is cut to its last
        // path segment and any ".." in it becomes "_". The fallback file is then created directly
        // under the directory.
        if (isInDirectory(directory, file))
            return file;
        return new File(directory, new File(name).getName().replace("..", "_"));
    }

    private static boolean isInDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "local2/x" from passing the prefix
            // test for "local". Any I/O error during canonicalization counts as outside.
            String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getUid() {
        // A name-based UUID of the thumbnail id's bytes, so the same thumbnail id yields the same
        // uid on every instance.
        String thumbnailId = catalogItem.getThumbnailId();
        if (thumbnailId != null)
            return UUID.nameUUIDFromBytes(thumbnailId.getBytes()).toString();

        return super.getUid();
    }

    @Override
    public State getState() {
        // Directories skip the download states. For a file with an unavailable key, the subclass
        // action is returned. With no encryption or an available key: no local file gives
        // DownloadAction, a local file with a remote change gives RefreshAction, and otherwise
        // DownloadedAction.
        if (!isDirectory()) {
            EncryptionState encryptionState = getEncryptionState();
            if (encryptionState == EncryptionState.UNAVAILABLE) {
                return createUnavailableEncryptionState();
            }
            if (encryptionState == EncryptionState.NONE || encryptionState == EncryptionState.AVAILABLE) {
                if (!isDownload())
                    return new DownloadAction();
                else if (getVersionManager().isChangeRemote())
                    return new RefreshAction();
                else
                    return new DownloadedAction();
            }
        }
        return super.getState();
    }

    public boolean isDirectory() {
        // The comparison ignores case, so "folder" or "BLOCK" also match. For File entries the
        // type from the superclass holds the extension and never matches here.
        return FOLDER.equalsIgnoreCase(getType()) || BLOCK.equalsIgnoreCase(getType());
    }

    //-----------------------------------------------------------------------------------------------------------------
    //------------- ENCRYPTION
    //-----------------------------------------------------------------------------------------------------------------
    public EncryptionState getEncryptionState() {
        // Any exception thrown by getPrivateKey marks the key as unavailable. The key that is
        // returned is discarded.
        if (catalogItem.getEncrypted()) {
            try {
                getPrivateKey();
                return EncryptionState.AVAILABLE;
            } catch (Exception e) {
                return EncryptionState.UNAVAILABLE;
            }
        }
        return EncryptionState.NONE;
    }

    public abstract byte[] getPrivateKey() throws Exception;

    public abstract Action createUnavailableEncryptionState();


    public String getGalleryId() {
        return catalogItem.getId();
    }

    @Override
    public String getName() {
        return catalogItem.getTitle();
    }

    @Override
    public long getSize() {
        return catalogItem.getSizeInBytes();
    }

    @Override
    public String getRemotePath() {
        // Without a configured cloud the path is empty. Otherwise the query is appended to the
        // base URL: base B, id 7 and version 3 give B + "GetFile?id=7&version=3".
        Cloud cloud = Cloud.observable.getCatalogManager().cloud;
        if (cloud == null)
            return "";
        return cloud.getUrl() + "GetFile?id=" + catalogItem.getId() + "&version=" + catalogItem.getVersion();
    }



    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Request upload() {
        return null;
    }

    @Override
    public Request download() {
        return null;
    }

    @Override
    public boolean existsCloud() {
        return true;
    }

    @Override
    public boolean readOnly() {
        return false;
    }

    @Override
    public String version() {
        return catalogItem.getVersion();
    }

    @Override
    public boolean isDownload() {
        // Directories always count as downloaded. A file counts once its local file exists,
        // whatever its version.
        return isDirectory() || getFile().exists();
    }

    public boolean isBlock() {
        return BLOCK.equalsIgnoreCase(getType());
    }

    public List<CatalogItem> getChildItems() {
        return catalogItem.getItems();
    }

    //=================================================================================================
    //================= GET INFO
    //=================================================================================================
    public String getDescription() {
        return catalogItem.getDetails();
    }

    public String getThumbnailId() {
        return catalogItem.getThumbnailId();
    }

    /**
     * Builds a one-element list and strips the brackets from its toString. A null id therefore
     * gives the text "null".
     */
    public String getThumbnailIds() {
        List<String> ids = new ArrayList<>();
        ids.add(getThumbnailId());
        return ids.toString().replaceAll("\\[", "").replaceAll("\\]","");
    }
}
