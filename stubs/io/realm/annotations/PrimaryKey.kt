// Stand-in for Realm's io.realm.annotations.PrimaryKey (the real one needs native libraries that don't load on the JVM): marks the field copyToRealmOrUpdate matches on.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
