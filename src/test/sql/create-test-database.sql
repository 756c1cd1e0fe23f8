-- The test database and its user (run once, as root: mariadb < src/test/sql/create-test-database.sql)
CREATE DATABASE IF NOT EXISTS dblayer_test;
CREATE USER IF NOT EXISTS 'dblayer'@'localhost' IDENTIFIED BY 'dblayer';
CREATE USER IF NOT EXISTS 'dblayer'@'127.0.0.1' IDENTIFIED BY 'dblayer';
GRANT ALL ON dblayer_test.* TO 'dblayer'@'localhost';
GRANT ALL ON dblayer_test.* TO 'dblayer'@'127.0.0.1';
