// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a project opened over a folder,
// with its project services and the files its editor has open.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project {
  private final Path myBasePath;
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final List<VirtualFile> myOpenFiles = new CopyOnWriteArrayList<>();

  public Project(Path basePath) {
    myBasePath = basePath.toAbsolutePath().normalize();
  }

  public String getBasePath() {
    return myBasePath.toString();
  }

  public boolean isDefault() {
    return false;
  }

  /** A project service is made on first use with its no-argument constructor, one per project. */
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(myServices.computeIfAbsent(serviceClass, type -> {
      try {
        return type.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }

  /** The files opened in the editor, in the order they were opened. */
  public List<VirtualFile> getOpenFiles() {
    return myOpenFiles;
  }
}
