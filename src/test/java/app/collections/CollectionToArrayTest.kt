/*
 * Checks that CollectionToArray copies what a collection's iterator yields, not what its size
 * claims, using reporting() collections whose size disagrees with their items. toArrayTyped must
 * fill the caller's array in place when the items fit, and otherwise allocate a new array of the
 * same runtime type.
 */
package app.collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {

    /** A collection whose size reports another count than its iterator yields. */
    private fun reporting(size: Int, vararg items: String) = object : AbstractCollection<String>() {
        override val size = size
        override fun iterator() = items.iterator()
    }

    @Test
    fun toArrayFollowsWhatTheIteratorYields() {
        // An empty list and an empty set give the very same array instance.
        assertSame(CollectionToArray.toArray(emptyList<Any>()), CollectionToArray.toArray(emptySet<Any>()))
        assertEquals(0, CollectionToArray.toArray(reporting(2)).size)
        assertArrayEquals(arrayOf("a", "b"), CollectionToArray.toArray(listOf("a", "b")))
        // Size 5 with three items yields three elements, and size 2 with four items yields four.
        assertArrayEquals(arrayOf("a", "b", "c"), CollectionToArray.toArray(reporting(5, "a", "b", "c")))
        assertArrayEquals(arrayOf("a", "b", "c", "d"), CollectionToArray.toArray(reporting(2, "a", "b", "c", "d")))
    }

    @Test
    fun toArrayTypedFillsTheGivenArrayOrANewOneOfItsType() {
        val given = arrayOf<Any?>("x", "y", "z")
        assertSame(given, CollectionToArray.toArrayTyped(emptyList<Any>(), given))
        assertNull(given[0])

        val roomy = arrayOf<Any?>("x", "y", "z", "w")
        assertSame(roomy, CollectionToArray.toArrayTyped(reporting(3, "a", "b"), roomy))
        // Two items in four slots: the items fill the start, the next slot is set to null, and the
        // last slot keeps "w".
        assertArrayEquals(arrayOf("a", "b", null, "w"), roomy)

        @Suppress("UNCHECKED_CAST")
        val small = arrayOfNulls<String>(1) as Array<Any?>
        val grown = CollectionToArray.toArrayTyped(reporting(2, "a", "b", "c"), small)
        assertEquals(Array<String>::class.java, grown.javaClass)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
    }
}
