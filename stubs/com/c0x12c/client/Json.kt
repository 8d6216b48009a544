// Stand-in for the client library's Json, which no registry serves: JSON text through Jackson.
package com.c0x12c.client

import com.fasterxml.jackson.databind.ObjectMapper

object Json {
    private val mapper = ObjectMapper()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
