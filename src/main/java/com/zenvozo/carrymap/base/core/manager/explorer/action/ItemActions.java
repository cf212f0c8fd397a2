/*
 * Decides which explorer actions an item offers and builds them. isExist is true when any of the
 * share, KMZ or delete checks passes, while create adds a rename action for project items and then
 * share and delete actions when their own checks pass. The view-mode flag set at construction is
 * the only state and affects only the share and KMZ checks.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.action;

import com.zenvozo.carrymap.base.R;
import com.zenvozo.carrymap.base.core.manager.explorer.source.GallerySource;
import com.zenvozo.carrymap.controls.core.action.Actions;
import com.zenvozo.carrymap.controls.core.action.ActionsFactory;
import com.zenvozo.carrymap.controls.core.action.model.ShareAction;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.DeleteAction;
import com.zenvozo.cm_basic.GpkgSource;
import com.zenvozo.cm_catalog.RenameProjectAction;
import com.zenvozo.cm_icons.MapIconName;
import com.zenvozo.cm_types.AGSource;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types.ShareItem;
import com.zenvozo.cmprj.ProjectSource;

public class ItemActions implements ActionsFactory<Item>
{
  /**
   * When true, the share and KMZ checks return false; the delete check and the rename action
   * ignore it.
   */
  private final boolean isViewMode;

  public ItemActions(boolean isViewMode)
  {
    this.isViewMode = isViewMode;
  }

  @Override
  public boolean isExist(Item item)
  {
    return isExistShare(item) ||
           isExistKmz(item) ||
           isExistDelete(item);
  }

  /**
   * The checks run in order and the first match wins: view mode blocks sharing, a ProjectSource is
   * always shareable, a GallerySource never is, and anything else must be a ShareItem or have an
   * AGSource. For example, a ShareItem on a FileSource whose file no longer exists gets false.
   */
  public boolean isExistShare(Item item)
  {
    if (isViewMode)
      return false;

    Source source = item.getSource();
    if (source instanceof ProjectSource)
      return true;

    if (source instanceof GallerySource)
      return false;

    if (!(item instanceof ShareItem || source instanceof AGSource))
      return false;

    return !(source instanceof FileSource) || ((FileSource) source).exists();
  }

  public boolean isExistKmz(Item item)
  {
    return !isViewMode && item.getSource() instanceof GpkgSource;
  }

  /**
   * Only non-directory items whose DeletedSource reports that it exists can be deleted; gallery
   * sources are ruled out first.
   */
  public boolean isExistDelete(Item item)
  {
    Source source = item.getSource();
    return !(source instanceof GallerySource) &&
           source instanceof DeletedSource &&
           !item.isDirectory() &&
           (((DeletedSource) source).exists());
  }

  @Override
  public Actions create(Item item)
  {
    // Actions are added in a fixed order: rename, share, delete; an item that passes none of the
    // checks gets an empty Actions.
    Actions actions = new Actions();
    if (item instanceof BasicProjectItem)
      actions.add(new RenameProjectAction());

    if (isExistShare(item))
      actions.add(new ShareAction(MapIconName.img_action_share.action(), R.string.action_share));

    if (isExistDelete(item))
      actions.add(new DeleteAction(R.string.action_delete_from_device));

    return actions;
  }
}
