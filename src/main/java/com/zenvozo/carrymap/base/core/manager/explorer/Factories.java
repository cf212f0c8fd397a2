package com.zenvozo.carrymap.base.core.manager.explorer;

import com.zenvozo.carrymap.base.R;
import com.zenvozo.carrymap.base.core.manager.explorer.item.AutoSavedProjectItem;
import com.zenvozo.carrymap.base.core.manager.explorer.item.CMItem;
import com.zenvozo.carrymap.base.core.manager.explorer.item.GalleryItem;
import com.zenvozo.carrymap.base.core.manager.explorer.item.MyProjectItem;
import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Directory;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.cm_types.AGItem;
import com.zenvozo.cm_types.GPXItem;
import com.zenvozo.cm_types.Gpkg;
import com.zenvozo.cm_types.GpkgItem;
import com.zenvozo.cm_types.KMZItem;
import com.zenvozo.cm_types.MBTilesItem;
import com.zenvozo.cm_types.OSMItem;
import com.zenvozo.cm_types.ShapeItem;
import com.zenvozo.cm_types.WMSItem;
import com.zenvozo.cm_types_specific.ProjectItem;
import com.zenvozo.graphic_notes.GraphicNoteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Static presets of ItemFactory builder lists, one per catalog view. Every call returns a new
 * ItemFactory over a new list, so callers never share an instance.
 */
public class Factories
{
  /**
   * Returns an item factory of all supported item types.
   *
   * @return the factory of all supported item types.
   */

  public static ItemFactory global()
  {
    // Covers every builder used by the narrower presets below except MyProjectItem,
    // AutoSavedProjectItem and GalleryItem, which only their own presets add.
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new CMItem.Builder());
    builders.add(new MBTilesItem.Builder());
    builders.add(new ProjectItem.Builder());
    builders.add(new Gpkg.Builder());
    builders.add(new GpkgItem.Builder());
    builders.add(new AGItem.Builder());
    builders.add(new WMSItem.Builder());
    builders.add(new OSMItem.Builder());
    builders.add(new KMZItem.Builder());
    builders.add(new GPXItem.Builder());
    builders.add(new ShapeItem.Builder());
    builders.add(new GraphicNoteItem.Builder());

    return new ItemFactory(builders);
  }

    /**
     * Returns an item factory of the 'Maps and Projects' tab.
     *
     * @return the factory of the 'Maps and Projects' tab.
     */

    public static ItemFactory tabMaps()
    {
        // Same builders as maps() plus ProjectItem, in the same relative order.
        List<ItemBuilder> builders = new ArrayList<>();
        builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
        builders.add(new CMItem.Builder());
        builders.add(new MBTilesItem.Builder());
        builders.add(new ProjectItem.Builder());

        return new ItemFactory(builders);
    }

  /**
   * Returns an item factory of maps.
   *
   * @return the factory of maps.
   */

  public static ItemFactory maps()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new CMItem.Builder());
    builders.add(new MBTilesItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the MyProjects folder.
   *
   * @return the factory of the MyProjects folder.
   */

  public static ItemFactory myProjects()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    // Only MyProjectItem's builder is listed. There is no Directory builder here, unlike
    // allProjects().
    builders.add(new MyProjectItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the autosaved projects folder. Like myProjects(), it holds a single
   * builder and no Directory builder.
   */
  public static ItemFactory autosavedProjects()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new AutoSavedProjectItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of all projects: directories plus the generic ProjectItem builder,
   * without the folder-specific project builders.
   */
  public static ItemFactory allProjects()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new ProjectItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the gallery.
   *
   * @return the factory of the gallery.
   */

  public static ItemFactory gallery()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new GalleryItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory for adding a substrate.
   *
   * @return the factory for adding a substrate.
   */

  public static ItemFactory addSubstrate()
  {
    // This is the only preset that puts the Directory builder last rather than first. Moving it
    // changes the order ItemFactory receives the builders in.
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new AGItem.Builder());
    builders.add(new WMSItem.Builder());
    builders.add(new OSMItem.Builder());
    builders.add(new GalleryItem.Builder());
    builders.add(new CMItem.Builder());
    builders.add(new MBTilesItem.Builder());
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the GeoPackage library.
   *
   * @return the factory of the GeoPackage library.
   */

  public static ItemFactory gpkgLibrary()
  {
    // Holds no Directory builder. The overload taking a geometry type adds one and passes that
    // type to GpkgItem's builder.
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Gpkg.Builder());
    builders.add(new GpkgItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the data library: directories plus GeoPackage, KMZ, Shape and GPX
   * builders, and no map or project builders.
   */
  public static ItemFactory dataLibrary()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new Gpkg.Builder());
    builders.add(new GpkgItem.Builder());
    builders.add(new KMZItem.Builder());
    builders.add(new ShapeItem.Builder());
    builders.add(new GPXItem.Builder());

    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the KMZ/Shape library.
   *
   * @return the factory of the KMZ/Shape library.
   */

  public static ItemFactory kmzShapeLibrary()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new KMZItem.Builder());
    builders.add(new ShapeItem.Builder());
    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the Shape library.
   *
   * @return the factory of the Shape library.
   */

  public static ItemFactory shapeLibrary()
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new ShapeItem.Builder());
    return new ItemFactory(builders);
  }

  /**
   * Returns an item factory of the GeoPackage library relative to a geometry type.
   *
   * @return the factory of the GeoPackage library relative to a geometry type.
   */

  public static ItemFactory gpkgLibrary(Geometry.Type geometryType)
  {
    List<ItemBuilder> builders = new ArrayList<>();
    builders.add(new Directory.Builder(R.drawable.img_catalog_directory));
    builders.add(new Gpkg.Builder());
    builders.add(new GpkgItem.Builder(geometryType));

    return new ItemFactory(builders);
  }
}
