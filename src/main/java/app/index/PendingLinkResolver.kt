package app.index

import com.c0x12c.client.response.FlowEdge
import com.c0x12c.client.response.TypeLink
import com.c0x12c.codeindexer.compiler.CompilerVerdict
import com.c0x12c.codeindexer.model.Declaration
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.codeindexer.model.TypeResolution
import com.c0x12c.codeindexer.resolve.CallResolver
import com.c0x12c.sourceparser.parse.ParsedSource
import com.c0x12c.sqlite.SqliteDatabase
import java.util.Locale
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteAll

internal class PendingLinkResolver(
    private val database: SqliteDatabase,
    private val compiler: CompilerBackend?,
    private val offset: Int?,
) {
    /**
     * In one write transaction: with [markOnly], flags the call links pending and, when that
     * succeeds, returns the stored unresolved-call count. Otherwise resolves every link and
     * stores both unresolved counts.
     * @return the unresolved call count
     */
    fun runPendingResolution(markOnly: Boolean): Int = database.write { tx ->
        if (markOnly && tx.markLinksPending(false)) {
            tx.readMetaInt(META_UNRESOLVED_CALLS)
        } else {
            // No progress is reported from this path.
            val (unresolvedCalls, unresolvedTypes) = tx.resolveLinks { }
            tx.writeMetaInt(META_UNRESOLVED_CALLS, unresolvedCalls)
            tx.writeMetaInt(META_UNRESOLVED_TYPE_REFS, unresolvedTypes)
            unresolvedCalls
        }
    }

    /**
     * Flags the call links pending under the backend's current generation, and with
     * [includeTypes] the type links too.
     * @return false, flagging nothing, without an offset or when no callable symbol lies past it
     */
    fun JdbcTransaction.markLinksPending(includeTypes: Boolean): Boolean {
        val offset = this@PendingLinkResolver.offset ?: return false
        // EXISTS over LIMIT 1 OFFSET n is true only when more than n callable symbols exist. With
        // an offset of 500, at least 501 callables are needed. At offset 0, any one is enough.
        val pastOffset: Boolean = jdbcConnection().query(
            "SELECT EXISTS(SELECT 1 FROM symbols WHERE callable = 1 LIMIT 1 OFFSET ?)",
            offset) { it.getBoolean(1) }.single()
        if (!pastOffset) return false
        // Without a backend the mark is the empty string. It is still non-null, so hasPendingLinks
        // sees it.
        val generation = compiler?.currentGeneration().orEmpty()
        writeMeta(META_CALL_LINKS_PENDING, generation)
        // Only the key's presence is read, so the value can be empty.
        if (includeTypes) writeMeta(META_TYPE_LINKS_PENDING, "")
        return true
    }

    /** Whether call or type links are flagged pending. */
    fun JdbcTransaction.hasPendingLinks(): Boolean =
        readMeta(META_CALL_LINKS_PENDING) != null
            || readMeta(META_TYPE_LINKS_PENDING) != null

    /**
     * Whether the stored generation — the pending call-link mark, else the last compiler
     * generation — differs from the backend's current one. False without a backend.
     */
    fun isStale(): Boolean {
        val source = compiler ?: return false
        return database.read { tx ->
            (tx.readMeta(META_CALL_LINKS_PENDING) ?: tx.readMeta(META_COMPILER_GENERATION).orEmpty()) !=
                source.currentGeneration()
        }
    }

    /**
     * Runs [block] once call links are not pending. While they are, the call links are first
     * resolved compiler-free, which clears the flag, and the check is repeated.
     */
    fun <T> runCallLinks(block: JdbcTransaction.() -> T): T =
        runUntilDone(META_CALL_LINKS_PENDING, block) { tx ->
            val pathById = SqlFragments.filePaths(tx)
            val calls = tx.jdbcConnection().query(
                "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family FROM calls"
            ) { SqlFragments.readCall(it, pathById) }
            val typeRefRows = tx.jdbcConnection().query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs"
            ) { SqlFragments.readTypeRef(it, pathById) }
            val (snapshot, generation) = tx.compilerSnapshot()
            val result = CallResolver.resolve(
                tx.loadCallables(pathById),
                calls,
                compiler = snapshot,
                typeRefs = TypeRefIndex.of(typeRefRows.asSequence()),
            )
            // pathById is inverted to give file ids by path, which is what writeCallLinks expects.
            tx.writeCallLinks(result, pathById.entries.associate { (id, path) -> path to id }, generation)
            tx.writeMetaInt(META_UNRESOLVED_CALLS, result.unresolved)
        }

    /** Like [runCallLinks], for type links. */
    fun <T> runTypeLinks(block: JdbcTransaction.() -> T): T =
        runUntilDone(META_TYPE_LINKS_PENDING, block) { tx ->
            tx.writeMetaInt(META_UNRESOLVED_TYPE_REFS, tx.resolveTypeRefs())
        }

    /** Runs [block] when [pendingKey] is unset; otherwise consumes the flag with [fallback] and retries. */
    private fun <T> runUntilDone(
        pendingKey: String,
        block: (JdbcTransaction) -> T,
        fallback: (JdbcTransaction) -> Unit,
    ): T {
        while (true) {
            // The check and the block share one read transaction, so the block never sees links
            // the flag marks as stale.
            val result = database.read { tx ->
                if (tx.readMeta(pendingKey) == null) block(tx) else null
            }
            if (result != null) return result
            // The flag is checked again under the write lock: another writer may have resolved and
            // cleared it since the read. Otherwise the whole fallback would run a second time. The
            // fallback is expected to clear the flag, or the loop never ends.
            database.write { tx ->
                if (tx.readMeta(pendingKey) != null) fallback(tx)
            }
        }
    }

    private fun JdbcTransaction.readMeta(key: String): String? =
        jdbcConnection().query("SELECT value FROM meta WHERE key = ?", key) { it.getString(1) }.firstOrNull()

    private fun JdbcTransaction.writeMeta(key: String, value: String) {
        jdbcConnection().execute("INSERT OR REPLACE INTO meta (key, value) VALUES (?, ?)", key, value)
    }

    private fun JdbcTransaction.writeMetaInt(key: String, value: Int) = writeMeta(key, value.toString())

    fun JdbcTransaction.readMetaInt(key: String): Int =
        readMeta(key)?.toIntOrNull() ?: 0

    /**
     * The backend's compiler snapshot and the generation it was taken at. Files are hashed by
     * path, loaded on first request; [excludedPaths] get no hash.
     */
    private fun JdbcTransaction.compilerSnapshot(
        excludedPaths: Set<String> = emptySet(),
    ): Pair<CompilerSnapshot, String?> {
        // Without a backend there is no compiler snapshot and a null generation. writeCallLinks
        // then keeps the recorded generation.
        val backend = compiler ?: return CompilerSnapshot.none() to null
        val hashes = HashMap<String, String?>()
        var hashesLoaded = false
        val (snapshot, generation) = backend.snapshot { path ->
            if (path in excludedPaths) return@snapshot null
            // File hashes are read with a single query, on the first non-excluded path the backend
            // asks for. Skipped files and unknown paths get a null hash.
            if (!hashesLoaded) {
                jdbcConnection().query("SELECT path, hash FROM files WHERE skipped IS NULL") {
                    hashes[it.getString(1)] = it.getString(2)
                }
                hashesLoaded = true
            }
            hashes[path]
        }
        return snapshot to generation
    }

    /**
     * Loads every stored symbol of [fileIds] as a [Declaration], path included.
     * @param fileIds the files whose symbols to load
     */
    fun JdbcTransaction.loadSymbolsByFile(fileIds: Collection<Int>): List<Declaration> =
        fileIds.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind" +
                    " FROM symbols s JOIN files f ON f.id = s.file_id" +
                    " WHERE s.file_id IN (${chunk.joinToString(",")})",
                mapper = SqlFragments::readDeclaration,
            )
        }

    /**
     * The names of the declarations present in only one of [stored] and [incoming].
     * @param constructorKinds compare callables only, and let a differing constructor contribute
     *        its owner too; otherwise compare every kind but `element`
     */
    fun changedNames(
        stored: List<Declaration>,
        incoming: List<Declaration>,
        constructorKinds: Boolean,
    ): Set<String> {
        fun keep(symbol: Declaration) =
            if (constructorKinds) symbol.callable else symbol.kind != "element"
        val before = stored.filter(::keep).toHashSet()
        val after = incoming.filter(::keep).toHashSet()
        // This is the symmetric difference under Declaration's equality. With before {a, c} and
        // after {a, b}, the result is {b, c}, mapped to names.
        return (before - after + (after - before))
            .flatMap { symbol ->
                if (constructorKinds && symbol.kind == "constructor") listOf(symbol.name, symbol.owner)
                else listOf(symbol.name)
            }
            .toSet()
    }

    /**
     * Re-resolves every call and type link from the stored index, replacing both link tables and
     * the unresolved counts, and clears both pending flags.
     * @param progress told the name of each finished phase
     * @return counts of calls and type references that remained unresolved
     */
    fun JdbcTransaction.resolveLinks(
        progress: (String) -> Unit,
    ): Pair<Int, Int> {
        // Read every input first, then run the call and type resolvers concurrently.
        val pathById = SqlFragments.filePaths(this)
        val callables = loadCallables(pathById)
        val calls = jdbcConnection().query(
            "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family FROM calls"
        ) { SqlFragments.readCall(it, pathById) }

        val context = loadResolveContext(symbolNames = null)
        val typeRefRows = jdbcConnection().query(
            "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs"
        ) { SqlFragments.readTypeRef(it, pathById) }
        progress("read for links")

        val (snapshot, generation) = compilerSnapshot()

        val typeRefIndex = TypeRefIndex.of(typeRefRows.asSequence())
        // Both lambdas work only on the data already read. The transaction is used again only
        // after both finish.
        val (result, resolution) = Parallel.both(
            { CallResolver.resolve(callables, calls, compiler = snapshot, typeRefs = typeRefIndex) },
            { context.resolve(typeRefRows) },
        )
        progress("resolve")

        // context.fileIds is keyed by path and holds file ids of non-skipped files.
        writeCallLinks(result, context.fileIds, generation)
        progress("write call links")

        // The type-link table is emptied before the full re-resolution is written.
        TypeLinks.deleteAll()
        writeTypeLinks(resolution.links, context.fileIds)
        // Every file is zeroed first, and the per-path counts are then stored on top. A file with
        // nothing left unresolved does not keep an old count.
        jdbcConnection().execute("UPDATE files SET unresolved_types = 0")
        SqlFragments.storeUnresolvedCounts(this, "unresolved_types", resolution.unresolvedByPath, context.fileIds)
        jdbcConnection().execute("DELETE FROM meta WHERE key = ?", META_TYPE_LINKS_PENDING)
        progress("write type links")

        return result.unresolved to resolution.unresolved
    }

    private fun JdbcTransaction.loadCallables(pathById: Map<Int, String>): List<CallResolver.Callable> =
        jdbcConnection().query(
            "SELECT id, name, owner, kind, language, file_id FROM symbols WHERE callable = 1"
        ) { row ->
            CallResolver.Callable(
                row.getString(1),
                row.getString(2),
                row.getString(3),
                row.getString(4),
                SymbolRecord.normalizeLanguage(row.getString(5)),
                pathById[row.getInt(6)].orEmpty(),
            )
        }

    /**
     * Replaces every call link with [result]'s edges and the unresolved-call counts, records the
     * compiler [generation] when given and clears the pending call-link flag.
     * @param fileIds file ids by path
     */
    private fun JdbcTransaction.writeCallLinks(
        result: CallResolver.Result,
        fileIds: Map<String, Int>,
        generation: String?,
    ) {
        // Every call link is dropped, then the full result is written.
        FlowEdgeTable.deleteAll()
        writeFlowEdges(result.edges)
        // Zeroed for every file before the new per-path counts are stored.
        jdbcConnection().execute("UPDATE files SET unresolved_calls = 0")
        SqlFragments.storeUnresolvedCounts(this, "unresolved_calls", result.unresolvedByPath, fileIds)
        // Without a backend the generation is null, and the last recorded compiler generation
        // stays in place.
        if (generation != null) {
            writeMeta(META_COMPILER_GENERATION, generation)
        }
        // Clearing this flag is what lets the runCallLinks loop run its block.
        jdbcConnection().execute("DELETE FROM meta WHERE key = ?", META_CALL_LINKS_PENDING)
    }

    /**
     * Resolves the calls of [changedSources] together with those of the stored files calling into
     * them, once call links are not pending (see [runCallLinks]). Nothing is written.
     */
    fun resolveIncremental(
        changedSources: List<ParsedSource>,
        changedPaths: Collection<String>,
    ): FlowSnapshot {
        return runCallLinks { resolveChangedFiles(changedSources, changedPaths) }
    }

    private fun JdbcTransaction.resolveChangedFiles(
        changedSources: List<ParsedSource>,
        changedPaths: Collection<String>,
    ): FlowSnapshot {
        val paths = (changedSources.map { it.path } + changedPaths).toSet()
        // Only paths already stored have ids. A new file adds no rows and no stored symbols.
        val changedFileIds = FileIdLookup(this, paths).ids().values.toSet()
        val storedSymbols = loadSymbolsByFile(changedFileIds)

        val incomingSymbols = changedSources.flatMap { source ->
            source.symbols.map { symbol ->
                Declaration(
                    id = symbol.id,
                    name = symbol.name,
                    owner = symbol.owner,
                    path = symbol.path,
                    callable = symbol.callable,
                    language = SymbolRecord.normalizeLanguage(symbol.language),
                    kind = symbol.kind,
                )
            }
        }
        // With constructor kinds, only callables are compared, and a changed constructor also adds
        // its owner's name. Calls that construct that owner are then re-resolved.
        val changedNames = changedNames(storedSymbols, incomingSymbols, constructorKinds = true)
        val storedCallableIds = storedSymbols.filter { it.callable }.map { it.id }.toSet()
        val incomingCallableIds = changedSources
            .flatMap { source -> source.symbols.filter { it.callable }.map { it.id } }
            .toSet()
        // These are callables the new parse no longer declares. A changed path with no parsed
        // source contributes all of its stored callables here.
        val removedIds = storedCallableIds - incomingCallableIds

        // Stored files whose calls may now resolve differently.
        val callerFiles = changedNames.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT DISTINCT file_id FROM calls WHERE name IN (${SqlFragments.placeholders(chunk)})",
                *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }
        val removedCallerFiles = findCallerFiles(removedIds, compilerOnly = false)
        // Compiler links into the changed files' callables can change even when no name does.
        // Those callers are added only while the backend reports a non-empty generation.
        val compilerCallerFiles = if (compiler == null || compiler.currentGeneration().isEmpty()) emptyList()
        else findCallerFiles(storedCallableIds, compilerOnly = true)
        // The changed files are removed because their stored calls are replaced by the incoming
        // parsed calls below. Loading both would resolve old and new calls side by side.
        val touchedFiles = (callerFiles + removedCallerFiles + compilerCallerFiles).toSet() - changedFileIds

        val pathById = SqlFragments.filePaths(this, touchedFiles)

        val touchedCallables = touchedFiles.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT id, name, owner, kind, language, " +
                    "(SELECT path FROM files WHERE files.id = symbols.file_id) " +
                    "FROM symbols WHERE file_id IN (${chunk.joinToString(",")}) AND callable = 1",
                mapper = SqlFragments::readCallable,
            )
        }

        val storedCalls = touchedFiles.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family" +
                    " FROM calls WHERE file_id IN (${chunk.joinToString(",")})"
            ) { SqlFragments.readCall(it, pathById) }
        }

        val incomingCallables = changedSources.flatMap { source ->
            source.symbols.filter { it.callable }.map { symbol ->
                CallResolver.Callable(
                    symbol.id,
                    symbol.name,
                    symbol.owner,
                    symbol.kind,
                    SymbolRecord.normalizeLanguage(symbol.language),
                    source.path,
                )
            }
        }
        val incomingCalls = changedSources.flatMap { source ->
            source.calls.map { call ->
                CallResolver.Call(
                    call.callerId,
                    call.name,
                    call.receiver,
                    call.receiverType,
                    call.arguments,
                    call.line,
                    call.constructs,
                    call.family,
                    source.path,
                )
            }
        }
        val calls = storedCalls + incomingCalls

        // Changed paths get no stored hash, because the stored hash describes the stored content
        // and not the new parse.
        val (snapshot, _) = compilerSnapshot(paths)
        // Stored callables that the new parse no longer declares are no targets.
        val candidates = collectCandidates(calls, incomingCallables + touchedCallables, snapshot)
            .filter { !(it.id in storedCallableIds && it.id !in incomingCallableIds) }

        val parsedTypeRefs = changedSources.asSequence().flatMap { source ->
            source.typeRefs.asSequence().map { ref ->
                TypeRefRow(source.path, ref.name, ref.line, ref.kind, ref.qualifier, ref.alias, ref.family)
            }
        }
        // pathById covers only the touched files, so the changed files' stored type refs are left
        // out and their parsed refs are used instead.
        val typeRefIndex = TypeRefIndex.of(loadTypeRefs(pathById) + parsedTypeRefs)
        val result = CallResolver.resolve(candidates, calls, compiler = snapshot, typeRefs = typeRefIndex)

        val symbols = changedSources.flatMap { source ->
            source.symbols.filter { it.callable }.map { symbol ->
                SymbolRecord.of(
                    symbol.id,
                    symbol.path,
                    symbol.name,
                    symbol.owner,
                    symbol.language,
                    symbol.startLine,
                    symbol.endLine,
                )
            }
        }
        // The third argument lists every callable id the resolved edges were computed over:
        // stored, incoming and touched.
        return FlowSnapshot(
            paths.toMutableSet(),
            symbols.toMutableList(),
            (storedCallableIds + incomingCallableIds + touchedCallables.map { it.id }).toMutableSet(),
            result.edges.toMutableList(),
        )
    }

    /**
     * Re-resolves the call links of [fileIds] and of the files that call a name in [names], link
     * into [removedIds] or, with a compiler generation, hold compiler links into [changedIds].
     * Links out of [changedIds] and the re-resolved callables, and links into [removedIds], are
     * replaced.
     */
    fun JdbcTransaction.relinkCalls(
        names: Set<String>,
        fileIds: List<Int>,
        changedIds: List<String>,
        removedIds: List<String>,
    ): ResolutionResult {
        val callerFiles = names.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT DISTINCT file_id FROM calls WHERE name IN (${SqlFragments.placeholders(chunk)})",
                *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }
        val removedCallerFiles = findCallerFiles(removedIds, compilerOnly = false)
        val compilerCallerFiles = if (compiler == null || compiler.currentGeneration().isEmpty()) emptyList()
        else findCallerFiles(changedIds, compilerOnly = true)
        // Unlike the incremental path, the given files are included here, because their calls are
        // already stored.
        val files = (fileIds + callerFiles + removedCallerFiles + compilerCallerFiles).toSet()

        val pathById = SqlFragments.filePaths(this, files)

        val callables = files.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT id, name, owner, kind, language, " +
                    "(SELECT path FROM files WHERE files.id = symbols.file_id) " +
                    "FROM symbols WHERE file_id IN (${chunk.joinToString(",")}) AND callable = 1",
                mapper = SqlFragments::readCallable,
            )
        }

        // Links out of the changed and re-resolved callables are deleted before resolving. Edges
        // that no longer resolve then do not survive.
        val linkedFromIds = (changedIds + callables.map { it.id }).toSet()
        for (chunk in linkedFromIds.chunked(SQL_CHUNK_SIZE)) {
            jdbcConnection().execute(
                "DELETE FROM links WHERE from_id IN (${SqlFragments.placeholders(chunk)})",
                *chunk.toTypedArray(),
            )
        }
        // Links into removed callables may come from files outside this set. Their callers were
        // added through removedCallerFiles, so those links get rebuilt too.
        for (chunk in removedIds.chunked(SQL_CHUNK_SIZE)) {
            jdbcConnection().execute(
                "DELETE FROM links WHERE to_id IN (${SqlFragments.placeholders(chunk)})",
                *chunk.toTypedArray(),
            )
        }

        val calls = files.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT caller_id, file_id, name, receiver, receiver_type, arguments, line, constructs, family" +
                    " FROM calls WHERE file_id IN (${chunk.joinToString(",")})"
            ) { SqlFragments.readCall(it, pathById) }
        }
        val (snapshot, _) = compilerSnapshot()
        val result = CallResolver.resolve(
            collectCandidates(calls, callables, snapshot),
            calls,
            compiler = snapshot,
            typeRefs = TypeRefIndex.of(loadTypeRefs(pathById)),
        )

        // Only the re-resolved files' edges are written, on top of the deletions above. Links of
        // other files stay as they are.
        writeFlowEdges(result.edges)
        // Only the re-resolved files' counts change. The total is then read back across every
        // file.
        SqlFragments.updateUnresolvedCounts(this, "unresolved_calls", pathById.values, result.unresolvedByPath)
        return ResolutionResult(linkedFromIds, result.edges, SqlFragments.totalUnresolved(this, "unresolved_calls"))
    }

    /**
     * The files holding a link into one of [targetIds].
     * @param compilerOnly count only links of `compiler` confidence
     */
    private fun JdbcTransaction.findCallerFiles(
        targetIds: Collection<String>,
        compilerOnly: Boolean,
    ): List<Int> {
        // An empty target set runs no query.
        if (targetIds.isEmpty()) return emptyList()
        val compilerFilter = if (compilerOnly) " AND l.confidence = 'compiler'" else ""
        // Duplicates are dropped before chunking, so each chunk binds at most SQL_CHUNK_SIZE
        // distinct ids.
        return targetIds.distinct().chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT DISTINCT s.file_id FROM links l JOIN symbols s ON s.id = l.from_id" +
                    " WHERE l.to_id IN (${SqlFragments.placeholders(chunk)})$compilerFilter",
                *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }
    }

    /**
     * The callables call resolution may hit: [callables] plus the stored callables named like a
     * plain call (case-insensitively), the constructors owned by a constructed call's name and
     * the targets of the compiler's verdicts. Past 2000 probed names every stored callable is
     * loaded instead.
     */
    private fun JdbcTransaction.collectCandidates(
        calls: List<CallResolver.Call>,
        callables: List<CallResolver.Callable>,
        compilerSnapshot: CompilerSnapshot,
    ): List<CallResolver.Callable> {
        // Lowercased for the plain calls, verbatim for constructed ones.
        val lookupPlain = calls.filter { !it.constructs }.mapTo(mutableSetOf()) { it.name.lowercase(Locale.ROOT) }
        val lookupConstructed = calls.filter { it.constructs }.mapTo(mutableSetOf()) { it.name }
        val names = lookupPlain.size + lookupConstructed.size
        // For example, 1500 plain names plus 600 constructed ones is 2100 names, so every callable
        // is loaded in one query.
        if (names > 2_000) {
            val all = jdbcConnection().query(
                "SELECT id, name, owner, kind, language, (SELECT path FROM files WHERE files.id = symbols.file_id)" +
                    " FROM symbols WHERE callable = 1",
                mapper = SqlFragments::readCallable,
            )
            // The passed-in callables come first, and distinctBy keeps the first of each id. A
            // caller's version of a callable therefore wins over the stored row with the same id.
            return (callables + all).distinctBy { it.id }
        }
        val plainDecls = lookupPlain.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT id, name, owner, kind, language, (SELECT path FROM files WHERE files.id = symbols.file_id)" +
                    " FROM symbols WHERE name_lower IN (${SqlFragments.placeholders(chunk)}) AND callable = 1",
                *chunk.toTypedArray(),
                mapper = SqlFragments::readCallable,
            )
        }
        val ownedDecls = lookupConstructed.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT id, name, owner, kind, language, (SELECT path FROM files WHERE files.id = symbols.file_id)" +
                    " FROM symbols WHERE owner IN (${SqlFragments.placeholders(chunk)}) AND kind = 'constructor' AND callable = 1",
                *chunk.toTypedArray(),
                mapper = SqlFragments::readCallable,
            )
        }
        // Compiler-targeted calls are pulled by target id; none without a compiler snapshot.
        val compilerTargetIds = when {
            // This is checked by identity against CompilerSnapshot.none(). Verdicts are consulted
            // only for a real snapshot.
            compilerSnapshot === CompilerSnapshot.none() -> emptyList()
            else -> calls.mapNotNull { call ->
                (compilerSnapshot.verdict(call) as? CompilerVerdict.Target)?.id
            }.distinct()
        }
        val compilerTargetDecls = compilerTargetIds.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT id, name, owner, kind, language, (SELECT path FROM files WHERE files.id = symbols.file_id)" +
                    " FROM symbols WHERE id IN (${SqlFragments.placeholders(chunk)}) AND callable = 1",
                *chunk.toTypedArray(),
                mapper = SqlFragments::readCallable,
            )
        }
        // First occurrence wins, so [callables] override stored rows that share an id.
        return (callables + plainDecls + ownedDecls + compilerTargetDecls).distinctBy { it.id }
    }

    /** The stored type references of the files in [pathById]. */
    private fun JdbcTransaction.loadTypeRefs(pathById: Map<Int, String>): Sequence<TypeRefRow> =
        pathById.keys.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs" +
                    " WHERE file_id IN (${chunk.joinToString(",")})"
            ) { SqlFragments.readTypeRef(it, pathById) }
        }.asSequence()

    /**
     * Re-resolves every type link from the stored index, replacing the type-link table and the
     * unresolved type counts, and clears the pending type-link flag.
     * @return the number of unresolved type references
     */
    fun JdbcTransaction.resolveTypeRefs(): Int {
        val pathById  = SqlFragments.filePaths(this)
        val context = loadResolveContext(symbolNames = null)
        val result = context.resolve(
            jdbcConnection().query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs"
            ) { SqlFragments.readTypeRef(it, pathById) })

        TypeLinks.deleteAll()
        writeTypeLinks(result.links, context.fileIds)
        // Reset for every file. Only paths that still have unresolved references are written
        // afterwards.
        jdbcConnection().execute("UPDATE files SET unresolved_types = 0")
        SqlFragments.updateUnresolvedCounts(this, "unresolved_types", result.unresolvedByPath.keys, result.unresolvedByPath)
        jdbcConnection().execute("DELETE FROM meta WHERE key = ?", META_TYPE_LINKS_PENDING)
        return result.unresolved
    }

    /**
     * Re-resolves the type links of [fileIds] and of every file referring to one of [names],
     * by name or alias.
     * @return the total unresolved type count afterwards
     */
    fun JdbcTransaction.resolveTypeRefsFor(
        names: Set<String>,
        fileIds: List<Int>,
    ): Int {
        // Each name is bound twice, once for name and once for alias. A chunk of 250 therefore
        // uses 500 parameters, the same as SQL_CHUNK_SIZE.
        val referringFiles = names.chunked(250).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT DISTINCT file_id FROM type_refs WHERE name IN (${SqlFragments.placeholders(chunk)})" +
                    " OR alias IN (${SqlFragments.placeholders(chunk)})",
                *chunk.toTypedArray(),
                *chunk.toTypedArray(),
            ) { it.getInt(1) }
        }
        val files = (fileIds + referringFiles).toSet()
        val pathById = SqlFragments.filePaths(this, files)
        for (chunk in files.chunked(SQL_CHUNK_SIZE)) {
            // All type links out of these files are removed first. Refs that no longer resolve
            // then leave no link.
            jdbcConnection().execute("DELETE FROM type_links WHERE from_file IN (${chunk.joinToString(",")})")
        }
        val rows = files.chunked(SQL_CHUNK_SIZE).flatMap { chunk ->
            jdbcConnection().query(
                "SELECT file_id, name, line, kind, qualifier, alias, family FROM type_refs" +
                    " WHERE file_id IN (${chunk.joinToString(",")})"
            ) { SqlFragments.readTypeRef(it, pathById) }
        }
        // Declarations are loaded only for the names and aliases these refs use.
        val context = loadResolveContext(rows.flatMap { listOfNotNull(it.name, it.alias) }.toSet())
        val result = context.resolve(rows)
        writeTypeLinks(result.links, context.fileIds)
        SqlFragments.updateUnresolvedCounts(this, "unresolved_types", pathById.values, result.unresolvedByPath)
        return SqlFragments.totalUnresolved(this, "unresolved_types")
    }

    /**
     * Loads resolver inputs: file ids, languages and packages by path, and the non-element
     * declarations.
     * @param symbolNames the names whose declarations to load, compared case-insensitively; null,
     *        or more than 2000 names, loads all
     * @return the populated [ResolveContext]
     */
    private fun JdbcTransaction.loadResolveContext(symbolNames: Set<String>?): ResolveContext {
        val fileIds = HashMap<String, Int>()
        val languages = LinkedHashMap<String, String>()
        val packages = HashMap<String, String>()
        jdbcConnection().query(
            "SELECT id, path, language, package FROM files WHERE skipped IS NULL"
        ) { row ->
            val path = row.getString(2)
            // Keyed by path, holding the file id.
            fileIds[path] = row.getInt(1)
            languages[path] = SymbolRecord.normalizeLanguage(row.getString(3))
            // Files without a package get no entry.
            row.getString(4)?.let { packages[path] = it }
        }

        // Past 2000 names, one full scan replaces more than four chunked name queries.
        val declarations = if (symbolNames == null || symbolNames.size > 2000) {
            jdbcConnection().query(
                "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind" +
                    " FROM symbols s JOIN files f ON f.id = s.file_id" +
                    " WHERE s.kind <> 'element'",
                mapper = SqlFragments::readDeclaration,
            )
        } else {
            // Lowercased like the `name_lower` column.
            val namesLower = symbolNames.map(String::lowercase)
            namesLower
                .distinct()
                .chunked(SQL_CHUNK_SIZE)
                .flatMap { chunk ->
                    jdbcConnection().query(
                        "SELECT s.id, s.name, s.owner, f.path, s.callable, s.language, s.kind" +
                            " FROM symbols s JOIN files f ON f.id = s.file_id" +
                            " WHERE s.kind <> 'element' AND s.name_lower IN (${SqlFragments.placeholders(chunk)})",
                        *chunk.toTypedArray(),
                        mapper = SqlFragments::readDeclaration,
                    )
                }
        }
        return ResolveContext(fileIds, languages, packages, declarations)
    }

    private class ResolveContext(
        val fileIds: Map<String, Int>,
        private val languages: Map<String, String>,
        private val packages: Map<String, String>,
        private val declarations: List<Declaration>,
    ) {
        fun resolve(typeRefRows: List<TypeRefRow>): TypeResolution =
            TypeLinkResolver.resolve(languages, packages, declarations, typeRefRows)
    }

    /**
     * Inserts the [links] whose both ends are files in [fileIds].
     * @param fileIds file ids by path
     */
    private fun JdbcTransaction.writeTypeLinks(
        links: List<TypeLink>,
        fileIds: Map<String, Int>,
    ) {
        // Only links whose two ends are known files are kept. That keeps getValue below from
        // throwing.
        insertRows(TypeLinks, SqlFragments.typeLinkColumns(),
            links.filter { fileIds.containsKey(it.from) && fileIds.containsKey(it.to) }) { link ->
            arrayOf<Any?>(
                fileIds.getValue(link.from),
                link.line,
                link.name,
                link.kind,
                fileIds.getValue(link.to),
                link.toId,
                link.confidence,
            )
        }
    }

    /** Inserts or replaces [edges] in the call-link table. */
    private fun JdbcTransaction.writeFlowEdges(
        edges: List<FlowEdge>,
    ) {
        // The trailing true makes this replace rows with the same key, so rewriting an edge does
        // not duplicate it.
        insertRows(
            FlowEdgeTable,
            SqlFragments.flowEdgeColumns(),
            edges,
            true) { edge ->
            arrayOf<Any?>(edge.id, edge.from, edge.to, edge.type, edge.label, edge.confidence, edge.line)
        }
    }

    /**
     * Outcome of [relinkCalls]: the callable ids whose outgoing links were replaced, the new
     * edges and the total unresolved call count.
     */
    internal class ResolutionResult(
        val touchedIds: Set<String>,
        val edges: List<FlowEdge>,
        val unresolvedCount: Int,
    )

    companion object {
        /**
         * This is the most bound parameters or inlined ids per IN list. A list longer than this is
         * split across several queries.
         */
        const val SQL_CHUNK_SIZE = 500
        private const val META_CALL_LINKS_PENDING = "call_links_pending"
        private const val META_TYPE_LINKS_PENDING = "type_links_pending"
        private const val META_COMPILER_GENERATION = "compiler_generation"
        private const val META_UNRESOLVED_CALLS = "unresolved_calls"
        private const val META_UNRESOLVED_TYPE_REFS = "unresolved_type_refs"
    }
}
