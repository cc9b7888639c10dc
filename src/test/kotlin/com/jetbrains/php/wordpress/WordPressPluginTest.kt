/*
 * Checks the WordPress plug-in's entry points against temporary folders: the plug-in generator and
 * its wizard form, the settings page, module detection by header or composer.json, folder
 * validation, notifications, the exclusion list and the hook-name matcher. wordPressInstall builds
 * a site with wp-admin and wp-includes, and each test makes a new Project on its own folder.
 * Detection runs only through WPModuleDetectionStartupActivity or WPModuleDetectionManager, so the
 * tests read the enabled state and path that these store in WPDataService.
 */
package com.jetbrains.php.wordpress

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.php.wordpress.exclusion.WordPressExclusionProvider
import com.jetbrains.php.wordpress.generation.WPProjectGenerator
import com.jetbrains.php.wordpress.generation.WPProjectGeneratorSettings
import com.jetbrains.php.wordpress.hooks.AsciiSubstringSetMatcher
import com.jetbrains.php.wordpress.init.WPModuleDetectionManager
import com.jetbrains.php.wordpress.init.WPModuleDetectionStartupActivity
import com.jetbrains.php.wordpress.settings.WPConfigurable
import com.jetbrains.php.wordpress.settings.WPDataService
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import java.util.function.Function
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WordPressPluginTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * The message that validateWPFolder returns for a folder that is not a WordPress install.
   */
  private val invalidFolderMessage = WPBundle.message("wp.settings.validate.directory.message")

  /**
   * Both folders are needed: the validation test shows that deleting wp-includes makes the site
   * invalid.
   */
  private fun wordPressInstall(): Path = tmp.resolve("site").also {
    Files.createDirectories(it.resolve("wp-admin"))
    Files.createDirectories(it.resolve("wp-includes"))
  }

  private fun write(file: Path, text: String): Path {
    Files.createDirectories(file.parent)
    return Files.writeString(file, text)
  }

  private fun header(name: String) =
    "/**\n * Plugin Name: $name\n * Plugin URI: https://example.org\n * Description: d\n * Author: a\n * Version: 1.0\n */\n"

  private fun enabledState(path: Path) = WPDataService.State().apply { isEnabled = true; setWPPath(path.toString()) }

  /**
   * The base folder must exist, or findFileByPath returns null and !! throws.
   */
  private fun generate(folder: Path, state: WPDataService.State): Project {
    val project = Project(folder)
    val baseDir = LocalFileSystem.getInstance().findFileByPath(folder.toString())!!
    WPProjectGenerator().generateProject(project, baseDir, WPProjectGeneratorSettings(state), object : Module {})
    return project
  }

  private fun detect(folder: Path): Project = Project(folder).also { WPModuleDetectionStartupActivity().runActivity(it) }

  @Test
  fun `generator makes the main plugin file from the template, stores the settings and opens the file`() {
    val folder = Files.createDirectories(tmp.resolve("my-plugin"))
    val state = enabledState(wordPressInstall())
    val project = generate(folder, state)
    val mainFile = folder.resolve("my-plugin.php")
    // The main file and the plugin name come from the folder name: my-plugin gives my-plugin.php
    // and "My Plugin".
    assertTrue(Files.readString(mainFile).startsWith("<?php\n/**\n * Plugin Name: My Plugin\n"))
    assertEquals(listOf(mainFile), project.openFiles.map { it.toNioPath() })
    // The generator stores the state that was passed in as the project's WordPress settings.
    assertEquals(state, WPDataService.getInstance(project).state)
  }

  @Test
  fun `generator shows the error dialog when the main file cannot be written`() {
    val folder = Files.createDirectories(tmp.resolve("v2Beta"))
    // The folder name v2Beta maps to v2-beta.php; a dangling symlink already has that name, so the
    // generator cannot write the file.
    Files.createSymbolicLink(folder.resolve("v2-beta.php"), tmp.resolve("missing"))
    val project = generate(folder, enabledState(tmp))
    // The failure is shown as an error dialog with this title and prefix, and no file is opened.
    assertTrue(Messages.getShownErrors().last().startsWith("Create WordPress Plugin: Error creating WordPress plugin: "))
    assertEquals(emptyList(), project.openFiles)
  }

  @Test
  fun `wizard form starts at the last path, reports edits and validates the folder`() {
    val site = wordPressInstall()
    // This folder has wp-includes but no wp-admin, so validation fails on it.
    val noAdmin = Files.createDirectories(tmp.resolve("no-admin/wp-includes")).parent
    WPDataService.getInstance(Project(tmp)).state = enabledState(noAdmin)
    val peer = WPProjectGenerator().createPeer()
    val states = mutableListOf<Boolean>()
    peer.addSettingsStateListener { states += it }
    val field = textFields(peer.component).single()
    assertEquals(noAdmin.toString(), field.text)
    // The form starts with the stored path and reports it as invalid.
    assertEquals(invalidFolderMessage, peer.validate()?.message)

    field.text = site.toString()
    // Editing the field notifies the listener, and the last state reported is true for a valid
    // install.
    assertEquals(true, states.last())
    assertNull(peer.validate())
    val settings = peer.settings.wpState
    assertTrue(settings.isEnabled)
    assertEquals(site.toString(), settings.wpPath)
  }

  @Test
  fun `a settings page just reset with no stored path is not modified, an edited one is`() {
    val page = WPConfigurable(Project(tmp))
    val field = textFields(page.createComponent()).single()
    page.reset()
    assertFalse(page.isModified)
    field.text = tmp.toString()
    assertTrue(page.isModified)
  }

  /**
   * Collects text fields depth-first through nested containers.
   */
  private fun textFields(component: Container): List<JTextField> =
    component.components.flatMap { if (it is JTextField) listOf(it) else if (it is Container) textFields(it) else emptyList() }

  @Test
  fun `detection finds a plugin by its header comment and enables support with the WordPress folder`() {
    val site = wordPressInstall()
    val plugin = site.resolve("wp-content/plugins/hello")
    // A line comment before the header doc comment does not stop detection; late.php, whose header
    // comes after code, does not count.
    val mainFile = write(plugin.resolve("hello.php"), "<?php\n// Hello\n" + header("Hello") + "echo 1;\n")
    write(plugin.resolve("late.php"), "<?php\necho 1;\n" + header("Late"))
    val project = detect(plugin)
    assertEquals(mainFile, WPModuleDetectionManager.getWPModule(project)?.toNioPath())
    val state = WPDataService.getInstance(project).state
    // Detection enables support and stores the site that holds the plugin as the WordPress path.
    assertTrue(state.isEnabled)
    assertEquals(site.toString(), state.wpPath)
  }

  @Test
  fun `header rules - opening tag first, first doc or C-style comment only, no Joomla plugin`() {
    fun module(name: String, vararg files: Pair<String, String>): Path? {
      val folder = tmp.resolve(name)
      files.forEach { (file, text) -> write(folder.resolve(file), text) }
      return WPModuleDetectionManager.getWPModule(Project(folder))?.toNioPath()
    }
    assertEquals(tmp.resolve("c/c.php"), module("c", "c.php" to "<?php\n/** other */\n" + header("C").replace("/**", "/*")))
    // Text before <?php means the file is not a plugin.
    assertNull(module("html", "html.php" to "<html><?php\n" + header("Html")))
    // A header in the second doc comment does not count.
    assertNull(module("second", "second.php" to "<?php\n/** first */\n" + header("Second")))
    // An XML extension manifest of type plugin in the folder rules the module out.
    assertNull(module("joomla", "j.php" to "<?php\n" + header("J"), "j.xml" to "<extension type=\"plugin\"/>"))
  }

  @Test
  fun `detection falls back to composer json - a theme by its type, a plugin by its keywords`() {
    val site = wordPressInstall()
    val theme = site.resolve("wp-content/themes/twenty")
    // Without a PHP header, a composer.json of type wordpress-theme enables support.
    write(theme.resolve("composer.json"), """{"type": "wordpress-theme"}""")
    val themeState = WPDataService.getInstance(detect(theme)).state
    assertTrue(themeState.isEnabled)
    assertEquals(site.toString(), themeState.wpPath)

    val plugin = site.resolve("wp-content/mu-plugins/tagged")
    // A library whose keywords include wp counts as a plugin; one whose keywords hold only php
    // does not.
    write(plugin.resolve("composer.json"), """{"type": "library", "keywords": ["php", "wp"]}""")
    assertEquals(site.toString(), WPDataService.getInstance(detect(plugin)).state.wpPath)

    val library = site.resolve("wp-content/plugins/library")
    write(library.resolve("composer.json"), """{"type": "library", "keywords": ["php"]}""")
    assertFalse(WPDataService.getInstance(detect(library)).isEnabled)
  }

  @Test
  fun `WordPress folder validation and notifications`() {
    val site = wordPressInstall()
    assertNull(WPUtil.validateWPFolder(site.toString()))
    // A blank path is invalid.
    assertEquals(invalidFolderMessage, WPUtil.validateWPFolder(" "))
    assertTrue(WPUtil.isValid(enabledState(site)))
    Files.delete(site.resolve("wp-includes"))
    assertEquals(invalidFolderMessage, WPUtil.validateWPFolder(site.toString()))
    assertFalse(WPUtil.isValid(enabledState(site)))
    // A state that is not enabled counts as valid even when its path is not.
    assertTrue(WPUtil.isValid(WPDataService.State().apply { setWPPath(site.toString()) }))

    val action = object : AnAction() {}
    // With a null project, the Function maps the notification to its one action.
    WPUtil.notifyGlobally(null, "Title", "Text", NotificationType.WARNING, Function { action })
    val notification = Notification.getPosted().last()
    assertEquals(listOf("WordPress", "Title", "Text"), listOf(notification.groupId, notification.title, notification.content))
    assertEquals(listOf(action), notification.actions)
    // The posted notification is in the WordPress group and is a suggestion.
    assertTrue(notification.isSuggestionType)
  }

  @Test
  fun `exclusion provider lists the wp-content folders for WordPress`() {
    val folders = WordPressExclusionProvider().getExclusionDirectories(Project(tmp))
    // Exactly ten folders, all under wp-content/.
    assertEquals(10, folders.size)
    assertTrue(folders.containsAll(listOf("wp-content/uploads", "wp-content/cache", "wp-content/tmp")))
    assertTrue(folders.all { it.startsWith("wp-content/") })
  }

  @Test
  fun `matcher finds any pattern ignoring ASCII case and refuses non-ASCII patterns`() {
    // The empty pattern does not make every text match, as the false result for the third text
    // shows.
    val matcher = AsciiSubstringSetMatcher.create(listOf("do_action", "", "add_filter", "action"))
    // Matching ignores ASCII case: ADD_FILTER matches add_filter.
    assertTrue(matcher.containsAny("<?php ADD_FILTER('init', 'f');"))
    // A pattern matches anywhere inside a word: action is found in my_action.
    assertTrue(matcher.containsAny("my_action"))
    // Split words and the non-ASCII ä do not match.
    assertFalse(matcher.containsAny("add_filte r acti-on äction"))
    assertFalse(AsciiSubstringSetMatcher.create(emptyList()).containsAny("action"))
    // A pattern with a non-ASCII character is rejected with IllegalArgumentException.
    assertThrows<IllegalArgumentException> { AsciiSubstringSetMatcher.create(listOf("add_action", "tëst")) }
  }
}
