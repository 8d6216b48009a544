package app.index

import com.c0x12c.client.Json
import com.c0x12c.sourceparser.parse.ParsedSymbol

class SymbolRecord(val parametersJson: String, val blocksJson: String) {
    companion object {
        /**
         * Stores the symbol's parameters and blocks as JSON text.
         */
        fun fromSymbol(symbol: ParsedSymbol) = SymbolRecord(
            Json.write(symbol.parameters),
            Json.write(symbol.blocks),
        )
    }
}
