// Stand-in for the source parser library's Language, which no registry serves: the languages the
// inventory knows, detected from a file's name, or from its first line when the name has no extension.
package com.c0x12c.sourceparser

enum class Language(private vararg val extensions: String) {
    JAVA("java"), KOTLIN("kt", "kts"), SCALA("scala"), GROOVY("groovy", "gradle"),
    JAVASCRIPT("js", "mjs", "cjs"), TYPESCRIPT("ts", "mts", "cts"), JSX("jsx"), TSX("tsx"),
    C("c", "h"), CPP("cpp", "cc", "cxx", "hpp", "hh"), OBJC("m", "mm"),
    PYTHON("py"), GO("go"), RUST("rs"), RUBY("rb"), SWIFT("swift"), CSHARP("cs"), PHP("php"), CSS("css");

    companion object {
        /** The language of [fileName]; [content] is read only for a name without an extension. */
        fun detect(fileName: String, content: () -> String?): Language? {
            val extension = fileName.substringAfterLast('.', "").lowercase()
            if (extension.isNotEmpty()) return entries.firstOrNull { extension in it.extensions }
            val firstLine = content()?.lineSequence()?.firstOrNull() ?: return null
            if (!firstLine.startsWith("#!")) return null
            return when {
                "python" in firstLine -> PYTHON
                "node" in firstLine -> JAVASCRIPT
                "ruby" in firstLine -> RUBY
                else -> null
            }
        }
    }
}
