/*
 * Builds the Folder lists shown for local maps, data, projects and storages. Fixed entries come
 * from AppDirectories paths and are skipped when a path is null. Custom folders added by the user
 * are kept in one SharedPreferences file as serialized Data strings keyed by source uid. Sources
 * that sit inside an SD card go to a separate preferences file named after that card's uid. SD
 * card roots are found by running mount and parsing its output, which happens again on each
 * SD-card lookup, and stored entries that fail to deserialize are removed while they are read.
 */
package com.zenvozo.cm_open;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.core.util.stream.SerializableUtils;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.SDCardSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_types.Folder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LocalManager extends Manager {
    private static final String TAG = LocalManager.class.getName();
    private static final String KEY_CUSTOM_FOLDER = TAG + ".key_custom_folder";
    /**
     * A public cached pool, created once per process and shared by all users of the class.
     */
    public static final Executor executor = Executors.newCachedThreadPool();

    private final SharedPreferences customFolderPreferences;

    public LocalManager() {
        // The main custom-folder file; its name is also the prefix of each per-card file, which is
        // KEY_CUSTOM_FOLDER followed by a card uid.
        customFolderPreferences = getSharedPreferences(KEY_CUSTOM_FOLDER, Context.MODE_PRIVATE);
    }

    /**
     * The maps and data blocks both point at AppDirectories.local; only the label and the
     * Folder.Type differ.
     */
    private Folder createLocalMaps() {
        if (AppDirectories.local == null) {
            return null;
        }
        File directory = new File(AppDirectories.local);
        Source source = new FileSource(directory, "directory");
        return new Folder(source, getString(R.string.frg_explorer_block_my_maps), Folder.Type.MAPS);
    }

    private Folder createLocalData() {
        if (AppDirectories.local == null) {
            return null;
        }
        File directory = new File(AppDirectories.local);
        Source source = new FileSource(directory, "directory");
        return new Folder(source, getString(R.string.frg_explorer_block_my_data), Folder.Type.DATA);
    }

    private Folder createLocalProjects() {
        if (AppDirectories.myProjects == null) {
            return null;
        }
        File directory = new File(AppDirectories.myProjects);
        Source source = new FileSource(directory, "directory");
        return new Folder(source, getString(R.string.frg_explorer_block_my_projects), Folder.Type.MY_PROJECTS);
    }

    private Folder createAutosavedProjects() {
        if (AppDirectories.autosavedProjects == null) {
            return null;
        }
        File directory = new File(AppDirectories.autosavedProjects);
        Source source = new FileSource(directory, "directory");
        return new Folder(source, getString(R.string.frg_explorer_block_autosaved_projects), Folder.Type.AUTOSAVED_PROJECTS);
    }

    /**
     * The built-in data folder comes first, then each custom folder that decodes, all typed as
     * DATA.
     */
    public List<Folder> getData() throws InterruptedException {
        Reduction.assertUiThread();
        List<Folder> folders = new ArrayList<>();
        Folder folder = createLocalData();
        if (folder != null) {
            folders.add(folder);
        }
        folders.addAll(getFoldersFromPreferences(Folder.Type.DATA));
        return folders;
    }

    public List<Folder> getMaps() throws InterruptedException {
        Reduction.assertUiThread();
        List<Folder> folders = new ArrayList<>();
        Folder folder = createLocalMaps();
        if (folder != null) {
            folders.add(folder);
        }
        // The custom folders returned by getData appear here as well, this time typed as MAPS.
        folders.addAll(getFoldersFromPreferences(Folder.Type.MAPS));
        return folders;
    }

    /**
     * Unlike data and maps, this list has no custom folders: at most two entries, my projects and
     * then autosaved projects.
     */
    public List<Folder> getProjects() {
        Reduction.assertUiThread();
        List<Folder> folders = new ArrayList<>();
        Folder folder = createLocalProjects();
        if (folder != null) {
            folders.add(folder);
        }
        folder = createAutosavedProjects();
        if (folder != null) {
            folders.add(folder);
        }
        return folders;
    }

    public List<Folder> getStorages() {
        Reduction.assertUiThread();
        List<Folder> folders = new ArrayList<>();
        Folder folder = createDevice();
        if (folder != null) {
            folders.add(folder);
        }
        // The device root comes first, then one entry per SD card directory found in the mount
        // output.
        folders.addAll(createExternal());
        return folders;
    }

    public List<Source> getSDCardSources(SDCardSource sdCard) throws InterruptedException {
        Reduction.assertUiThread();
        List<Source> results = new ArrayList<>();
        // The per-card file is KEY_CUSTOM_FOLDER plus the card uid, and putSdCardSource writes to
        // it.
        SharedPreferences preferences = getSharedPreferences(KEY_CUSTOM_FOLDER + sdCard.getUid(), Context.MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Reduction.assertThreadInterrupted();
            try {
                Data data = SerializableUtils.fromString(Data.class, (String) entry.getValue());
                results.add(data.source);
            } catch (Exception ignored) {
                // Entries that cannot be decoded are removed from the file as a side effect of
                // reading.
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
        return results;
    }

    private Folder createDevice() {
        if (AppDirectories.devicePath == null) {
            return null;
        }
        File directory = new File(AppDirectories.devicePath);
        Source source = new FileSource(directory, "directory");
        return new Folder(source, getString(R.string.place_device), Folder.Type.MAPS);
    }

    private List<Folder> createExternal() {
        List<Folder> folders = new ArrayList<>();
        HashSet<String> storages = getStorageDirectories();
        for (String storage : storages) {
            File directory = new File(storage);
            Source source = new FileSource(directory, "directory");
            // The label drops the /storage/ prefix, so /storage/ABCD-1234 becomes "SD Card
            // ABCD-1234".
            folders.add(new Folder(source, "SD Card " + storage.replace("/storage/", ""), Folder.Type.MAPS));
        }
        return folders;
    }

    /**
     * Runs mount with stderr merged into stdout and turns each read-write vold line with a FAT,
     * NTFS, exFAT or ext file system into a /storage path. For example, in
     * "/dev/block/vold/public:179,65 /mnt/media_rw/ABCD-1234 vfat rw", the first word is skipped
     * because it contains vold, and the second becomes /storage/ABCD-1234. If the command fails,
     * the output stays empty and so does the set.
     */
    private static HashSet<String> getStorageDirectories() {
        HashSet<String> storages = new HashSet<>();
        String output = "";
        try {
            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output = output + new String(buffer, 0, read);
            }
            inputStream.close();
            // This waits only after the stream is fully read, so all output is in hand before
            // parsing.
            process.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String[] lines = output.split("\n");
        for (String line : lines) {
            // Lines that mention asec are left out even when they match the pattern below.
            if (!line.toLowerCase().contains("asec")) {
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdfat).*rw.*")) {
                    String[] words = line.split(" ");
                    for (String word : words) {
                        // Each path word that is not a vold device adds its last segment, so a
                        // line with several such paths adds several entries.
                        if (word.startsWith("/") && !word.toLowerCase().contains("vold")) {
                            storages.add("/storage/" + word.substring(word.lastIndexOf("/") + 1));
                        }
                    }
                }
            }
        }
        return storages;
    }

    public boolean containsFolder(Source source) {
        // Checks only the main custom-folder file, not the per-card files.
        return customFolderPreferences.contains(source.getUid());
    }

    private List<Folder> getFoldersFromPreferences(Folder.Type type) throws InterruptedException {
        Map<String, ?> allPreferences = customFolderPreferences.getAll();
        List<Folder> folders = new ArrayList<>(allPreferences.size());
        SharedPreferences.Editor editor = customFolderPreferences.edit();

        for (Map.Entry<String, ?> stringEntry : allPreferences.entrySet()) {
            Reduction.assertThreadInterrupted();
            try {
                Data data = SerializableUtils.fromString(Data.class, (String) stringEntry.getValue());
                // The type argument replaces whatever block the folder was saved from; the label
                // is the name stored in Data when it was saved.
                Folder folder = new Folder(data.source, data.getName(), type).setCustomFolder(true);
                if (folder != null) {
                    folders.add(folder);
                }
            } catch (Exception ignored) {
                editor.remove(stringEntry.getKey());
            }
        }
        editor.apply();
        return folders;
    }

    public boolean isSdCardSource(Source source) {
        String p = source.getPointer();
        for (String storage : getStorageDirectories()) {
            // A substring test, so the check passes if the storage path appears anywhere in the
            // pointer.
            if (p.contains(storage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the source in its card's file only if that uid is not already there, then registers
     * the card root as a custom folder. A source on no known card is ignored, and so is a
     * serialization IOException.
     */
    public void putSdCardSource(Source source) {
        try {
            Folder sdCard = getSdCard(source);
            if (sdCard == null) {
                return;
            }
            Source sdCardSource = sdCard.getSource();
            SharedPreferences preferences = getSharedPreferences(KEY_CUSTOM_FOLDER + sdCardSource.getUid(), Context.MODE_PRIVATE);
            String store = SerializableUtils.toString(new Data(source));
            if (!preferences.contains(source.getUid())) {
                preferences.edit().putString(source.getUid(), store).apply();
            }
            putCustomFolder(sdCardSource);
        } catch (IOException ignored) {
        }
    }

    public Folder getSdCard(Source source) {
        String p = source.getPointer();
        for (String storage : getStorageDirectories()) {
            if (p.contains(storage)) {
                // The first storage found in the pointer wins; when several match, HashSet order
                // decides which one.
                SDCardSource source2 = new SDCardSource(storage, "directory");
                return new Folder(source2, "SD Card " + storage.replace("/storage/", ""), Folder.Type.MAPS);
            }
        }
        return null;
    }

    public void putCustomFolder(Source source) {
        try {
            String store = SerializableUtils.toString(new Data(source));
            // An existing entry is kept, so adding a renamed source again keeps the old stored
            // name.
            if (!customFolderPreferences.contains(source.getUid())) {
                customFolderPreferences.edit().putString(source.getUid(), store).apply();
            }
        } catch (IOException ignored) {
        }
    }

    public void removeCustomFolder(Source source) {
        if (source != null) {
            // Clears the per-card file named from this source's uid and drops the source from the
            // main file, so removing a card root also forgets the sources stored under it.
            SharedPreferences preferences = getSharedPreferences(KEY_CUSTOM_FOLDER + source.getUid(), Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
            customFolderPreferences.edit().remove(source.getUid()).apply();
        }
    }

    private static class Data implements Serializable {
        private static final long serialVersionUID = -1921966969544601819L;
        private final Source source;
        private final String name;

        Data(Source source) {
            this.source = source;
            // The name is captured when the source is saved and used as the folder label when it
            // is loaded.
            this.name = source.getName();
        }

        public String getName() {
            return name;
        }
    }
}
