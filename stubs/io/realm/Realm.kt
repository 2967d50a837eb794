// Stand-in for Realm's io.realm API (the real one needs native libraries that don't load on the JVM): an in-memory store with only the members this app calls.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * A handle on the process-wide store. Objects are kept by reference, one table per exact class;
 * writes must happen inside [executeTransaction], which restores the tables if its block throws.
 */
class Realm private constructor() : Closeable {
    private var closed = false
    private var inTransaction = false

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /**
     * Rollback only restores which objects each table holds; field changes made inside the failed
     * block to objects already stored stay, unlike Realm, which discards every change of a
     * cancelled transaction.
     */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        checkOpen()
        synchronized(lock) {
            check(!inTransaction) { "The Realm is already in a write transaction." }
            val snapshot = tables.mapValues { ArrayList(it.value) }
            inTransaction = true
            try {
                transaction(this)
            } catch (e: Throwable) {
                tables.clear()
                tables.putAll(snapshot)
                throw e
            } finally {
                inTransaction = false
            }
        }
    }

    /**
     * Returns the argument itself and keeps it by reference, unlike Realm, which returns a managed
     * copy; edits to it later reach the store at once, even outside a transaction.
     */
    fun <E : RealmObject> copyToRealm(obj: E?): E = store(obj, update = false)

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E?): E = store(obj, update = true)

    fun delete(clazz: Class<out RealmObject>) {
        checkWritable()
        synchronized(lock) { tables.remove(clazz) }
    }

    fun deleteAll() {
        checkWritable()
        synchronized(lock) { tables.clear() }
    }

    override fun close() {
        closed = true
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> rows(clazz: Class<E>): List<E> {
        checkOpen()
        return synchronized(lock) { ArrayList(tables[clazz].orEmpty()) as List<E> }
    }

    internal fun remove(objects: Collection<RealmObject>) {
        checkWritable()
        synchronized(lock) {
            for (obj in objects) tables[obj.javaClass]?.removeAll { it === obj }
        }
    }

    private fun <E : RealmObject> store(obj: E?, update: Boolean): E {
        checkWritable()
        requireNotNull(obj) { "Null objects cannot be copied into Realm." }
        synchronized(lock) { put(obj, update) }
        return obj
    }

    /** Stores [obj] and then the RealmObjects its fields and RealmLists hold. */
    private fun put(obj: RealmObject, update: Boolean) {
        val table = tables.getOrPut(obj.javaClass) { ArrayList() }
        if (table.any { it === obj }) return
        val key = primaryKeyField(obj.javaClass)
        val index = if (key == null) -1 else table.indexOfFirst { key.get(it) == key.get(obj) }
        when {
            index < 0 -> table.add(obj)
            update -> table[index] = obj
            else -> throw IllegalArgumentException(
                "Primary key value already exists: ${key!!.get(obj)} (${obj.javaClass.simpleName})")
        }
        for (field in fieldsOf(obj.javaClass)) {
            when (val value = field.get(obj)) {
                is RealmObject -> put(value, update)
                is Collection<*> -> value.filterIsInstance<RealmObject>().forEach { put(it, update) }
            }
        }
    }

    private fun checkOpen() = check(!closed) { "This Realm instance has already been closed." }

    private fun checkWritable() {
        checkOpen()
        check(inTransaction) { "Cannot modify managed objects outside of a write transaction." }
    }

    companion object {
        private val lock = Any()
        private val tables = HashMap<Class<*>, MutableList<RealmObject>>()
        private val fieldCache = HashMap<Class<*>, List<Field>>()

        /** Nothing to set up: the store lives in memory. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context) {
        }

        /**
         * A new handle on every call, unlike Realm, which hands out one reference-counted instance
         * per thread.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm = Realm()

        /** The instance fields (Kotlin backing fields) of [clazz] and its superclasses below RealmObject. */
        internal fun fieldsOf(clazz: Class<*>): List<Field> = synchronized(fieldCache) {
            fieldCache.getOrPut(clazz) {
                generateSequence(clazz) { it.superclass }
                    .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                    .onEach { it.isAccessible = true }
                    .toList()
            }
        }

        internal fun field(clazz: Class<*>, name: String): Field =
            fieldsOf(clazz).firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Invalid field name '$name' in ${clazz.simpleName}")

        private fun primaryKeyField(clazz: Class<*>): Field? =
            fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }
}
