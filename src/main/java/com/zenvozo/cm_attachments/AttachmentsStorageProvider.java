/*
 * Keeps a single serialized AttachmentGroups record in a file storage and sorts each attach item
 * into photos, video, audio or files by its content type. Every method reads the whole record,
 * changes it in memory and writes all of it back. Read and write failures are swallowed, so
 * callers never see an exception from storage.
 */
package com.zenvozo.cm_attachments;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.Storage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for saving and getting data for attach items.
 */
public class AttachmentsStorageProvider {
	private static final String CACHED_DIRECTORY_NAME = "Temp";
	// folder in app where attach items are stored
	private static final String STORAGE_SERVICES_NAME = "attachItems";
	// file, where attach items are stored

	private Storage<AttachmentGroups>
			attachItemStorage = new Storage<>(
			new File(ADE.getContext().getExternalFilesDir(
					CACHED_DIRECTORY_NAME),
					STORAGE_SERVICES_NAME)
	);

	public void clearStorage() {
		attachItemStorage.clear();
	}

	/**
	 * A failed read and an empty storage both start from fresh AttachmentGroups. The first
	 * matching substring wins: "image/png" goes to photos, "video/mp4" to video, "audio/mpeg" to
	 * audio, and "application/pdf", which matches none of them, goes to files.
	 */
	public void addAttachItem(AttachItem item) {
		AttachmentGroups allItems;
		try {
			allItems = attachItemStorage.read();
		}
		catch (Exception ignore) {
			allItems = null;
		}
		try {
			if (allItems == null) {
				allItems = new AttachmentGroups();
			}
			if (item.getContentType()
                    .contains("image"))
				allItems.photos.add(item);
			else if (item.getContentType()
                    .contains("video"))
				allItems.video.add(item);
			else if (item.getContentType()
                    .contains("audio"))
				allItems.audio.add(item);
			else
				allItems.files.add(item);
			attachItemStorage.unsafeWrite(allItems);
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Removes the first element equal to item from the group picked by the same content-type rules
	 * as addAttachItem. If the record is absent or can't be read, the exception is swallowed and
	 * nothing is written.
	 */
	public void removeAttachItem(AttachItem item) {
		try {
			AttachmentGroups allItems =
					attachItemStorage.read();
			if (item.getContentType()
                    .contains("image"))
				allItems.photos.remove(item);
			else if (item.getContentType()
                    .contains("video"))
				allItems.video.remove(item);
			else if (item.getContentType()
                    .contains("audio"))
				allItems.audio.remove(item);
			else
				allItems.files.remove(item);
			attachItemStorage.unsafeWrite(allItems);
		}
		catch (Exception ignore) {
		}
	}

	/**
	 * Never returns null: a missing or unreadable record yields empty groups.
	 */
	public AttachmentGroups getAttachItems() {
		try {
			AttachmentGroups allItems =
					attachItemStorage.read();
			return allItems == null ?
					new AttachmentGroups() :
					allItems;
		}
		catch (Exception e) {
			return new AttachmentGroups();
		}
	}


    public static class AttachmentGroups
            implements Serializable {

        public List<AttachItem>
                photos, files, video, audio;

        public AttachmentGroups() {
            photos = new ArrayList<>();
            files = new ArrayList<>();
            video = new ArrayList<>();
            audio = new ArrayList<>();
        }

        private static final long
                serialVersionUID =
                1747822652985748046L;

		public void clear() {
			photos.clear();
			files.clear();
			video.clear();
			audio.clear();
		}

		/**
		 * Builds a new list in the order photos, files, video, audio, so adding to or removing
		 * from the result leaves the groups unchanged.
		 */
		public List<AttachItem> getAll() {
			List<AttachItem> list =
					new ArrayList<>();
			list.addAll(photos);
			list.addAll(files);
			list.addAll(video);
			list.addAll(audio);
			return list;
		}

		public int getSize() {
			return photos.size() +
					files.size() + video.size() +
					audio.size();
		}
	}
}
