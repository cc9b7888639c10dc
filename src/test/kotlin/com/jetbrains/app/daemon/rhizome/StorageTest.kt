/*
 * Checks that the daemon's JSON storage saves durable entities carrying daemonStorageKey to a file
 * and loads them back in a later run. Each run wraps its block in withDaemonJsonStorage with a 10
 * ms save debounce. writeNotes creates a mix of entities that should and should not be saved, then
 * waits until the file appears. Between runs, dropLeftovers clears the in-memory entities, so
 * anything seen later must have come from the file. A schema version change or a truncated file
 * must load as empty.
 */
package com.jetbrains.app.daemon.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import fleet.kernel.change
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Durable owner with a required name, referenced from StoredNote.
 */
class StoredOwner(override val eid: EID) : Entity {
  val name: String by nameAttr

  companion object : DurableEntityType<StoredOwner>(StoredOwner::class, ::StoredOwner) {
    val nameAttr = requiredValue("name", String.serializer())
  }
}

class StoredNote(override val eid: EID) : Entity {
  val title: String by titleAttr
  val tags: Set<String> by tagsAttr
  val owner: StoredOwner? by ownerAttr

  companion object : DurableEntityType<StoredNote>(StoredNote::class, ::StoredNote) {
    /**
     * Title is unique, so at most one note per title.
     */
    val titleAttr = requiredValue("title", String.serializer(), Indexing.UNIQUE)
    val tagsAttr = manyValues("tags", String.serializer())
    val ownerAttr = optionalRef<StoredOwner>("owner")
  }
}

/**
 * A plain EntityType rather than a DurableEntityType; its title must never reach the file.
 */
class UnsavedNote(override val eid: EID) : Entity {
  companion object : EntityType<UnsavedNote>(UnsavedNote::class, ::UnsavedNote) {
    val titleAttr = requiredValue("title", String.serializer())
  }
}

class StorageTest {
  /**
   * JUnit gives each test a new folder, so every test starts without a db.json.
   */
  @TempDir
  lateinit var dir: Path

  private val dbPath: Path get() = dir.resolve("db.json")

  @AfterEach
  fun dropLeftovers() = runBlocking {
    change {
      (StoredNote.all() + StoredOwner.all() + UnsavedNote.all()).forEach { delete(it) }
    }
  }

  private fun <T> run(block: suspend () -> T): T = runBlocking {
    // The 10 ms debounce lets the save come soon after a change.
    withDaemonJsonStorage(dbPath, daemonStorageKey, autoSaveDebounceMs = 10) { block() }
  }

  private fun writeNotes() = run {
    change {
      val owner = StoredOwner.new {
        it[StoredOwner.nameAttr] = "ann"
        // The daemon's storage key marks the owner for saving.
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
      StoredNote.new {
        this[StoredNote.titleAttr] = "kept"
        this[StoredNote.tagsAttr] = setOf("a", "b")
        this[StoredNote.ownerAttr] = owner
        this[Durable.storageKeyAttr] = daemonStorageKey
      }
      StoredNote.new {
        it[StoredNote.titleAttr] = "elsewhere"
        // Durable, but under a different key, so it must stay out of the file.
        it[Durable.storageKeyAttr] = StorageKey("other")
      }
      UnsavedNote.new { it[UnsavedNote.titleAttr] = "transient" }
    }
    // Saved a debounce after the change, while the run still goes on.
    withTimeout(5_000) {
      // Polls every 10 ms for up to five seconds until the debounced save has written the file.
      while (!dbPath.exists()) delay(10)
    }
  }

  @Test
  fun `durable entities of the daemon's key are read back from the file in the next run, others are not`() {
    writeNotes()
    // Empties memory, so the next run can see only what the file holds.
    dropLeftovers()

    val (titles, tags, owner) = run {
      val note = StoredNote.single()
      // single() also asserts that exactly one StoredNote was loaded.
      Triple(StoredNote.all().map { it.title }, note.tags, note.owner?.name)
    }
    assertEquals(listOf("kept"), titles)
    assertEquals(setOf("a", "b"), tags)
    assertEquals("ann", owner)
    val saved = dbPath.readText()
    // Neither the note under the other key nor the non-durable note is in the file.
    assertTrue("elsewhere" !in saved && "transient" !in saved, saved)
  }

  @Test
  fun `a corrupt file or one of another schema version gives an empty start`() {
    writeNotes()
    val saved = dbPath.readText()
    dropLeftovers()

    // The same content with a different schema version is not loaded.
    dbPath.writeText(saved.replace("\"@schemaVersion\":1", "\"@schemaVersion\":2"))
    assertEquals(emptySet(), run { StoredNote.all() })

    // Half the file is invalid JSON and loads as empty instead of failing.
    dbPath.writeText(saved.take(saved.length / 2))
    assertEquals(emptySet(), run { StoredNote.all() })
  }
}
