package app.dispatch

// What asks an InstanceFactory for its instance.
interface InstanceContainer

/**
 * Nothing here requires create to build a new instance on each call.
 */
fun interface InstanceFactory<T> {
    fun create(container: InstanceContainer): T
}
