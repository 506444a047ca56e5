package com.peldalio.fuelbookcore.model

/**
 * Class for State Objects i.e. {@link TMState} abbreviation Fl - {@link TMState} name - Florida type US
 */
open class TMState(val name: String, val abbreviation: String, val type: TMStates.StateType) : IFilterable {

    override fun filterableDisplayName(): String {
        // Produces e.g. "FL — Florida", with an em dash separator.
        return String.format("%s — %s", abbreviation, name)
    }
}
