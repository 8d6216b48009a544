package app.index

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

internal object Parallel {
    /** Runs [first] on another thread while [second] runs on this one, and returns both results. */
    fun <A, B> both(first: () -> A, second: () -> B): Pair<A, B> {
        val future = CompletableFuture.supplyAsync(first)
        val secondResult = second()
        val firstResult = try {
            future.join()
        } catch (e: CompletionException) {
            throw e.cause ?: e
        }
        return firstResult to secondResult
    }
}
