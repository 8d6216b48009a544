/*
 * Base shape whose area is 0.0 unless a subclass overrides it.
 */
package shapes

open class Shape {
    open fun area(): Double = 0.0
}
