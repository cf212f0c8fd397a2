/*
 * In its background step, finds the entry in the open-recent list whose source pointer or name
 * equals the given name. The list comes from RecentManager with the newest first, so the newest
 * match wins. A matching project-type item that is empty is removed from every recent list and
 * yields null; no match or a null name also yields null.
 */
package com.zenvozo.cm_recent;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.ade.core.task.Task;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.cm_types.BasicProjectItem;

import java.util.List;

public class OpenRecentProjectTask extends Task<Void, Void, Item> {

    private String recentProjectName;

    public OpenRecentProjectTask(String recentProjectName, DisposeHelper disposeHelper) {
        super(disposeHelper);
        this.recentProjectName = recentProjectName;
    }

    @Override
    protected Item onBackground(Void... params) throws InterruptedException {
        Item result = null;

        RecentManager recentManager = new RecentManager();
        List<Item> openRecent = recentManager.getAll(Recent.getOPEN_RECENT());

        for (Item recentItem : openRecent) {
            if (recentProjectName != null &&
                    (recentProjectName.equals(recentItem.getSource().getPointer()) ||
                            recentProjectName.equals(recentItem.getSource().getName()))) {
                // Only "prj" sources are cast to BasicProjectItem, so items of other types are
                // returned without the emptiness check.
                if ("prj".equals(recentItem.getSource().getType())) {
                    BasicProjectItem projectItem = (BasicProjectItem) recentItem;
                    if (projectItem.isEmpty()) {
                        recentManager.delete(recentItem);
                        return null;
                    }
                }

                result = recentItem;
                break;
            }
        }

        return result;
    }
}
