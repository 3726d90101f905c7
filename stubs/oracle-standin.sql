-- Oracle stand-in: what the library reads from Oracle's data dictionary, made over the MariaDB
-- server itself (the connections run it in sql_mode=ORACLE). Loaded by scripts/with-mariadb.sh.
SET sql_mode = ORACLE;

-- OracleDialect.getCharacterset: the database's own character set
CREATE VIEW NLS_DATABASE_PARAMETERS AS
SELECT 'NLS_CHARACTERSET' AS PARAMETER, DEFAULT_CHARACTER_SET_NAME AS VALUE
FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = DATABASE();
