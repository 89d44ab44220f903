/*
 * A mutable boolean that a callback can set; ScopeTest reads it after kind 18.
 */
package refs

class BooleanBox(var value: Boolean = false)
