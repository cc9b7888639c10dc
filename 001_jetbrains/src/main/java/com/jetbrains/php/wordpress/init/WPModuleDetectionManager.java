/*
 * Finds out whether the open project is a WordPress plugin, theme or must-use plugin, and if so
 * turns on WordPress support for it. A background read action first searches the project's PHP
 * files for a header comment that holds all of the plugin header labels; if none is found, it
 * checks the main composer.json and the installed Composer packages instead. From the module file
 * it goes up to the folder above wp-content, saves that path and enables support, falls back to
 * the last saved path, or opens the settings dialog. The search waits for indexing to finish and
 * is dropped when WPDataService is disposed.
 */
package com.jetbrains.php.wordpress.init;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.wordpress.WPUtil;
import com.jetbrains.php.wordpress.settings.WPConfigurable;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Determines if the project is WordPress module (plugin, theme or mu-plugin).
 */
public final class WPModuleDetectionManager {
  /**
   * isHeaderComment needs all five labels, with their colons, inside one single comment.
   */
  @NonNls private static final String[] HEADER_ELEMENTS = {"Plugin Name:", "Plugin URI:", "Description:", "Author:", "Version:"};
  @NonNls public static final String HEADER_COMMENT_ELEMENTS_TEXT;
  static {
    Set<String> words = new HashSet<String>();
    for (String element : HEADER_ELEMENTS) {
      words.addAll(StringUtil.getWordsIn(element));
    }
    HEADER_COMMENT_ELEMENTS_TEXT = StringUtil.join(words, " ");
  }

  /**
   * getWPRoot accepts a module whose folder, or that folder's parent, has one of these names.
   */
  private static final @NonNls Set<String> WP_EXTENSION_DIRECTORY_NAMES = Set.of("plugins", "mu-plugins", "themes");
  private static final String[] COMPOSER_TYPES = new String[]{"wordpress-plugin", "wordpress-theme"};
  private static final String[] COMPOSER_KEYWORDS = new String[]{"wordpress", "wp"};
  private static final String[] COMPOSER_LIB_NAMES = new String[]{""};

  private WPModuleDetectionManager() {
  }

  /**
   * Entry point; it does nothing for a null or default project, or when support is already on or
   * the user chose not to be asked again.
   */
  public static void offerIntegrationSetup(Project project) {
    if (project == null || project.isDefault()) return;

    var wpDataService = WPDataService.getInstance(project);
    if (wpDataService.isEnabled() || wpDataService.doNotAskAgain()) return;

    ReadAction
      .nonBlocking(() -> searchForWPModule(project))
      .expireWith(WPDataService.getInstance(project))
      .inSmartMode(project)
      .submit(NonUrgentExecutor.getInstance());
  }

  private static void searchForWPModule(Project project) {
    var wpDataService = WPDataService.getInstance(project);
    // Checked again because the settings can change between submitting the task and running it.
    if (wpDataService.isEnabled() || wpDataService.doNotAskAgain()) return;

    // The header-comment search comes first; composer.json is only a fallback, and its result is
    // the composer.json file itself.
    WPDetectionResult detectionResult = getWPDetectionResult(project);
    if (detectionResult == null) {
      VirtualFile wpModule = getWpModuleByComposerJson(project);
      if (wpModule == null) {
        return;
      }
      detectionResult = new WPDetectionResult(wpModule);
    }
    enableWPSupport(project, detectionResult);
  }

  private static void enableWPSupport(Project project, @NotNull WPDetectionResult detectionResult) {
    VirtualFile wpModule = detectionResult.module();
    VirtualFile rootDir = getWPRoot(wpModule);

    // With no install root found, the last path saved by WPDataService is used; if that is also
    // null, the dialog is shown, except in headless runs.
    String path = rootDir != null ? FileUtil.toSystemDependentName(rootDir.getPath()) : WPDataService.getLastWPPath();
    if (path == null) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        showWPConfigurationPanel(project);
      }
    }
    else {
      WPDataService wpDataService = WPDataService.getInstance(project);
      // The state is changed and then passed back with setState so the service stores the new
      // values.
      WPDataService.State state = wpDataService.getState();
      state.setEnabled(true);
      state.setWPPath(path);
      wpDataService.setState(state);
    }
  }

  private static void showWPConfigurationPanel(Project project) {
    // This runs inside a background read action, so the dialog goes to the UI thread through
    // invokeLater; reset is overridden so the dialog opens with the enable checkbox already
    // ticked.
    ApplicationManager.getApplication().invokeLater(() -> PhpUiUtil.editConfigurable(project, new WPConfigurable(project) {
      @Override
      public void reset() {
        myEnabledCheckBox.setSelected(true);
        updateSettingsPanelEnabled();
      }
    }));
  }

  @Nullable
  private static VirtualFile getWPRoot(@NotNull VirtualFile module) {
    VirtualFile wpExtensionDirectory = null;
    VirtualFile parent = module.getParent();
    if (parent == null) return null;
    if (!WP_EXTENSION_DIRECTORY_NAMES.contains(parent.getName())) {
      parent = parent.getParent();
      if (parent != null && WP_EXTENSION_DIRECTORY_NAMES.contains(parent.getName())) {
        wpExtensionDirectory = parent;
      }
    }
    else {
      wpExtensionDirectory = parent;
    }
    if (wpExtensionDirectory == null) return null;
    VirtualFile wpExtensionDirectoryParent = wpExtensionDirectory.getParent();
    if (wpExtensionDirectoryParent == null) return null;
    VirtualFile wpRoot = wpExtensionDirectoryParent.getParent();
    return wpRoot == null || WPUtil.validateWPFolder(wpRoot.getPath()) != null ? null : wpRoot;
  }

  /**
   * Detects a WP module by the "type" and "keywords" of the main composer.json or by the installed packages.
   */
  @Nullable
  private static VirtualFile getWpModuleByComposerJson(@NotNull Project project) {
    var composerData = ComposerConfigManager.getInstance(project);
    var file = composerData.getMainConfig();
    if (file == null) return null;
    // A parse error lands in the catch and yields null; an absent "type" or "keywords" field is skipped.
    try {
      var text = VirtualFileUtil.readText(file);
      var data = JsonParser.parseString(text).getAsJsonObject();

      // The type must match one of the two values exactly; a type that is not a string throws, and
      // the catch turns that into null.
      var type = data.has("type") ? data.get("type").getAsString() : null;
      if (ContainerUtil.exists(COMPOSER_TYPES, t -> t.equals(type))) return file;

      // A keyword that is not a string makes getAsString throw, which also ends in null.
      var keywords = data.has("keywords") ? data.get("keywords").getAsJsonArray() : new JsonArray();
      for (var k : keywords) {
        if (ContainerUtil.exists(COMPOSER_KEYWORDS, w -> w.equals(k.getAsString()))) return file;
      }

      // The last check compares the names of installed Composer packages with COMPOSER_LIB_NAMES.
      var libraries = ComposerInstalledPackagesService.getAllInstalledPackages(project);
      for (var lib : libraries) {
        if (ContainerUtil.exists(COMPOSER_LIB_NAMES, w -> w.equals(lib.name()))) return file;
      }
    }
    catch (Exception e) {
      return null;
    }
    return null;
  }

  @Nullable
  public static VirtualFile getWPModule(@NotNull Project project) {
    WPDetectionResult result = getWPDetectionResult(project);
    return result != null ? result.module() : null;
  }

  @Nullable
  private static WPDetectionResult getWPDetectionResult(@NotNull Project project) {
    PsiSearchHelper searchHelper = PsiSearchHelper.getInstance(project);
    GlobalSearchScope scope = GlobalSearchScope.getScopeRestrictedByFileTypes(GlobalSearchScope.projectScope(project), PhpFileType.INSTANCE);
    // The search runs only when the index reports FEW_OCCURRENCES; zero or too many matches both
    // give null without scanning any file.
    PsiSearchHelper.SearchCostResult cost = searchHelper.isCheapEnoughToSearch(HEADER_COMMENT_ELEMENTS_TEXT, scope, null);
    if (cost != PsiSearchHelper.SearchCostResult.FEW_OCCURRENCES) {
      return null;
    }
    WPSearchProcessor processor = new WPSearchProcessor(project);
    // Only candidate files whose comments hold the words are visited; the processor always returns
    // true, so the scan never stops early.
    searchHelper.processCandidateFilesForText(scope, UsageSearchContext.IN_COMMENTS, true, HEADER_COMMENT_ELEMENTS_TEXT, processor);
    return processor.getResult();
  }

  /**
   * A file counts only if it is PHP, its first PSI child starts with "<?php", it has a valid
   * header, and it does not look like a Joomla plugin.
   */
  private static boolean isModuleFile(@Nullable PsiFile file) {
    if (!(file instanceof PhpFile)) {
      return false;
    }
    PhpFile phpFile = (PhpFile)file;
    PsiElement element = phpFile.getFirstPsiChild();
    if (element == null) {
      return false;
    }
    String text = element.getText();
    if (text == null || !text.startsWith("<?php")) {
      return false;
    }
    return hasProperHeader(element) && !isProbablyJoomlaPlugin(phpFile);
  }

  /**
   * First walks the children of the first element after its first child, then the siblings that
   * follow it. The flags are kept across both walks, so only the first doc comment and the first
   * C-style comment are tested.
   */
  private static boolean hasProperHeader(PsiElement element) {
    PsiElement elementChild = element.getFirstChild();
    Ref<Boolean> isCCommentShown = new Ref<Boolean>(false);
    Ref<Boolean> isPhpDocShown = new Ref<Boolean>(false);
    if (elementChild != null) {
      elementChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementChild, true);
      while (elementChild != null) {
        Boolean checkResult = checkElement(elementChild, isPhpDocShown, isCCommentShown);
        if (checkResult != null) {
          return checkResult;
        }
        elementChild = PhpPsiUtil.getNextSiblingIgnoreWhitespace(elementChild, true);
      }
    }
    // When both kinds of comment were already used up in the first walk, no later comment can be
    // the header.
    if (isCCommentShown.get() && isPhpDocShown.get()) return false;
    element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
    while (element != null) {
      Boolean checkResult = checkElement(element, isPhpDocShown, isCCommentShown);
      if (checkResult != null) {
        return checkResult;
      }
      element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
    }
    return false;
  }

  /**
   * Example: foo.php next to foo.xml whose root tag is <extension> is treated as Joomla and
   * rejected.
   */
  private static boolean isProbablyJoomlaPlugin(PhpFile phpFile) {
    PsiDirectory directory = phpFile.getParent();
    if (directory == null) {
      return false;
    }
    String phpFileNameWOExt = phpFile.getVirtualFile().getNameWithoutExtension();
    PsiFile xmlFile = directory.findFile(phpFileNameWOExt + ".xml");
    if (!(xmlFile instanceof XmlFile)) {
      return false;
    }
    XmlTag root = ((XmlFile)xmlFile).getRootTag();
    return root != null && "extension".equals(root.getName());
  }

  @Nullable
  private static Boolean checkElement(PsiElement sibling, Ref<Boolean> isPhpDocShown, Ref<Boolean> isCCommentShown) {
    if (sibling instanceof PsiComment) {
      if (sibling instanceof PhpDocComment) {
        if (isPhpDocShown.get()) {
          return false;
        }
        isPhpDocShown.set(true);

        if (isHeaderComment(sibling)) {
          return true;
        }
      }
      else {
        IElementType type = ((PsiComment)sibling).getNode().getElementType();
        if (type == PhpTokenTypes.C_STYLE_COMMENT) {
          if (isCCommentShown.get()) {
            return false;
          }
          isCCommentShown.set(true);

          if (isHeaderComment(sibling)) {
            return true;
          }
        }
      }
    }
    else {
      return false;
    }
    return null;
  }

  /**
   * The match is case-sensitive and uses plain substrings, so the labels may be in any order.
   */
  private static boolean isHeaderComment(PsiElement element) {
    String text = element.getText();
    for (String keyElement : HEADER_ELEMENTS) {
      if (!text.contains(keyElement)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects matching files during the candidate scan; both result fields are read and written
   * only while holding myLock.
   */
  private static final class WPSearchProcessor implements Processor<VirtualFile> {

    private final PsiManager psiManager;
    private final Object myLock = new Object();
    /**
     * myModule is the first matching file processed; myRootModule is the first one that sits
     * inside a WordPress install getWPRoot accepts.
     */
    private VirtualFile myModule;
    private VirtualFile myRootModule;

    private WPSearchProcessor(Project project) {
      psiManager = PsiManager.getInstance(project);
    }

    @Override
    public boolean process(VirtualFile file) {
      PsiFile psiFile = psiManager.findFile(file);
      if (WPModuleDetectionManager.isModuleFile(psiFile)) {
        VirtualFile root = getWPRoot(file);
        synchronized (myLock) {
          if (myModule == null) {
            myModule = file;
          }
          if (root != null && myRootModule == null) {
            myRootModule = file;
          }
        }
      }
      return true;
    }

    @Nullable
    private WPDetectionResult getResult() {
      synchronized (myLock) {
        // A module inside a recognised install is preferred, so enableWPSupport can derive its
        // path from the module.
        VirtualFile module = myRootModule != null ? myRootModule : myModule;
        return module != null ? new WPDetectionResult(module) : null;
      }
    }
  }

  /**
   * The module is either the PHP file with the header or the main composer.json file.
   */
  private record WPDetectionResult(@NotNull VirtualFile module) {}
}
