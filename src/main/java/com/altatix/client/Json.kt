/*
 * Holds a shared Jackson mapper with the Kotlin module, so Kotlin data classes are read and
 * written through their constructors.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper the client's requests and responses are read and written with. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule()).build()

    fun write(value: Any): String = mapper.writeValueAsString(value)
}
