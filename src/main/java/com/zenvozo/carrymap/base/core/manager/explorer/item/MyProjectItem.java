/*
 * Represents a project stored in the MyProjects directory. The Builder accepts a source only when
 * BasicProjectItem.validate passes for that directory. It keeps a ProjectSource as it is and wraps
 * any other source in a ProjectSource over the resolved project file, so every item it builds has
 * a ProjectSource.
 */
package com.zenvozo.carrymap.base.core.manager.explorer.item;

import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types_specific.ProjectItem;
import com.zenvozo.cmprj.ProjectSource;

import java.io.File;

public class MyProjectItem extends ProjectItem
{
  public MyProjectItem(Source source)
  {
    super(source);
  }

  public static class Builder implements ItemBuilder
  {
    private static final long serialVersionUID = -6314699541840943292L;

    @Override
    public boolean isSuitable(Source source)
    {
      return BasicProjectItem.validate(source, AppDirectories.myProjects);
    }

    @Override
    public MyProjectItem build(Source source)
    {
      // Unsuitable sources yield null instead of an exception.
      if (!isSuitable(source))
        return null;

      if (!(source instanceof ProjectSource))
      {
        // The project file is resolved against the MyProjects directory and typed as
        // ProjectItem.TYPE, so a plain file source becomes a project source.
        File file = BasicProjectItem.getProjectFile(source, AppDirectories.myProjects);
        source = new ProjectSource(new FileSource(file, ProjectItem.TYPE));
      }

      return new MyProjectItem(source);
    }
  }
}
