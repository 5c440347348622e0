/*
 * Lists are equivalent only with equal size and matching id and read flag at every index; other
 * fields are ignored.
 */
package it.alriro.differ

import it.alriro.ui.UiSpecialMessage

object ContentDiffer {

    fun areEquivalent(old: List<UiSpecialMessage>, new: List<UiSpecialMessage>): Boolean {
        if (old.size != new.size) return false
        for (index in old.indices) {
            if (old[index].id != new[index].id) return false
            if (old[index].read != new[index].read) return false
        }
        return true
    }
}
