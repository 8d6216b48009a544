package app.index

import com.c0x12c.client.Json
import com.c0x12c.client.response.FlowNode
import com.c0x12c.sourceparser.parse.ParsedSymbol
import java.util.Locale

class SymbolRecord(val parametersJson: String, val blocksJson: String) {
    companion object {
        /**
         * Stores the symbol's parameters and blocks as JSON text.
         */
        fun fromSymbol(symbol: ParsedSymbol) = SymbolRecord(
            Json.write(symbol.parameters),
            Json.write(symbol.blocks),
        )

        /**
         * The family [language] belongs to, lower-cased: `jvm`, `js` or `c` for the languages of
         * each, else the language itself.
         */
        fun normalizeLanguage(language: String): String = when (val name = language.lowercase(Locale.ROOT)) {
            "java", "kotlin", "scala", "groovy" -> "jvm"
            "javascript", "typescript", "jsx", "tsx" -> "js"
            "c", "cpp", "objc" -> "c"
            else -> name
        }

        /** The node of a callable symbol, named like the nodes that [CodeIndexQueries] gives. */
        fun of(id: String, path: String, name: String, owner: String, language: String, startLine: Int, endLine: Int) =
            FlowNode(id, "$name()", owner, language, path, startLine, endLine, "")
    }
}
