package com.zenvozo.carrymap.controls.core.explorer2.source;

import com.zenvozo.carrymap.controls.core.explorer2.VersionManager;

import java.io.File;

/**
 * An entry of a cloud catalog together with the local file it is downloaded to.
 */
public abstract class CloudSource extends FileSource {

    private static final long serialVersionUID = 1L;

    /** A transfer between the cloud and the local file. */
    public interface Request {
    }

    private final String remotePath;

    public CloudSource(String remotePath, File file, String type) {
        super(file, type);
        this.remotePath = remotePath;
    }

    /** Where the file is downloaded from. */
    public String getRemotePath() {
        return remotePath;
    }

    /** Whether the local copy exists. */
    public boolean isDownload() {
        return getFile().exists();
    }

    /** Keeps which version of the cloud file the local copy is. */
    public VersionManager getVersionManager() {
        return new VersionManager(this);
    }

    public abstract boolean isConnected();

    public abstract Request upload();

    public abstract Request download();

    public abstract boolean existsCloud();

    public abstract boolean readOnly();

    /** The version of the file in the cloud. */
    public abstract String version();
}
