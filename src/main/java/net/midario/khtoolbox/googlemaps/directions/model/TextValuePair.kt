package com.peldalio.fuelbookcore.api

/**
 * value stays 0 when absent, and Route.duration then adds nothing for that leg.
 */
class TextValuePair {
    var text: String? = null
    var value: Long = 0
}
