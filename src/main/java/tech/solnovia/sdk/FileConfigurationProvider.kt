/*
 * Keeps the SDK configuration in an atomic reference backed by configuration.json in the xpoint
 * config directory. The starting value puts constructor arguments over whatever the file holds.
 * Each property setter builds a changed copy of the current snapshot, stores it and rewrites the
 * whole file.
 */
package tech.solnovia.sdk

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.AtomicReference
import tech.solnovia.freeze
import tech.solnovia.getConfigDirectory
import tech.solnovia.readTextFromFile
import tech.solnovia.writeTextIntoFile

internal class FileConfigurationProvider(
    client: String?,
    userId: String?,
    gameUrl: String?
) : ConfigurationProvider {

    private val configPath = getConfigDirectory("xpoint")
    private val configRef = AtomicReference<Config>(
        readTextFromFile("$configPath/configuration.json")?.let {
            Json.decodeFromString<Config>(it)
        }.let {
            // Constructor arguments take priority over stored values: passing client "a" when "b"
            // is on disk gives "a", and passing null keeps "b". customData and clientBrand come
            // only from the file.
            Config(
                client = client ?: it?.client,
                userId = userId ?: it?.userId,
                gameUrl = gameUrl ?: it?.gameUrl,
                customData = it?.customData,
                clientBrand = it?.clientBrand,
            ).freeze()
        }
    )
    private val config: Config get() = configRef.value

    /**
     * Writes out the current snapshot, not a value passed in by the caller, and replaces the whole
     * file.
     */
    private fun save() {
        val path = "$configPath/configuration.json"
        writeTextIntoFile(path, Json.encodeToString(config))
    }

    private fun setConfig(newConfig: Config) {
        configRef.value = newConfig.freeze()
        save()
    }

    override var client: String?
        get() = config.client
        set(value) {
            // copy keeps every other field of the current snapshot unchanged.
            setConfig(config.copy(client = value))
            save()
        }
    override var userId: String?
        get() = config.userId
        set(value) {
            setConfig(config.copy(userId = value))
            save()
        }
    override var gameUrl: String?
        get() = config.gameUrl
        set(value) {
            setConfig(config.copy(gameUrl = value))
            save()
        }
    override var customData: String?
        get() = config.customData
        set(value) {
            setConfig(config.copy(customData = value))
            save()
        }
    override var clientBrand: String?
        get() = config.clientBrand
        set(value) {
            setConfig(config.copy(clientBrand = value))
            save()
        }
}
