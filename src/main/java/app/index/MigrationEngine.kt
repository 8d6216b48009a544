package app.index

/** What carries out a migration for [Migrator.migrateSource]. */
interface MigrationEngine
