/*
 * Migration entry points: one from a JDBC URL with language and engine, one inside an existing
 * Exposed JDBC transaction.
 */
package app.index;

import com.c0x12c.sourceparser.Language;

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction;

public interface Migrator {
    void migrateSource(String jdbcUrl, Language language, MigrationEngine engine);

    void migrateInTransaction(JdbcTransaction tx, ValueResolver valueResolver);
}
