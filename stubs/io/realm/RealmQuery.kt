// Stand-in for Realm's io.realm.RealmQuery (the real one needs native libraries that don't load on the JVM): filters over the in-memory store, only the members this app calls.
package io.realm

import java.util.Date

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<(E) -> Boolean>()

    fun equalTo(fieldName: String, value: String): RealmQuery<E> = addEqual(fieldName, value)
    fun equalTo(fieldName: String, value: Int): RealmQuery<E> = addEqual(fieldName, value)
    fun equalTo(fieldName: String, value: Long): RealmQuery<E> = addEqual(fieldName, value)
    fun equalTo(fieldName: String, value: Double): RealmQuery<E> = addEqual(fieldName, value)
    fun equalTo(fieldName: String, value: Boolean): RealmQuery<E> = addEqual(fieldName, value)
    fun equalTo(fieldName: String, value: Date): RealmQuery<E> = addEqual(fieldName, value)

    fun lessThan(fieldName: String, value: Int): RealmQuery<E> = addLess(fieldName, value)
    fun lessThan(fieldName: String, value: Long): RealmQuery<E> = addLess(fieldName, value)
    fun lessThan(fieldName: String, value: Double): RealmQuery<E> = addLess(fieldName, value)
    fun lessThan(fieldName: String, value: Date): RealmQuery<E> = addLess(fieldName, value)

    /**
     * The result is a snapshot taken now and does not change with later writes, unlike Realm's
     * RealmResults, which update live.
     */
    fun findAll(): RealmResults<E> = RealmResults(realm, realm.rows(clazz).filter(::matches))

    fun findFirst(): E? = realm.rows(clazz).firstOrNull(::matches)

    private fun matches(obj: E) = conditions.all { it(obj) }

    private fun addEqual(fieldName: String, value: Any): RealmQuery<E> {
        val field = Realm.field(clazz, fieldName)
        conditions.add { same(field.get(it), value) }
        return this
    }

    private fun addLess(fieldName: String, value: Any): RealmQuery<E> {
        val field = Realm.field(clazz, fieldName)
        conditions.add { (compare(field.get(it), value) ?: 0) < 0 }
        return this
    }

    private fun same(stored: Any?, value: Any?): Boolean =
        if (stored is Number && value is Number) compare(stored, value) == 0 else stored == value

    /** Numbers compare by value whatever their type; null when the two can't be compared. */
    private fun compare(stored: Any?, value: Any): Int? = when {
        stored is Number && value is Number -> stored.toDouble().compareTo(value.toDouble())
        stored is Date && value is Date -> stored.compareTo(value)
        else -> null
    }
}
