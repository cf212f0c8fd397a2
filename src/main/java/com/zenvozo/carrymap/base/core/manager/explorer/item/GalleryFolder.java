/*
 * A maps folder backed by a GallerySource, taking its name at construction and its description
 * from the source. Its preview image comes from PreviewManager using the source's thumbnail id and
 * id list.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.item;

import com.zenvozo.carrymap.base.core.manager.explorer.source.GallerySource;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.cm_cloud.PreviewManager;
import com.zenvozo.cm_types.Folder;

public class GalleryFolder extends Folder
{
  public GalleryFolder(GallerySource source)
  {
    super(source, source.getName(), Folder.Type.MAPS);
  }

  @Override
  public CharSequence getDescription()
  {
    return getSource().getDescription();
  }

  @Override
  public GallerySource getSource()
  {
    return (GallerySource) super.getSource();
  }

  @Override
  public Preview loadPreview(int maxWidth, int maxHeight) throws InterruptedException
  {
    // The preview is always flagged as not a placeholder, even when obtainImage returns no image.
    return new Preview(PreviewManager.obtainImage(getSource().getThumbnailId(),
                                                  getSource().getThumbnailIds(),
                                                  maxWidth,
                                                  maxHeight),
                       false);
  }
}
