// Stand-in for Realm's io.realm.RealmObject (the real one needs native libraries that don't load on the JVM): the base class of the stored model classes.
package io.realm

open class RealmObject
