/*
 * Works out the absolute paths of the app's cache, project, cloud and shop map folders from the
 * ADE context when the class is first loaded, then creates the folders it always needs. Paths
 * under external storage stay null when the external cache directory is unavailable.
 */
package com.zenvozo.cm_basic;

import android.content.Context;
import android.os.Environment;

import com.zenvozo.ade.core.ADE;

import java.io.File;

/**
 * This class contains names of folders that the application needs to work correctly.
 */
public class AppDirectories {
    public static final String temp, imageCache;

    /**
     * Set only when the external cache directory exists; autosavedProjects and cloud can still be
     * null when their files directory is missing.
     */
    public static String external, autosavedProjects,
            local, myProjects, devicePath, cloud;

    /**
     * Directory for shop maps.
     */
    public static final String shopMaps;

    /**
     * Creates any missing folders and ignores the mkdirs results; local is skipped while it is
     * null.
     */
    public static void createAllPatch() {
        new File(shopMaps).mkdirs();
        new File(temp).mkdirs();
        new File(imageCache).mkdirs();
        if (local != null) new File(local).mkdirs();
    }

    static {
        Context context = ADE.getContext();
        String shopMapDir = new File(context
                .getExternalCacheDir(), "shop_map")
                .getAbsolutePath();
        // If getExternalCacheDir returns null, File treats the parent as absent, so temp becomes
        // the absolute form of the relative path "temporary".
        temp = new File(context
                .getExternalCacheDir(), "temporary")
                .getAbsolutePath();
        imageCache = new File(temp, "images")
                .getAbsolutePath();
        if (context.getExternalCacheDir() != null) {
            external = context.getExternalCacheDir()
                    .getParentFile().getAbsolutePath();
            File projects = context.
                    getExternalFilesDir("projects");
            if(projects != null)
                autosavedProjects = projects.getAbsolutePath();
            else
                autosavedProjects = null;
            String localPath = CMBasic.getBrandData().getPublicDirectoryName();
            // Uses the public external directory when PermissionsPresenter reports that writing to
            // external storage is needed, and the app-specific files directory otherwise.
            File app = PermissionsPresenter.Companion.needsToWriteExternalStorage(context) ?
            Environment.getExternalStoragePublicDirectory(localPath)
                    : context.getExternalFilesDir(localPath);
            local = app.getAbsolutePath();
            myProjects = new File(local, "My_projects")
                    .getAbsolutePath();
            File cloud = context.getExternalFilesDir("clouds");
            devicePath = Environment.getExternalStorageDirectory().getPath();
            if (cloud != null)
                AppDirectories.cloud = cloud.getAbsolutePath();
            else
                AppDirectories.cloud = null;
            // Prefers the files-directory shop_map over the cache-directory default chosen above.
            File shopMap = context.getExternalFilesDir(
                    "shop_map");
            if (shopMap != null)
                shopMapDir = shopMap.getAbsolutePath();
        }
        shopMaps = shopMapDir;
        AppDirectories.createAllPatch();
    }

}
