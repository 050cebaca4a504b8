/*
 * Checks the utility library piece by piece. It covers number formatting, JSON encoding through
 * Encodable and reading back through decoders, the global service registry, the size-limited LRU
 * cache, XML text handling and the SQL script runner on an in-memory H2 database. Each test builds
 * its own inputs. The exception is the service registry, which is process-wide, so the Service
 * registered at the end of serviceRegistry stays registered afterwards.
 */
package de.ralrolix.kotlinutil

import de.ralrolix.kotlinbase.Encodable
import de.ralrolix.kotlinbase.Encoder
import de.ralrolix.kotlinutil.jdbc.ScriptRunner
import java.sql.DriverManager
import java.sql.SQLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class UtilTest {
    @Test
    fun simpleFormatting() {
        // The decimal separator follows the default locale.
        fun format(text: String) = text.replace(',', '.')
        // The expected strings show three ranges: 999.4 m rounds to whole metres, 1234 m shows one
        // decimal in km ("1.2 km"), and 12345 m shows whole km ("12 km").
        assertEquals("999 m", SimpleFormatting.formatDistanceInMeters(999.4))
        assertEquals("1.2 km", format(SimpleFormatting.formatDistanceInMeters(1234.0)))
        assertEquals("12 km", SimpleFormatting.formatDistanceInMeters(12345.0))
        assertEquals("59 s", SimpleFormatting.formatDurationInSeconds(59))
        // 90 s is expected as "2 min", so a half minute rounds up. 7190 s is 1 h 59.8 min and is
        // expected as "2 h 0 min", so the minutes are rounded before the hours are split off.
        assertEquals("2 min", SimpleFormatting.formatDurationInSeconds(90))
        assertEquals("1 h 2 min", SimpleFormatting.formatDurationInSeconds(3690))
        assertEquals("2 h 0 min", SimpleFormatting.formatDurationInSeconds(7190))
        // 1024 bytes still shows as bytes, and 1536 = 1.5 × 1024 shows as "1.5 KB", so the units
        // step by 1024 and KB starts above 1024.
        assertEquals("1024 B", SimpleFormatting.formatFileSize(1024))
        assertEquals("1.5 KB", format(SimpleFormatting.formatFileSize(1536)))
        assertEquals("3 MB", SimpleFormatting.formatFileSize(3L * 1048576))
        assertEquals("2 GB", SimpleFormatting.formatFileSize(2L * 1073741824))
    }

    /**
     * One field of each kind the test reads back: a string, a nullable number, a list of strings
     * and a list of nested Encodable items.
     */
    private class Item(val name: String, val count: Int?, val tags: List<String>, val children: List<Item>) : Encodable {
        override fun encode(encoder: Encoder) {
            encoder.put("name", name)
            encoder.put("count", count)
            encoder.put("tags", tags)
            encoder.put("children", children)
        }
    }

    @Test
    fun jsonEncodeAndDecode() {
        val item = Item("a", 3, listOf("x", "y"), listOf(Item("b", null, emptyList(), emptyList())))
        // Goes through the JSON text and parses it again, so the decoder reads what a stored or
        // sent copy would hold, not the objects in memory.
        val decoder = item.json().toString().toJSONObject().asDecoder()
        assertEquals("a", decoder.string("name"))
        assertEquals(3, decoder.optInt("count"))
        assertEquals(listOf("x", "y"), decoder.stringList("tags"))
        val child = decoder.objectList("children").single()
        assertEquals("b", child.string("name"))
        // A null count reads back as null through optInt, and a key that was never written gives a
        // null sub-decoder.
        assertNull(child.optInt("count"))
        assertNull(child.optObjectDecoder("missing"))

        val array = """[{"a": 1}, 2, {"a": 2.9}, {"a": "1.5"}]""".toJSONArray()
        // mapObjects passes over the bare 2. intOrNull turns 1 into 1 and 2.9 into 2, and gives
        // nothing for the string "1.5", so two values remain. doubleOrNull gives 1.0 and 2.9 the
        // same way.
        assertEquals(listOf(1, 2), array.mapObjects { it.intOrNull("a") })
        assertEquals(listOf(1.0, 2.9), array.mapObjects { it.doubleOrNull("a") })
    }

    private class Service

    @Test
    fun serviceRegistry() {
        val service = Service()
        ServiceRegistry.register(service)
        // An instance registered without a type is found both by its KClass and by the reified
        // type.
        assertSame(service, ServiceRegistry[Service::class])
        assertSame(service, ServiceRegistry.getOptional<Service>())
        ServiceRegistry.remove<Service>()
        assertNull(ServiceRegistry.getOptional<Service>())
        // After removal the optional lookup gives null, while indexing by class throws
        // ServiceNotAvailableException.
        assertThrows(ServiceNotAvailableException::class.java) { ServiceRegistry[Service::class] }

        ServiceRegistry.register(Service::class.java, service)
        assertSame(service, Service::class.java.shared())
        assertNull(ServiceRegistry.getOptional<Service>())
    }

    @Test
    fun lruCacheEvictsLeastRecentlyUsed() {
        val disposed = mutableListOf<Any>()
        // Each value's size is its string length and the limit is 10. The disposal callback
        // records the evicted key and returns null.
        val cache = LRUCache<String>({ it.length.toLong() }, 10, { key, _ -> disposed += key; null }, false)
        cache["a"] = "1234"
        cache["b"] = "1234"
        cache["c"] = "xx"
        // Putting "1234" under "c" replaces "xx", so the total is 4 + 4 + 4 = 12, not 14. Reading
        // "a" on the next line makes it the most recently used, which leaves "b" as the oldest.
        cache["c"] = "1234" // replacing does not count the old size
        cache["a"]
        // The limit is enforced here: dropping "b" brings 12 down to 8, at most 10, so only "b" is
        // disposed. The remaining keys are listed oldest first: "c", then "a".
        cache.ensureSizeLimit()
        assertEquals(listOf("b"), disposed)
        assertEquals(listOf("c", "a"), cache.keys.toList())
        assertEquals("1234", cache["a"])
    }

    @Test
    fun simpleXMLElementTextBeforeAChildStaysWithTheParent() {
        // Text before and after the child both belong to the root and are joined ("x" + "z"),
        // while the child keeps its own "y".
        val root = SimpleXMLElement.parse("<a>x<b>y</b>z</a>".byteInputStream())
        assertEquals("xz", root.text)
        assertEquals("y", root.child("b")!!.text)
    }

    @Test
    fun scriptRunner() {
        // The in-memory H2 database lives only as long as this connection, so every run starts
        // empty.
        DriverManager.getConnection("jdbc:h2:mem:scriptRunner").use { connection ->
            ScriptRunner(connection).runScript(
                """
                -- tracks
                CREATE TABLE t (id INT,
                  name VARCHAR(20));
                INSERT INTO t VALUES (1, 'a');
                INSERT INTO t VALUES (2, 'b');
                SELECT * FROM t;
                INSERT INTO t VALUES (3, 'c')
                """.trimIndent()
            )
            connection.createStatement().use { statement ->
                val result = statement.executeQuery("SELECT COUNT(*) FROM t")
                result.next()
                // Two rows: statements end at a semicolon, so the last INSERT, which has none, is
                // not run. The leading comment, the statement split over two lines and the SELECT
                // do not stop the script.
                assertEquals(2, result.getInt(1))
            }
            // A statement that fails in the database reaches the caller as an SQLException.
            assertThrows(SQLException::class.java) { ScriptRunner(connection).runScript("SELECT * FROM missing;") }
        }
    }
}
