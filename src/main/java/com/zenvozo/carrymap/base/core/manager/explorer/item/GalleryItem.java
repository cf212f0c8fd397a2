/*
 * An explorer map item for gallery entries that delegates its name, description, state and
 * directory flag to its GallerySource. Its preview uses the source's thumbnail, or falls back to
 * the brand's catalog image. Its Builder accepts only a GallerySource whose type equals "cmf2",
 * ignoring case.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.item;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.carrymap.base.core.Application;
import com.zenvozo.carrymap.base.core.manager.explorer.source.GallerySource;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.item.Preview;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.controls.core.state.State;
import com.zenvozo.cm_cloud.PreviewManager;
import com.zenvozo.web_utils.util.bitmap.BitmapSize;
import com.zenvozo.web_utils.util.bitmap.BitmapUtils;

public class GalleryItem extends CMItem
{
  private static final long serialVersionUID = -2701942259599849473L;

    /**
     * The constructor takes any Source, but getSource casts to GallerySource, so other sources
     * fail on first use; the Builder guarantees a GallerySource.
     */
    public GalleryItem(Source source) { super(source); }

    @Override
    public Preview loadPreview(int maxWidth, int maxHeight)
    {
        Bitmap image = PreviewManager.obtainImage(getSource().getThumbnailId(),
                getSource().getThumbnailIds(),
                maxWidth,
                maxHeight);

        // The placeholder flag records that the preview is the fallback image, not this entry's
        // own thumbnail.
        boolean placeholder = image == null;

        // Fall back to the brand's default catalog image when no thumbnail is available
        if (placeholder) {
            BitmapSize size = new BitmapSize(maxWidth, maxHeight);
            // The resource id comes from the running Application's brand data, so the context must
            // be that Application class.
            int id = ((Application) ADE.getContext()).brandData.getCatalog().getCmfRID();
            image = BitmapUtils.decodeSampled(ADE.getResources(), id, size);
        }

        return new Preview(image, placeholder);
    }

  @Override
  public boolean isDirectory()
  {
    return getSource().isDirectory();
  }

  @Override
  public GallerySource getSource()
  {
    return (GallerySource) super.getSource();
  }

  @Override
  public CharSequence getName()
  {
    return getSource().getName();
  }

  @Override
  public CharSequence getDescription()
  {
    return getSource().getDescription();
  }

  @Override
  public State getState()
  {
    return getSource().getState();
  }

  public static class Builder implements ItemBuilder
  {
    private static final long serialVersionUID = 8593336346953719839L;

    @Override
    public boolean isSuitable(Source source)
    {
      // Both conditions must hold: a "CMF2" GallerySource is accepted, but a cmf2 file from
      // another source is not.
      return "cmf2".equalsIgnoreCase(source.getType()) &&
             source instanceof GallerySource;
    }

    @Override
    public GalleryItem build(Source source)
    {
      // Unsuitable sources yield null instead of an exception.
      if (!isSuitable(source))
        return null;

      return new GalleryItem(source);
    }
  }
}
