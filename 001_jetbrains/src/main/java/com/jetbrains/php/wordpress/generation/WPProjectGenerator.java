/*
 * Project template that creates a WordPress plugin project. The wizard form supplies the settings,
 * which are stored on the new project. Once the project is initialised, a main plugin file is
 * created from an internal file template and opened in the editor. Both the file name and the
 * plugin title are derived from the project folder name. An existing file with the derived name is
 * left untouched.
 */
package com.jetbrains.php.wordpress.generation;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.settings.WPDataService;

import icons.WordPressIcons;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPProjectGenerator extends WebProjectTemplate<WPProjectGeneratorSettings> {
  /**
   * Internal template used for the main plugin file, and the template property that receives the
   * derived plugin title.
   */
  private static final String INTERNAL_TEMPLATE_WORD_PRESS_MAIN_PLUGIN_FILE = "WordPress Main Plugin File";
  private static final String PLUGIN_NAME_PROPERTY = "PLUGIN_NAME";

  @Override
  public String getId() {
    return "WordPress";
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return WPBundle.message("wp.wordpress.plugin");
  }

  @Override
  public String getDescription() {
    return WPBundle.message("wp.wordpress.plugin");
  }

  @Override
  public Icon getIcon() {
    return WordPressIcons.WordPress;
  }

  @NotNull
  @Override
  public ProjectGeneratorPeer<WPProjectGeneratorSettings> createPeer() {
    return new WPProjectPeer();
  }

  @Override
  public void generateProject(@NotNull final Project project,
                              @NotNull final VirtualFile baseDir,
                              @NotNull WPProjectGeneratorSettings settings,
                              @NotNull Module module) {

    WPDataService wpDataService = WPDataService.getInstance(project);
    // The wizard's settings are saved into the project's service right away, before any file
    // exists.
    wpDataService.setState(settings.getWPState());

    final String newProjectFolderName = baseDir.getName();
    // File creation is deferred until the project is initialised, and the file itself is created
    // inside a write action.
    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> {
      // Carries the created file name out of the write action; it stays null when generation
      // throws or finds no PSI directory.
      Ref<String> mainFileName = new Ref<>();

      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          //generate only wordpress main plugin file
          String fileName = generateMainFile(newProjectFolderName, baseDir, project);
          mainFileName.set(fileName);
        }
        catch (Exception e) {
          // Failures are reported in an error dialog rather than rethrown, and the base folder is
          // still refreshed afterwards.
          Messages.showErrorDialog(project,
                                   WPBundle.message("wp.error.creating.wordpress.plugin.0", e.getMessage()),
                                   WPBundle.message("wp.create.wordpress.plugin"));
        }
        // Synchronous, recursive refresh of the base folder.
        baseDir.refresh(false, true);
      });
      // Nothing is opened when no file name was produced.
      if (mainFileName.isNull()) return;
      VirtualFileSystem fileSystem = baseDir.getFileSystem();
      fileSystem.refresh(false);
      openFilesInEditor(project, baseDir, mainFileName.get());
    });
  }

  private static void openFilesInEditor(final Project project, final VirtualFile contentRoot, final String... fileNames) {
    if (contentRoot == null) {
      return;
    }
    final PsiDirectory psiContentRoot = PsiManager.getInstance(project).findDirectory(contentRoot);
    if (psiContentRoot != null) {
      for (String fileName: fileNames) {
        final PsiFile file = psiContentRoot.findFile(fileName);
        if (file != null) {
          // Every found file is opened, but only the last name in the list asks for focus; the
          // check compares references, so with a single name that file gets focus.
          file.navigate(Strings.areSameInstance(fileName, fileNames[fileNames.length - 1]));
        }
      }
    }
  }

  @Nullable
  private static String generateMainFile(String newProjectFolderName, VirtualFile contentRoot, Project project) throws Exception {
    PsiDirectory psiFolder = PsiManager.getInstance(project).findDirectory(contentRoot);
    if (psiFolder == null) {
      return null;
    }
    String fileName = getMainFileName(newProjectFolderName);
    Path filePath = contentRoot.toNioPath().resolve(fileName);
    // An existing file with the derived name is kept as is and its name returned, so generating
    // into the same folder again does not overwrite it.
    if (Files.exists(filePath)) {
      return filePath.getFileName().toString();
    }
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
    FileTemplate wpMainTemplate = fileTemplateManager.getInternalTemplate(INTERNAL_TEMPLATE_WORD_PRESS_MAIN_PLUGIN_FILE);
    Properties properties = fileTemplateManager.getDefaultProperties();
    final String improvedPluginName = getPluginTitle(newProjectFolderName);
    properties.setProperty(PLUGIN_NAME_PROPERTY, improvedPluginName);
    FileTemplateUtil.createFromTemplate(wpMainTemplate, fileName, properties, psiFolder, null);
    return filePath.getFileName().toString();
  }

  /**
   * Builds a hyphenated file name. A non-alphanumeric character becomes a hyphen. A capital after
   * a lowercase letter or digit is lowered and gets a hyphen before it. A letter right after a
   * hyphen is lowered, and other capitals are kept. Example: myPlugin_v2 gives my-plugin-v2 plus a
   * dot and the PHP default extension, and v2Beta gives v2-beta. An empty name yields an empty
   * string with no extension.
   */
  private static String getMainFileName(final String directoryName) {
    if (StringUtil.isEmpty(directoryName)) {
      return "";
    }
    StringBuilder builder = new StringBuilder(2 * directoryName.length());
    boolean wasLowerCase = false;
    boolean lastHyphen = false;
    for (char ch : directoryName.toCharArray()) {
      if (!Character.isLetterOrDigit(ch) && !lastHyphen) {
        ch = '-';
        builder.append(ch);
        lastHyphen = true;
        wasLowerCase = false;
        continue;
      }
      else if (Character.isDigit(ch)) {
        builder.append(ch);
        lastHyphen = false;
        // Digits count as lowercase here, so a capital after a digit also starts a new hyphenated
        // part.
        wasLowerCase = true;
        continue;
      }
      else if (lastHyphen) {
        ch = Character.toLowerCase(ch);
      }
      if (!lastHyphen && wasLowerCase && Character.isUpperCase(ch)) {
        ch = Character.toLowerCase(ch);
        builder.append('-').append(ch);
        lastHyphen = false;
        wasLowerCase = false;
      }
      else {
        builder.append(ch);
        lastHyphen = false;
        wasLowerCase = Character.isLowerCase(ch);
      }
    }
    builder.append('.').append(PhpFileType.INSTANCE.getDefaultExtension());
    return builder.toString();
  }

  /**
   * Builds a spaced title. A separator becomes a space, a capital after a lowercase letter gets a
   * space before it, and a letter after a space is upper-cased. Digits reset the lowercase flag,
   * so no split follows them. Example: myPlugin_v2 becomes "my Plugin V2" before the final step,
   * and v2Beta stays v2Beta.
   */
  private static String getPluginTitle(final String directoryName) {
    if (StringUtil.isEmpty(directoryName)) {
      return "";
    }
    //make title case out of the directory name
    StringBuilder builder = new StringBuilder(2 * directoryName.length());
    boolean wasLowerCase = false;
    boolean lastSpace = false;
    for (char c : directoryName.toCharArray()) {
      if (!Character.isLetterOrDigit(c) && !lastSpace) {
        c = ' ';
        builder.append(c);
        lastSpace = true;
        wasLowerCase = false;
      }
      else if (Character.isDigit(c)) {
        builder.append(c);
        lastSpace = false;
        wasLowerCase = false;
      }
      else {
        if (lastSpace) {
          c = Character.toUpperCase(c);
        }
        if (wasLowerCase && Character.isUpperCase(c)) {
          builder.append(' ').append(c);
          lastSpace = false;
          wasLowerCase = false;
        }
        else {
          builder.append(c);
          lastSpace = false;
          wasLowerCase = Character.isLowerCase(c);
        }
      }
    }
    // The last step upper-cases the starts of words, turning "my Plugin V2" into "My Plugin V2".
    return StringUtil.wordsToBeginFromUpperCase(builder.toString());
  }
}
