/*
 * Provides the empty coroutine context, the single key shared by every interceptor, and contexts
 * chained from elements. A chain holds the older elements on its left and one element on its
 * right. Lookups therefore check the newest element first, while folds visit the elements oldest
 * first.
 */
package unnamed

object EmptyCoroutineContext : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this
}

interface ContinuationInterceptor : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    override val key: CoroutineContext.Key<*>
        get() = Key
}

/**
 * A context of several elements: the left part holds the earlier ones, element the last one.
 */
class CombinedContext(
    private val left: CoroutineContext,
    private val element: CoroutineContext.Element
) : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        element[key] ?: left[key]

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Only the changed parts are rebuilt. In the chain name, id, interceptor, removing Id gets
     * name back from the left part, so the result is the chain name, interceptor. A left part
     * reduced to empty leaves the bare element, and an unchanged left part returns this.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (element[key] != null) return left
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
}
