/*
 * Declares three sort modes: PRICE, DISTANCE and LESS_IFTA.
 */
package net.midario.tmframework.model

enum class TMSortMode {
    PRICE,
    DISTANCE,
    LESS_IFTA
}
