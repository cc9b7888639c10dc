// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): Composer support: the packages installed
// in the project, as Composer lists them in vendor/composer/installed.json.
package com.jetbrains.php.composer.actions.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ComposerInstalledPackagesService {
  private ComposerInstalledPackagesService() { }

  public static List<InstalledPackage> getAllInstalledPackages(Project project) throws IOException {
    List<InstalledPackage> packages = new ArrayList<>();
    Path installed = Path.of(project.getBasePath(), "vendor", "composer", "installed.json");
    if (Files.isRegularFile(installed)) {
      JsonElement json = JsonParser.parseString(Files.readString(installed));
      // Composer 2 wraps the list in an object, Composer 1 writes the list alone.
      for (JsonElement p : json.isJsonObject() ? json.getAsJsonObject().getAsJsonArray("packages") : json.getAsJsonArray()) {
        packages.add(new InstalledPackage(p.getAsJsonObject().get("name").getAsString()));
      }
    }
    return packages;
  }

  public record InstalledPackage(String name) { }
}
