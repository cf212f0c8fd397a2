/*
 * Collects attachments from two sources into an image list and a file list, then reports both. It
 * first reads the groups from AttachmentsStorageProvider: photos become image items, while audio,
 * video and generic files become file items, each with its own FileDownloader. Then, if the model
 * holds a detected row whose layer has a feature class, it reads that row's stored attachments and
 * splits them by content type. The total count is written to the model. The pair is passed to the
 * handler's onLoaded only if a handler was set before loadAttaches runs.
 */
package com.zenvozo.cm_feature_info;

import android.util.Pair;

import com.zenvozo.carrymap.files.interactor.FileDownloader;
import com.zenvozo.carrymap.images.model.ImageItem;
import com.zenvozo.carrymap.sdk.carto.FeatureLayer;
import com.zenvozo.carrymap.sdk.detected.DetectRow;
import com.zenvozo.carrymap.sdk.geodatabase.Attachments;
import com.zenvozo.carrymap.sdk.geodatabase.Cursor;
import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Row;
import com.zenvozo.cm_attachments.AttachItem;
import com.zenvozo.cm_attachments.AttachmentsStorageProvider;
import com.zenvozo.cm_attachments.GpkgAttachFile;
import com.zenvozo.cm_attachments.GpkgAttachImage;
import com.zenvozo.cm_attachments.GpkgFileDownloader;
import com.zenvozo.cm_attachments.GpkgImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class AttachesInteractor implements IAttachesInteractor {

    private AttachFeatureModel model;

    /**
     * Optional receiver of results; while it is null, loadAttaches only updates the model's
     * attachment count.
     */
    private Handler handler;

    public AttachesInteractor(AttachFeatureModel model) {
        this.model = model;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void loadAttaches() {
        List<ImageItem> imagesPhoto = new ArrayList<>();
        List<GpkgAttachFile> filesAll = new ArrayList<>();
        try {
            AttachmentsStorageProvider provider = new AttachmentsStorageProvider();
            AttachmentsStorageProvider.AttachmentGroups attachItems = provider.getAttachItems();
            if (!attachItems.photos.isEmpty()) {
                for (AttachItem item : attachItems.photos) {
                    // The index is the list size before adding, so photos are numbered 0, 1, 2 in
                    // order.
                    imagesPhoto.add(new GpkgAttachImage(item, imagesPhoto.size()));
                }
            }
            for (AttachItem item : attachItems.audio) {
                FileDownloader downloader = new FileDownloader(item.getFileInput());
                // Audio, video and generic files share one list, so indices run on across groups:
                // two audio items and one video get 0, 1 and 2.
                filesAll.add(new GpkgAttachFile(item, filesAll.size(), downloader));
            }
            for (AttachItem item : attachItems.video) {
                FileDownloader downloader = new FileDownloader(item.getFileInput());
                filesAll.add(new GpkgAttachFile(item, filesAll.size(), downloader));
            }
            for (AttachItem item : attachItems.files) {
                FileDownloader downloader = new FileDownloader(item.getFileInput());
                filesAll.add(new GpkgAttachFile(item, filesAll.size(), downloader));
            }
            DetectRow detectRow = model.getDetectRow();
            // Without a detected row only the provider's items are reported; each early return
            // repeats the count update and callback done at the end.
            if (detectRow == null) {
                model.setAttachmentsSize(imagesPhoto.size() + filesAll.size());
                if (handler != null) {
                    handler.onLoaded(getAttaches(imagesPhoto, filesAll));
                }
                return;
            }

            // The cast requires the row's layer to be a FeatureLayer; a ClassCastException lands
            // in the catch below and the lists gathered so far are still reported.
            FeatureClass featureClass = ((FeatureLayer) detectRow.getLayer()).getFeatureClass();
            if (featureClass == null) {
                model.setAttachmentsSize(imagesPhoto.size() + filesAll.size());
                if (handler != null) {
                    handler.onLoaded(getAttaches(imagesPhoto, filesAll));
                }
                return;
            }
            Attachments attachments = new Attachments(featureClass, null);
            // The cursor holds the attachment rows for this object id; the Attachments object is
            // disposed at once, while the cursor is kept and disposed on its own.
            Cursor attachmentsFeatures = attachments.getAttachments(detectRow.getOid(), true);
            attachments.dispose();
            if (attachmentsFeatures == null || attachmentsFeatures.isEmpty()) {
                if (attachmentsFeatures != null) {
                    attachmentsFeatures.dispose();
                }
                model.setAttachmentsSize(imagesPhoto.size() + filesAll.size());
                if (handler != null) {
                    handler.onLoaded(getAttaches(imagesPhoto, filesAll));
                }
                return;
            }
            try {
            for (Row rw : attachmentsFeatures) {
                AttachItem attachItem = new AttachItem(detectRow, rw);
                // Any content type containing "image" (for example "image/jpeg") becomes an image
                // loaded by the attachment row's oid. Other types, and a null type, go to the file
                // list.
                if (attachItem.getContentType() != null && attachItem.getContentType().contains("image")) {
                    imagesPhoto.add(new GpkgAttachImage(attachItem, new GpkgImageDownloader(rw.getOid(), detectRow), imagesPhoto.size()));
                } else {
                    filesAll.add(new GpkgAttachFile(attachItem, filesAll.size(), new GpkgFileDownloader(detectRow, attachItem)));
                }
            }
            } finally {
                // Runs even if building an item throws, so the cursor is released before the outer
                // catch.
                attachmentsFeatures.dispose();
            }
        } catch (Exception exc) {
        }
        // Any exception above is swallowed; whatever was collected up to that point is still
        // counted and delivered.
        model.setAttachmentsSize(imagesPhoto.size() + filesAll.size());
        if (handler != null) {
            handler.onLoaded(getAttaches(imagesPhoto, filesAll));
        }
    }

    /**
     * Wraps both lists in block models with the same two flags and returns images first, files
     * second.
     */
    private Pair<ImagesModel, FilesBlockModel> getAttaches(List<ImageItem> imagesPhoto, List<GpkgAttachFile> filesAll) {
        ImagesModel imagesModel = new ImagesModel(imagesPhoto, false, true);
        FilesBlockModel moreModel = new FilesBlockModel(filesAll, false, true);
        return new Pair<>(imagesModel, moreModel);
    }

}
