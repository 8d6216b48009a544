package com.c0x12c.codeindexer.model

/** A row of the code index's files table. */
class FileRow
