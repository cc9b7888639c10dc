/*
 * Reads a JSON object from a file into a DaemonConfig and builds the typed keys used to look
 * values up in it. Loading never throws: a missing file or any read or parse failure falls back to
 * EmptyConfig, so every key then yields its default.
 */
package com.jetbrains.app.daemon.config

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private val LOG = Logger.tag("config")

public fun <T : Any> configKey(key: String, serializer: DeserializationStrategy<T>, defaultValue: T): DaemonConfigKey<T> =
  DaemonConfigKey(key, serializer, defaultValue)

public fun loadJsonConfig(path: Path): DaemonConfig =
  try {
    val json = Json.decodeFromString(JsonObject.serializer(), path.readText())
    JsonDaemonConfig(json).also {
      LOG.info("Loaded config from $path")
    }
  } catch (e: NoSuchFileException) {
    // A missing file is an expected case and is only logged at debug level.
    LOG.debug("No config file found at $path, using default config")
    EmptyConfig
  } catch (t: Throwable) {
    LOG.warn("Failed to load config from $path, using default config", t)
    EmptyConfig
  }
