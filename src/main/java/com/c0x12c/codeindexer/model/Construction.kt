package com.c0x12c.codeindexer.model

/** A constructor call of the type [name], made by the callable [callerId]. */
data class Construction(val name: String, val family: String, val callerId: String, val line: Int)
