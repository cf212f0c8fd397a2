/*
 * Represents a project file on disk together with its parsed Workspace. create builds a new
 * project with default metadata in either the autosave or the user projects folder,
 * createFromPackage fills such a project from a map package, and readWorkspace parses an existing
 * file. A project lives in its own folder, so deleting the source removes that whole folder.
 */
package com.zenvozo.cmprj;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.util.file.FileUtils;
import com.zenvozo.carrymap.controls.core.explorer2.source.FileSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.cm_basic.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.RegistryMatcher;

public class ProjectSource extends FileSource {

  public static final String TYPE = "prj";
  private static final String MIN_CLIENT_VERSION = "1.0";
  private static final long serialVersionUID = -4695062356034683074L;

  private Workspace workspace;

  /**
   * Wrapping an existing source leaves the workspace null until setWorkspace is called, for
   * example with the result of readWorkspace.
   */
  public ProjectSource(Source source) {
    super(source);
  }

  public ProjectSource(File file, String type, Workspace workspace) {
    super(file, type);
    this.workspace = workspace;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  @Override
  public boolean delete() {
    // Deletes the parent folder, not just the project file; failures are printed and reported as
    // false.
    File file = getFile().getParentFile();
    try {
      return FileUtils.deleteFile(file);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public static ProjectSource createFromPackage(MapPackage source, File implFile) {
    // Package imports always go to the user projects folder, never the autosave one.
    ProjectSource newSource = create(source.getCaption(), false);
    newSource.getWorkspace().getLayers().addAll(source.getLayers(implFile));
    newSource.getWorkspace().getMetadata().setCurrentPosition(source.getPosition());
    return newSource;
  }

  public static ProjectSource create(String caption, boolean autosave) {
    // generate new project structure
    ArrayList<Platform> platforms = new ArrayList<>();
    platforms.add(new Platform(Platform.ID.IOS, MIN_CLIENT_VERSION));
    platforms.add(new Platform(Platform.ID.ANDROID, MIN_CLIENT_VERSION));
    platforms.add(new Platform(Platform.ID.DESKTOP, MIN_CLIENT_VERSION));
    platforms.add(new Platform(Platform.ID.MAC_OS, MIN_CLIENT_VERSION));
    platforms.add(new Platform(Platform.ID.WINDOWS, MIN_CLIENT_VERSION));
    platforms.add(new Platform(Platform.ID.WIN_PHONE, MIN_CLIENT_VERSION));
    ArrayList<Localized> localized = new ArrayList<>();
    // The free name decides the folder and file name, while the caption is what gets stored as the
    // description. If the free name is Trip, the file is Trip/Trip.prj under the chosen projects
    // directory.
    String name = new ProjectName(caption, autosave).getFree();
    localized.add(new Localized(Locale.getDefault(), caption));
    Description description = new Description(Locale.getDefault(), localized);
    Metadata metadata = new Metadata(description, platforms);
    Workspace project = new Workspace(metadata);

    File file = new File(autosave ? AppDirectories.autosavedProjects : AppDirectories.myProjects);
    file = new File(file, String.format("%s/%s.%s", name, name, TYPE));

    return new ProjectSource(file, TYPE, project);
  }

  public static Workspace readWorkspace(String pathName) throws IOException {
    try {
      RegistryMatcher matcher = new RegistryMatcher();
      matcher.bind(Platform.ID.class, new Platform.IDTransformer());
      matcher.bind(Locale.class, new Description.LocaleTransformer());
      Format format = new Format(ADE.getString(R.string.format_xml_ver_one_utf));
      File prjFile = new File(pathName);
      // The transformers must be bound so ids and locales read from their text forms. Non-strict
      // reading skips XML content that the classes do not map, and any failure is rethrown as
      // IOException.
      return new Persister(matcher, format).read(Workspace.class, prjFile, false);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
