/*
 * A circle of fixed radius whose area, πr², overrides the base shape's zero.
 */
package shapes

class Circle(private val radius: Double) : Shape() {
    override fun area(): Double = Math.PI * radius * radius
}
