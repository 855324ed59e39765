/*
 * Keeps run configurations in a SQLite database file, with each one stored as JSON in one row. The
 * only way to get an instance is open, which attaches the table under a version-1 schema. Reads
 * and writes go through the database's read and write blocks, and close releases the database.
 * Reads rebuild every configuration from the stored JSON alone.
 */
package com.altatix.runner.configuration

import com.altatix.client.Json
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

// Run configurations stored in `runner.db`: the canonical Json sits in `value`, with `id`, `root`
// and `createdAt` kept beside it as columns and rewritten on every upsert.
class SqliteRunConfigurationStore private constructor(
    private val db: SqliteDatabase,
) : RunConfigurationStore {

    override fun list(root: String?): List<RunConfigurationResponse> = db.read {
        val rows = RunConfigurationTable.selectAll()
        // A null root applies no filter, so configurations from every root are listed.
        val query = if (root == null) rows else rows.where { RunConfigurationTable.root eq root }
        // Sorting happens in memory after decoding, using the shared RunConfigurationStore.ORDER.
        query
            .map { Json.mapper.readValue(it[RunConfigurationTable.value], RunConfigurationResponse::class.java) }
            .sortedWith(RunConfigurationStore.ORDER)
    }

    override fun get(id: String): RunConfigurationResponse? = db.read {
        // Kotlin's singleOrNull gives null both when no row matches and when several do.
        RunConfigurationTable.selectAll()
            .where { RunConfigurationTable.id eq id }
            .singleOrNull()?.let { row ->
                Json.mapper.readValue(row[RunConfigurationTable.value], RunConfigurationResponse::class.java)
            }
    }

    override fun put(configuration: RunConfigurationResponse) {
        db.write {
            // Calling upsert lets put both add new configurations and replace stored ones.
            RunConfigurationTable.upsert {
                it[id] = configuration.id
                it[root] = configuration.root
                it[createdAt] = configuration.createdAt
                it[value] = Json.write(configuration)
            }
        }
    }

    override fun delete(id: String) {
        // An unknown id deletes nothing.
        db.write { RunConfigurationTable.deleteWhere { RunConfigurationTable.id eq id } }
    }

    override fun close() = db.close()

    companion object {
        // The database file is runner.db inside dataDir.
        fun open(dataDir: Path): SqliteRunConfigurationStore {
            return SqliteRunConfigurationStore(
                SqliteDatabase.open(
                    dataDir.resolve("runner.db"),
                    SqliteDatabase.Schema(
                        version = 1,
                        migrations = listOf(RunConfigurationTable),
                        log = "runner",
                    ),
                ),
            )
        }
    }
}
