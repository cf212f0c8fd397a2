/*
 * Wraps project-type explorer sources as shareable project items that are shared as files. The
 * nested builder accepts only sources whose type equals the project type, and builds items that
 * always hold a ProjectSource.
 */
package com.zenvozo.cm_types_specific;

import com.zenvozo.carrymap.controls.core.explorer2.ItemBuilder;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_types.BasicProjectItem;
import com.zenvozo.cm_types.ShareItem;
import com.zenvozo.cmprj.ProjectSource;

public class ProjectItem extends BasicProjectItem implements ShareItem {

  public static String TYPE = ProjectSource.TYPE;

  protected ProjectItem(Source source) {
    super(source);
  }

  @Override
  public String getShareType()
  {
    return "file";
  }

  public static class Builder implements ItemBuilder {

    private static final long serialVersionUID = -3654580429776973151L;

    @Override
    public boolean isSuitable(Source source) {
      return TYPE.equals(source.getType());
    }

    @Override
    public ProjectItem build(Source source) {
      // Returns null for unsuitable sources, so callers can try other builders; a plain Source is
      // wrapped in a ProjectSource rather than cast.
      if (!isSuitable(source))
        return null;
      Source prjSource = source instanceof ProjectSource ? source : new ProjectSource(source);
      return new ProjectItem(prjSource);
    }
  }
}
