/*
 * Describes one migration unit: its Exposed tables, version number and Migrator factory.
 */
package app.index;

import java.util.List;

import org.jetbrains.exposed.v1.core.Table;

public interface MigrationSource {
    List<Table> getTables();

    int getVersion();

    Migrator createMigrator();
}
