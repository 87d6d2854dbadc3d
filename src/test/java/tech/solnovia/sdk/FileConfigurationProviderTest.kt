/*
 * Tests FileConfigurationProvider's use of xpoint/configuration.json under user.home. Each test
 * points user.home at a temporary folder and restores the real home afterwards. One test checks
 * that a non-null constructor argument beats the stored value while null arguments fall back to
 * the file. The other checks that setters write a file that a later provider reads.
 */
package tech.solnovia.sdk

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileConfigurationProviderTest {
    @get:Rule
    val home = TemporaryFolder()
    /**
     * This is read when the instance is built, before pointHome runs, so it holds the real home.
     */
    private val originalHome = System.getProperty("user.home")

    @Before
    fun pointHome() {
        System.setProperty("user.home", home.root.path)
    }

    @After
    fun restoreHome() {
        System.setProperty("user.home", originalHome)
    }

    @Test
    fun storedValuesAreReadAndConstructorValuesWin() {
        File(home.root, "xpoint/configuration.json").apply { parentFile.mkdirs() }
            .writeText("""{"client":"stored","userId":"u1","customData":"data"}""")
        // client is given, userId is null and gameUrl is "url": the stored "stored" loses to
        // "given", the stored "u1" fills userId, and gameUrl comes from the argument.
        val provider = FileConfigurationProvider("given", null, "url")
        assertEquals("given", provider.client)
        assertEquals("u1", provider.userId)
        assertEquals("url", provider.gameUrl)
        assertEquals("data", provider.customData)
    }

    @Test
    fun setterWritesTheFileThatANewProviderReads() {
        // No file exists yet, so customData starts as null.
        val first = FileConfigurationProvider(null, null, null)
        assertNull(first.customData)
        first.customData = "saved"
        first.userId = "u2"
        // A new instance shares nothing with first except the file, so its values prove that the
        // setters wrote through.
        val second = FileConfigurationProvider(null, null, null)
        assertEquals("saved", second.customData)
        assertEquals("u2", second.userId)
    }
}
