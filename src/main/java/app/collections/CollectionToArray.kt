/*
 * Copies a collection's elements into an array by walking its iterator, and does not rely on the
 * reported size being accurate. Both functions size the array from size and fill it from the
 * iterator. When the iterator yields more than expected, the array grows by about half; when it
 * yields fewer, the array is trimmed. toArrayTyped reuses the caller's array when it is large
 * enough and marks the end of the data with null.
 */
package app.collections

import java.lang.reflect.Array as ReflectArray

object CollectionToArray {
    /**
     * One shared zero-length array is returned for every empty input.
     */
    private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            return EMPTY_ARRAY
        }
        val iterator = collection.iterator()
        // The iterator can disagree with size, for example if the collection changed after size
        // was read.
        if (!iterator.hasNext()) {
            return EMPTY_ARRAY
        }
        var result = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            result[i] = iterator.next()
            if (++i >= result.size) {
                if (!iterator.hasNext()) {
                    return result
                }
                // For i = 4 this gives (13) ushr 1 = 6. When newCapacity is not above i, the
                // branch below caps the length at Integer.MAX_VALUE - 2.
                val newCapacity: Int = (i * 3 + 1).ushr(1)
                if (newCapacity <= i) { // integer overflow
                    if (i >= Integer.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    result = result.copyOf(Integer.MAX_VALUE - 2)
                } else {
                    result = result.copyOf(newCapacity)
                }
            } else if (!iterator.hasNext()) {
                // The iterator ended early: if size was 5 but only 3 elements came, the result has
                // length 3.
                return result.copyOf(i)
            }
        }
    }

    fun toArrayTyped(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            if (array.isNotEmpty()) {
                // A null at index 0 tells the caller that the reused array holds no elements.
                array[0] = null
            }
            return array
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }

        var result: Array<Any?>
        // A new array is built with the caller's component type, so the result keeps that runtime
        // type.
        if (size <= array.size) {
            result = array
        } else {
            @Suppress("UNCHECKED_CAST")
            result = (ReflectArray.newInstance(array.javaClass.componentType, size) as Array<Any?>)
        }
        var i = 0
        while (true) {
            result[i] = iterator.next()
            if (++i >= result.size) {
                if (!iterator.hasNext()) {
                    return result
                }
                val newCapacity: Int = (i * 3 + 1).ushr(1)
                if (newCapacity <= i) { // integer overflow
                    if (i >= Integer.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    result = result.copyOf(Integer.MAX_VALUE - 2)
                } else {
                    result = result.copyOf(newCapacity)
                }
            } else if (!iterator.hasNext()) {
                if (result === array) {
                    // The null follows the last element; slots after it keep their earlier
                    // contents.
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }
}
