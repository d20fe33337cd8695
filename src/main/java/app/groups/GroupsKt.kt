/*
 * Looks up a regex group by name, throwing UnsupportedOperationException where named groups are
 * unsupported.
 */
package app.groups

fun MatchGroupCollection.getGroupByName(name: String): MatchGroup? {
    if (this is MatchNamedGroupCollection) {
        return this.get(name)
    } else {
        throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")
    }
}
