package app.groups

import lb.j_2
import lb.k_2
import lb.l_2

fun k_2.getGroupByName(name: String): j_2? {
    if (this is l_2) {
        return this.c(name)
    } else {
        throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")
    }
}
