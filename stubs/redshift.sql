-- Redshift stand-in: makes an embedded PostgreSQL 17 answer the importer's Redshift SQL. Run as
-- superuser in one session, on a new server.
SET allow_system_table_mods = on;

-- Redshift converts an integer to boolean implicitly, as in "WHERE 1 AND ...".
UPDATE pg_cast SET castcontext = 'a' WHERE castsource = 'int4'::regtype AND casttarget = 'bool'::regtype;

-- In place of CREATE EXTERNAL TABLE, INSERT a row a table and a row a column here; part_key is the
-- column's position among the partition columns, 0 for none.
CREATE SCHEMA pg_internal;
CREATE TABLE pg_internal.external_tables (schemaname name, tablename name, location varchar,
    input_format varchar, output_format varchar, serialization_lib varchar);
CREATE TABLE pg_internal.external_columns (schemaname name, tablename name, columnname name,
    external_type varchar, columnnum int, part_key int);
-- In place of CREATE VIEW ... WITH NO SCHEMA BINDING, create the view and INSERT its name here.
CREATE TABLE pg_internal.late_binding_views (view_schema name, view_name name);

CREATE VIEW pg_catalog.svv_external_tables AS SELECT * FROM pg_internal.external_tables;
CREATE VIEW pg_catalog.svv_external_columns AS SELECT * FROM pg_internal.external_columns;

-- Read with the column list (view_schema name, view_name name, col_name name, col_type varchar, col_num int).
CREATE FUNCTION pg_catalog.pg_get_late_binding_view_cols() RETURNS SETOF record LANGUAGE sql STABLE AS $$
    SELECT v.view_schema, v.view_name, a.attname, format_type(a.atttypid, a.atttypmod)::varchar, a.attnum::int
    FROM pg_internal.late_binding_views v
    JOIN pg_namespace n ON n.nspname = v.view_schema
    JOIN pg_class c ON c.relnamespace = n.oid AND c.relname = v.view_name
    JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped
$$;
