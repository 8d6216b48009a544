/*
 * An imported name with its qualifier and language, and an optional alias.
 */
package com.c0x12c.codeindexer.model

data class ImportedName(val language: String, val qualifier: String, val name: String, val alias: String?)
