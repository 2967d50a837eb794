// Stand-in for Realm's io.realm.RealmResults (the real one needs native libraries that don't load on the JVM): a read-only list of query results, only the members this app calls.
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    items: List<E>
) : AbstractList<E>() {
    private val items = items.toMutableList()

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    /** Deletes every result from the store; true when there was something to delete. */
    fun deleteAllFromRealm(): Boolean {
        if (items.isEmpty()) return false
        realm.remove(items)
        items.clear()
        return true
    }
}
