/*
 * Builds a circle of radius 2 and prints its area, about 12.566.
 */
package app

import shapes.Circle

fun main() {
    val circle = Circle(2.0)
    println(circle.area())
    println(circle.perimeter())
}
