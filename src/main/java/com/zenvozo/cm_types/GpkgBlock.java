/*
 * Data-scope block that can be shared as a file.
 */
package com.zenvozo.cm_types;

public class GpkgBlock extends Block implements ShareItem {

    public GpkgBlock(String blockName, Folder folder, com.zenvozo.carrymap.controls.core.explorer2.item.Item item) {
        super(blockName, folder, item, Folder.Type.DATA);
    }

    @Override
    public String getShareType() {
        return "file";
    }
}
