CREATE SCHEMA sales;
CREATE TABLE sales.customer (region int, id int, name varchar(40), CONSTRAINT customer_pk PRIMARY KEY (region, id));
CREATE TABLE sales.orders (id int PRIMARY KEY, region int, customer_id int,
    CONSTRAINT orders_customer_fk FOREIGN KEY (region, customer_id) REFERENCES sales.customer
    ON UPDATE CASCADE ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED);
CREATE VIEW sales.big_orders AS SELECT id, customer_id FROM sales.orders WHERE id > 100;
CREATE VIEW sales.order_ids AS SELECT id FROM sales.orders;
INSERT INTO pg_internal.late_binding_views VALUES ('sales', 'order_ids');

INSERT INTO pg_internal.external_tables VALUES ('spectrum', 'clicks', 's3://bucket/clicks/',
    'TextInputFormat', 'TextOutputFormat', 'LazySimpleSerDe');
INSERT INTO pg_internal.external_columns VALUES ('spectrum', 'clicks', 'url', 'varchar(200)', 1, 0),
    ('spectrum', 'clicks', 'day', 'date', 2, 1);

CREATE FUNCTION sales.total(a int) RETURNS int LANGUAGE sql AS 'SELECT a';
CREATE FUNCTION sales.total(a int, b int) RETURNS int LANGUAGE sql AS 'SELECT a + b';
CREATE FUNCTION sales.touch(int) RETURNS void LANGUAGE plpgsql AS 'BEGIN END';
CREATE PROCEDURE sales.bump(INOUT counter int) LANGUAGE plpgsql AS 'BEGIN counter := counter + 1; END';
