/*
 * Enumerates six fuel kinds, from Diesel and DEF through CNG, LNG and EV.
 */
package net.midario.tmframework.model

enum class TMFuelType {
    Diesel, Gas, DEF, CNG, LNG, EV;
}
