/*
 * Declares an abstract database type that extends c_2 and has an empty companion object.
 */
package net.midario.tmframework

import P1.c_2

abstract class TMDatabase : c_2() {
    companion object
}
