// Stand-in for Realm's io.realm.RealmList (the real one needs native libraries that don't load on the JVM): a plain mutable list.
package io.realm

class RealmList<E> : ArrayList<E>()
