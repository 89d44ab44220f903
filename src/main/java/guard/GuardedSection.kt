/*
 * A single call that produces a T; being a fun interface, it can be written as a lambda.
 */
package guard

fun interface GuardedSection<T> {
    fun execute(): T
}
