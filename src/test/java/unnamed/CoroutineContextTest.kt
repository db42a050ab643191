/*
 * Checks the element chain by fold order, lookup by key and removal. It uses two plain element
 * types with their own keys and an interceptor class that inherits ContinuationInterceptor's
 * shared key.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutineContextTest {
    private class Name(val name: String) : CoroutineContext.Element {
        override val key: CoroutineContext.Key<*>
            get() = Name

        companion object Key : CoroutineContext.Key<Name>
    }

    private class Id(val id: Int) : CoroutineContext.Element {
        override val key: CoroutineContext.Key<*>
            get() = Id

        companion object Key : CoroutineContext.Key<Id>
    }

    private class Interceptor : ContinuationInterceptor

    /**
     * Folding with list append returns the elements in fold order, oldest first.
     */
    private fun elements(context: CoroutineContext) =
        context.fold(emptyList<CoroutineContext.Element>()) { elements, element -> elements + element }

    @Test
    fun keepsOneElementPerKeyWithTheInterceptorLast() {
        val interceptor = Interceptor()
        val name = Name("main")
        val id = Id(1)
        val renamed = Name("player")
        val context = interceptor + name + id + renamed
        // Adding renamed drops the earlier Name, and the interceptor ends up last although it was
        // added first.
        assertEquals(listOf(id, renamed, interceptor), elements(context))
        assertSame(renamed, context[Name])
        assertSame(interceptor, context[ContinuationInterceptor])

        val another = Interceptor()
        // A second interceptor replaces the first under the shared key and still comes last.
        assertEquals(listOf(id, renamed, another), elements(context + another))
        assertSame(context, context + EmptyCoroutineContext)
        assertSame(name, EmptyCoroutineContext + name)
    }

    @Test
    fun removesByKey() {
        val name = Name("main")
        val id = Id(1)
        val interceptor = Interceptor()
        val context = name + id + interceptor
        assertEquals(listOf(name, interceptor), elements(context.minusKey(Id)))
        assertNull(context.minusKey(Id)[Id])
        // With one element left, the result is that element itself, not a chain around it.
        assertSame(id, context.minusKey(Name).minusKey(ContinuationInterceptor))
        assertSame(EmptyCoroutineContext, context.minusKey(Name).minusKey(Id).minusKey(ContinuationInterceptor))
    }
}
