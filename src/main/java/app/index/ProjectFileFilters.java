/*
 * Holds two fixed name sets, directory names and lock-file names, built once in the static
 * initializer and returned by static getters.
 */
package app.index;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class ProjectFileFilters {
    public static final Set<String> getIgnoredDirNames() {
        return ignoredDirNames;
    }

    public static final Set<String> getLockFileNames() {
        return lockFileNames;
    }

    private static final Set<String> ignoredDirNames;
    private static final Set<String> lockFileNames;

    static{
        // These are plain directory names, not paths or patterns, spanning version-control, IDE,
        // dependency, build-output, virtual-environment and cache folders; setOf keeps insertion
        // order.
        ignoredDirNames = SetsKt.setOf(".git", ".hg", ".svn", ".gradle", ".idea", ".vscode", ".agent", ".claude", "node_modules", "bower_components", "build", "dist", "target", "out", "coverage", ".venv", "venv", "env", "__pycache__", ".tox", ".mypy_cache", ".pytest_cache", "vendor",
        ".next", ".nuxt", ".turbo", ".cache",
        "Pods", "DerivedData", ".build", ".swiftpm", "Carthage",
        "cmake-build-debug", "cmake-build-release", ".dart_tool");
        // Only the npm and pnpm lock files are listed.
        lockFileNames = SetsKt.setOf("package-lock.json", "npm-shrinkwrap.json", "pnpm-lock.yaml");
    }
}
