/*
 * Concrete database subclass that builds one TMDatabaseAccessor bound to itself, lazily, when the
 * accessor is first used.
 */
package net.midario.tmframework

class TMDatabase_Impl : TMDatabase() {
    private val accessor: Lazy<TMDatabaseAccessor> = lazy { TMDatabaseAccessor(this) }
}
