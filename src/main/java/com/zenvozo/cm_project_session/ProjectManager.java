/*
 * Keeps one map project: it loads the workspace from a source, renames the project folder and file
 * on disk, and saves the workspace through a background interactor. A save first copies layer
 * visibility from the live map view into the workspace layers. It then records the map state when
 * that state is usable, and hands the source to the interactor, whose callbacks are passed on to a
 * listener. A project made by createAutosaved has no file yet; the first successful save marks it
 * as existing, and only then can startAutoSaving schedule repeated saves.
 */
package com.zenvozo.cm_project_session;

import android.content.Context;

import com.zenvozo.ade.core.ADE;
import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.ade.core.message.Message;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.sdk.map.layer.IGroupLayer;
import com.zenvozo.carrymap.sdk.map.layer.ILayer;
import com.zenvozo.carrymap.sdk.map.layer.IVisibilityLayer;
import com.zenvozo.carrymap.sdk.map.layer.MapLayer;
import com.zenvozo.cm_basic.AppDirectories;
import com.zenvozo.cm_basic.IMapViewRepository;
import com.zenvozo.cm_basic.LegendLayerImpl;
import com.zenvozo.cmprj.Layer;
import com.zenvozo.cmprj.Localized;
import com.zenvozo.cmprj.Metadata;
import com.zenvozo.cmprj.ProjectName;
import com.zenvozo.cmprj.ProjectSource;
import com.zenvozo.cmprj.Workspace;
import com.zenvozo.threading.MainThread;
import com.zenvozo.threading.SerialBackgroundThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProjectManager extends Manager {

   /**
    * Allowed names are one or more underscores, Latin letters, digits, hyphens, dots, parentheses,
    * whitespace and two extra letter ranges written as Unicode escapes; for example "Trip (2).v1"
    * matches, while "a/b" and the empty string do not.
    */
   private static final String projectNameRegex = "[_a-zA-Z\u0430-\u044F\u0410-\u042F0-9\\-\\.\\(\\)\\s]+";

   /**
    * Read from resources and used by the timer both as the first delay and as the period between
    * saves, in milliseconds.
    */
   private final int autoSaveDelay = getInteger(R.integer.auto_save_time);

   /**
    * False for a project built through createAutosaved until its first save succeeds; it gates
    * startAutoSaving.
    */
   private boolean isProjectFileExists;
   private ProjectSource source;

   private SaveProjectInteractor saveProjectInteractor = new SaveProjectInteractor(
         MainThread.getInstance(),
         SerialBackgroundThread.shared());

   private Timer saveTimer;

   private ProjectManager(Context context) {
      super(context);
   }

   /**
    * A plain source is wrapped and its workspace is read from the source pointer, while a
    * ProjectSource is reused as is and read only when it has no workspace yet; read errors surface
    * as IOException.
    */
   public ProjectManager(Source source) throws IOException {
      this(ADE.getContext());

      isProjectFileExists = true;
      this.source = new ProjectSource(source);

      if (!(source instanceof ProjectSource)) {
         this.source = new ProjectSource(source);
         readSource();
      } else {
         this.source = (ProjectSource) source;
         if (this.source.getWorkspace() == null) {
            readSource();
         }
      }
   }

   private void readSource() throws IOException {
      source.setWorkspace(ProjectSource.readWorkspace(source.getPointer()));
   }

   /**
    * Builds a project whose file is not written yet, so isProjectFileExists stays false until a
    * save callback reports success.
    */
   private ProjectManager(String filePath, boolean isAutosaved) {
      this(ADE.getContext());
      this.saveProjectInteractor = new SaveProjectInteractor(
            MainThread.getInstance(),
            SerialBackgroundThread.shared());
      isProjectFileExists = false;
      source = ProjectSource.create(filePath, isAutosaved);
   }

   public static ProjectManager createAutosaved(String filePath) {
      return new ProjectManager(filePath, true);
   }

   /**
    * The whole string must match, so one disallowed character rejects the name.
    */
   public static boolean isValidName(String filePath) {
      return filePath.matches(projectNameRegex);
   }

   public boolean isProjectFileExists() {
      return isProjectFileExists;
   }

   public String getName() {
      return getLocalized().getName();
   }

   public Localized getLocalized() {
      return getMetadata().getDescription().getLocalized(Locale.getDefault());
   }

   public Metadata getMetadata() {
      return getWorkspace().getMetadata();
   }

   public Workspace getWorkspace() {
      return source.getWorkspace();
   }

   /**
    * Renames first, and any rename failure throws before saving; the save then runs only when
    * addLayers holds more than one element.
    */
   public void rename(String name, SaveListener saveListener, IMapViewRepository view, LinkedList<LegendLayerImpl> addLayers)
         throws IOException {
      rename(name);
      if (addLayers.size() > 1) {
         save(saveListener, view);
      }
   }

   /**
    * Moves the project to myProjects/<free>/<free>.prj, where <free> comes from getFree on the
    * requested name; a free name "Trip" gives myProjects/Trip/Trip.prj. An unchanged name returns
    * without touching the disk.
    */
   public void rename(String name) throws IOException {
      if (!isValidName(name)) {
         throw new IOException("The filename contains invalid characters (for example /.)");
      }

      File projectFile = new File(source.getPointer());
      ProjectName oldProjectName = new ProjectName(projectFile);
      ProjectName newProjectName = new ProjectName(name, false);

      if (newProjectName.equals(oldProjectName)) {
         return;
      }

      String newFreeName = newProjectName.getFree();

      // Creates the projects root when it is set and missing, so the folder rename below has a
      // parent to move into.
      String myProjects = AppDirectories.myProjects;
      if (myProjects != null) {
         File currentFile = new File(myProjects);
         if (!currentFile.exists()) {
            if (!currentFile.mkdirs()) {
               throw new IOException("Can't rename file.");
            }
         }
      }

      File newFile = new File(AppDirectories.myProjects, String.format("%s/%s.%s", newFreeName, newFreeName,
            "prj"));

      File newFileDirectory = newFile.getParentFile();
      File currentFileDirectory = projectFile.getParentFile();

      if (newFileDirectory == null || currentFileDirectory == null) {
         throw new IOException("Can't rename file.");
      }

      // File.delete removes only a file or an empty directory, so a non-empty target folder makes
      // the rename fail here.
      if (newFileDirectory.exists()) {
         if (!newFileDirectory.delete()) {
            throw new IOException("Can't rename file.");
         }
      }

      if (projectFile.exists()) {
         String name1 = projectFile.getName();
         // Moves the whole current folder, then renames the file inside it, which keeps the old
         // file name until the second step.
         if (!currentFileDirectory.renameTo(newFileDirectory)) {
            throw new IOException("Can't rename file.");
         }
         File movedFile = new File(newFileDirectory, name1);
         if (!movedFile.exists()) {
            throw new IOException("Can't rename file.");
         }
         if (!movedFile.renameTo(newFile)) {
            throw new IOException("Can't rename file.");
         }
      }

      // The workspace is taken before the source is replaced and set back afterwards, so the new
      // source keeps the same workspace, with its localized name set to the free name.
      Workspace workspace = source.getWorkspace();
      source = new ProjectSource(newFile, "prj", getWorkspace());
      getLocalized().setName(newFreeName);
      source.setWorkspace(workspace);
   }

   public ProjectSource getSource() {
      return source;
   }

   /**
    * Copies the visible flag from each non-disposed map layer to every project layer that matches
    * it; for loaded group layers, children are paired by name, with a null name counting as the
    * empty string, and walked recursively.
    */
   private void syncVisibility(IMapViewRepository view) {
      ArrayList<Layer> layers = getWorkspace().getLayers();
      for (MapLayer addedLayer : view.getLayers()) {
         for (Layer projectLayer : layers) {
            if (projectLayer.matchLayer(addedLayer) && !addedLayer.isDispose()) {
               projectLayer.setVisible(addedLayer.isVisible());
               if (addedLayer instanceof IGroupLayer && addedLayer.isLoad()) {
                  for (ILayer child : ((IGroupLayer) addedLayer).getLayers()) {
                     for (Layer ch : projectLayer.getLayers()) {
                        String name = (child.getName() == null ? "" : child.getName());
                        if (name.equals(ch.getName())) {
                           syncVisibilityRecursive(child, ch);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * A group that reports visibility pushes its flag onto each matching child before recursing, so
    * a child that reports its own visibility overwrites it, while a child without that interface
    * keeps the group's flag.
    */
   private void syncVisibilityRecursive(ILayer layer, Layer pLayer) {
      boolean isVisibility = layer instanceof IVisibilityLayer;
      if (isVisibility) {
         pLayer.setVisible(((IVisibilityLayer) layer).isVisible());
      }

      if (layer instanceof IGroupLayer) {
         for (ILayer child : ((IGroupLayer) layer).getLayers()) {
            for (Layer ch : pLayer.getLayers()) {
               String name = (child.getName() == null ? "" : child.getName());
               if (name.equals(ch.getName())) {
                  if (isVisibility) {
                     ch.setVisible(((IVisibilityLayer) layer).isVisible());
                  }
                  syncVisibilityRecursive(child, ch);
               }
            }
         }
      }
   }

   /**
    * A null view returns without calling the listener; any exception thrown before the interactor
    * takes over is swallowed, also without notifying it.
    */
   public void save(SaveListener listener, IMapViewRepository view) {
      if (null == view) {
         return;
      }
      try {
         // With layers not drawn, no map state, or an unknown spatial reference, the save still
         // runs but keeps the map state stored earlier.
         boolean isCancel = !view.isDrawLayers()
               || view.getMapState() == null
               || view.getMapState().getSpatialReference().isUnknown();

         syncVisibility(view);
         if (getWorkspace() == null) {
            return;
         }
         if (!isCancel) {
            getMetadata().setCurrentMapState(view.getMapState());
         }

         saveProjectInteractor.execute(source, new SaveProjectInteractor.Callback() {
            @Override
            public void onSaving(ProjectSource source) {
               if (listener != null) {
                  listener.onSaving(source);
               }
            }

            @Override
            public void onSaved(ProjectSource source) {
               // The first successful save marks the file as existing, which lets startAutoSaving
               // start its timer.
               if (!isProjectFileExists) {
                  isProjectFileExists = true;
               }
               if (listener != null) {
                  listener.onSaved(source);
               }
            }

            @Override
            public void onFailed(Message message) {
               if (listener != null) {
                  listener.onFailed(message);
               }
            }
         });
      } catch (Exception e) {
         // nothing to do
      }
   }

   /**
    * Does nothing until the project file exists. Any previous timer is cancelled first so only one
    * autosave timer runs, and each save is posted from the timer thread to the main thread, with no
    * listener.
    */
   public void startAutoSaving(final IMapViewRepository view) {
      if (isProjectFileExists) {
         stopAutoSaving();
         saveTimer = new Timer();
         saveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               MainThread.getInstance().post(() -> save(null, view));
            }
         }, autoSaveDelay, autoSaveDelay);
      }
   }

   public void stopAutoSaving() {
      if (saveTimer != null) {
         saveTimer.cancel();
      }
   }
}
