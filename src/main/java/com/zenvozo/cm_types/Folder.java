/*
 * Directory item with a fixed display name and a scope type. The type picks which shared item
 * factory builds the folder's contents. The custom-content flag is the only mutable field and is
 * set after construction.
 */
package com.zenvozo.cm_types;

import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Directory;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

/**
 * 文件夹
 *
 */
public class Folder extends Directory
{
	
	/**
	 * 文件夹名
	 */
	private final String name;
	
	/**
	 * 文件夹范围
	 */
	private final Type type;
	/**
	 * 是否是定制的内容
	 */
	private boolean isCustomFolder;
	
	/**
	 * 构造方法
	 * @param source
	 * @param name
	 * @param type
	 */
	public Folder(Source source, String name, Type type) 
	{
		super(source, 0);
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Returns this so the flag can be set inline, as in new Folder(source, name,
	 * type).setCustomFolder(true).
	 */
	public Folder setCustomFolder(boolean isCustom) {
		this.isCustomFolder = isCustom;
		return this;
	}
	
	public boolean isCustomFolder() {
		return this.isCustomFolder;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	/**
	 * Maps each scope to its factory in CMTypes.shared; UNKNOWN returns null, so callers must
	 * handle a missing factory.
	 */
	public ItemFactory getItemFactory() {
        switch (this.type) {
            case MAPS:
                return CMTypes.shared.getFactories().getMaps();

            case MY_PROJECTS:
                return CMTypes.shared.getFactories().getMyProjects();
            case AUTOSAVED_PROJECTS:
                return CMTypes.shared.getFactories().getAutosavedProjects();
            case DATA:
                return CMTypes.shared.getFactories().getData();
            case KMZ_SHAPE:
                return CMTypes.shared.getFactories().getKmzShape();
            default:
                return null;
        }
    }
	
	/**
	 * 文件夹范围
	 */
	public enum Type 
	{
		MAPS, MY_PROJECTS, AUTOSAVED_PROJECTS, DATA, KMZ_SHAPE, UNKNOWN
	}
}
