package com.app.revenda.utils

// Every rotation of the values (as chars) plus each rotation reversed, parsed back to numbers.
fun Collection<Int>.combined():List<Int> {
    // indexOf finds the first match, so duplicate values repeat the same rotation. Example: [49,
    // 50] gives "12", "21".
    val permutations:List<String> = map {
        buildString {
            val index = this@combined.indexOf(it)
            val rotation = arrayOf<Int>() + this@combined.drop(index) + this@combined.take(index)
            rotation.map { it.toChar() }.forEach { this.append(it) }
        }
    }
    val reversedPermutations:List<String> = permutations.map { (it.reversed()) }
    // That example returns [12, 21, 21, 12]. Non-digit chars make toInt throw.
    return (permutations + reversedPermutations).map { it.toInt() }
}
