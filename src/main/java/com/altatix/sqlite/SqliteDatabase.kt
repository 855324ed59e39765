/*
 * Opens a SQLite file through Exposed, brings its schema up to date once when it opens, and then
 * runs each caller's block in a transaction of its own. An instance can only come from open,
 * because the constructor is private and the schema check runs there.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file reached through Exposed; every read and write is a transaction of its own. */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {

    /**
     * [migrations] are the tables of schema [version]; they are created while the file's
     * `user_version` is below it. [log] names the database in messages.
     */
    class Schema(val version: Int, val migrations: List<Table>, val log: String)

    /**
     * read and write make the same call; the two names only tell the intent.
     */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = SqliteDatabase(Database.connect("jdbc:sqlite:${path.toAbsolutePath()}"))
            database.write {
                // user_version is 0 in a new file, and a null result also counts as 0.
                val current = exec("PRAGMA user_version") { it.next(); it.getInt(1) } ?: 0
                if (current < schema.version) {
                    // Every listed table is created inside the same transaction that then sets
                    // user_version.
                    SchemaUtils.create(*schema.migrations.toTypedArray())
                    exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                    System.err.println("${schema.log} database: schema $current → ${schema.version} at $path")
                }
            }
            return database
        }
    }
}
