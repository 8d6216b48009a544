package app.index

import com.c0x12c.client.response.TypeLink
import com.c0x12c.codeindexer.model.Declaration
import com.c0x12c.codeindexer.model.TypeRefRow
import com.c0x12c.codeindexer.model.TypeResolution

/** Links type references to the declarations of the types they name. */
internal object TypeLinkResolver {
    /**
     * Links each of [refs] whose file has a language in [languages] to the non-callable
     * declarations of its name and language: those in the package of its qualifier, else those in
     * its file's own package, else all of them.
     * @param languages normalized languages by path
     * @param packages packages by path
     */
    fun resolve(
        languages: Map<String, String>,
        packages: Map<String, String>,
        declarations: List<Declaration>,
        refs: List<TypeRefRow>,
    ): TypeResolution {
        val types = declarations.filter { !it.callable }.groupBy { it.name }
        val links = ArrayList<TypeLink>()
        val unresolvedByPath = HashMap<String, Int>()
        for (ref in refs) {
            val language = languages[ref.path] ?: continue
            val named = types[ref.name].orEmpty().filter { it.language == language }
            val imported = named.filter { ref.qualifier != null && packages[it.path] == ref.qualifier }
            val ownPackage = packages[ref.path]
            val local = named.filter { ownPackage != null && packages[it.path] == ownPackage }
            val (targets, confidence) = when {
                imported.isNotEmpty() -> imported to "import"
                local.isNotEmpty() -> local to "package"
                else -> named to if (named.size == 1) "name" else "ambiguous"
            }
            if (targets.isEmpty()) unresolvedByPath.merge(ref.path, 1, Int::plus)
            targets.mapTo(links) { TypeLink(ref.path, ref.line, ref.name, ref.kind, it.path, it.id, confidence) }
        }
        return TypeResolution(links, unresolvedByPath.values.sum(), unresolvedByPath)
    }
}
