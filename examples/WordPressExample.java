// The WordPress plug-in example: this file plays the IDE's part on the IDE stand-ins (stubs/ide) and
// takes the plug-in's parts from its plugin.xml. It opens a folder as a project and runs the
// plug-in's startup registration (WordPress detection), shows the new-project wizard's form in a
// window, generates a plugin project into a new folder, and prints the exclusion list.
//   java -cp 'target/bundle/lib/*' examples/WordPressExample.java PROJECT_FOLDER NEW_FOLDER
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.webcore.resourceRoots.PhpFrameworkExclusionProvider;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.wordpress.generation.WPProjectGenerator;
import com.jetbrains.php.wordpress.generation.WPProjectGeneratorSettings;
import com.jetbrains.php.wordpress.init.WPModuleDetectionManager;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WordPressExample {
  /**
   * Parsed at the start of main, and registered reads it, so it must be set before any extension
   * is looked up.
   */
  private static Document ourPluginXml;

  public static void main(String[] args) throws Exception {
    // The descriptor is read from the classpath root, so the plug-in jar must be on the classpath;
    // the first META-INF/plugin.xml found is the one used.
    ourPluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(ClassLoader.getSystemResourceAsStream("META-INF/plugin.xml"));

    // args[0] is the existing folder to open as a project; without it, indexing throws
    // ArrayIndexOutOfBoundsException.
    Project project = new Project(Path.of(args[0]));
    // The startup activity is created reflectively from the descriptor and run once, which detects
    // WordPress in the opened project.
    StartupActivity startupActivity = registered("postStartupActivity");
    startupActivity.runActivity(project);
    // Read after the activity has run, so the printout shows what detection stored.
    WPDataService.State state = WPDataService.getInstance(project).getState();
    System.out.println("Detection in " + project.getBasePath() + ": WordPress support "
                       + (state.isEnabled() ? "enabled, WordPress at " + state.getWPPath() : "not enabled")
                       + "; plugin main file " + WPModuleDetectionManager.getWPModule(project));
    // The settings pages are listed on the event thread, and only when a display exists;
    // invokeAndWait blocks until they are printed.
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeAndWait(() -> PhpUiUtil.getEdited().forEach(
        page -> System.out.println("Settings dialog opened: " + page.getDisplayName())));
    }

    // The generic return type is inferred from this assignment, so a tag naming the wrong class
    // fails here with ClassCastException.
    WPProjectGenerator generator = registered("directoryProjectGenerator");
    ProjectGeneratorPeer<WPProjectGeneratorSettings> peer = generator.createPeer();
    // Validates the untouched form: null means valid; otherwise the message is printed and later
    // shown under the form.
    ValidationInfo validation = peer.validate();
    System.out.println("Wizard form: " + (validation == null ? "valid" : validation.message));
    if (!GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeAndWait(() -> {
        JFrame frame = new JFrame(generator.getName());
        frame.getContentPane().add(peer.getComponent(), BorderLayout.CENTER);
        frame.getContentPane().add(new JLabel(validation == null ? " " : validation.message), BorderLayout.SOUTH);
        // DISPOSE_ON_CLOSE lets the JVM exit once this last window is closed after main has
        // finished.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setSize(640, 160);
        frame.setVisible(true);
      });
    }

    // Creates the folder and any missing parents, and reuses the folder if it already exists.
    Path newFolder = Files.createDirectories(Path.of(args[1]));
    Project newProject = new Project(newFolder);
    // The virtual-file lookup needs the folder on disk, which is why it is created first.
    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(newFolder.toString());
    // An empty anonymous Module is enough here; the form's current settings decide what is
    // generated.
    generator.generateProject(newProject, baseDir, peer.getSettings(), new Module() { });
    // Prints each file the generator opened in the new project, read back from disk.
    for (VirtualFile file : newProject.getOpenFiles()) {
      System.out.println("Generated and opened " + file.getPath() + ":\n" + Files.readString(file.toNioPath()));
    }
    // Error dialogs raised during generation are collected and printed here rather than shown.
    Messages.getShownErrors().forEach(error -> System.out.println("Error dialog: " + error));

    // Asks about the project opened at the start, not the generated one.
    PhpFrameworkExclusionProvider exclusionProvider = registered("frameworkExclusionProvider");
    System.out.println("Excluded for " + exclusionProvider.getFrameworkName() + ": "
                       + exclusionProvider.getExclusionDirectories(project));
  }

  /** A new instance of the class the plug-in registers under the extension's tag. */
  @SuppressWarnings("unchecked")
  private static <T> T registered(String extension) throws ReflectiveOperationException {
    // Only the first element with the tag counts; a missing tag leaves item(0) null and
    // getAttribute throws NullPointerException.
    Element element = (Element)ourPluginXml.getElementsByTagName(extension).item(0);
    // The class needs a no-argument constructor. The cast is unchecked, so a type mismatch
    // surfaces at the caller's assignment.
    return (T)Class.forName(element.getAttribute("implementation")).getDeclaredConstructor().newInstance();
  }
}
