/*
 * Maps run configurations to a table keyed by an id of up to 40 characters, with an indexed root
 * column and a text value.
 */
package com.altatix.runner.configuration

import org.jetbrains.exposed.v1.core.Table

object RunConfigurationTable : Table("run_configurations") {
    val id = varchar("id", 40)
    val root = text("root").index()
    val createdAt = long("created_at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)
}
