/*
 * Square overrides area, and describe calls area, so Square(2.0) describes itself as "area 4.0"
 * while a plain Shape reports 0.0.
 */
package sample

open class Shape {
    open fun area(): Double = 0.0

    fun describe(): String = "area " + area()
}

class Square(private val side: Double) : Shape() {
    override fun area(): Double = side * side
}

fun report(shapes: List<Shape>): String {
    val square = Square(2.0)
    return square.describe() + shapes.size + missingHelper()
}
