/*
 * Search kinds whose display text capitalizes the name, so gas becomes Gas.
 */
package net.midario.tmframework.model

enum class TMSearchType {
    diesel,
    gas,
    ev
    ;

    override fun toString(): String {
        // The general rule would give Ev, so this case is spelled out.
        if (this == ev) return "EV"

        return name.replaceFirstChar { it.uppercase() }
    }
}
