-- Stand-in for the sample customer database (Oracle stand-in, run as markview, its first user and DBA):
-- the schemas the sample image's resources log in with, the logging directory, and the Oracle
-- options the environment dependencies check (AQ here; XDB and EBS in xdb.sql and apps.sql).
-- Run: java -cp "lib/*" org.h2.tools.RunScript -url jdbc:oracle:thin:@localhost:1521:MV -user markview -password markview -script db-options/dba.sql
-- (a statement that follows a comment is not rewritten by the stand-in, hence this first query)
SELECT banner FROM v$version;
CREATE USER advisor IDENTIFIED BY advisor;
CREATE USER xdb IDENTIFIED BY xdb;
CREATE USER ctxsys IDENTIFIED BY ctxsys;
CREATE USER apps IDENTIFIED BY apps;
GRANT CREATE SESSION, CREATE TABLE, CREATE VIEW, CREATE SEQUENCE, CREATE PROCEDURE TO markview;
GRANT EXECUTE ON ctxsys.ctx_ddl TO markview;
ALTER SYSTEM SET utl_file_dir = '/tmp/markview/log';
CREATE DIRECTORY mv_log AS '/tmp/markview/log';
-- The AQ option: its SYS packages, registered in the stand-in's dictionary of stored code.
INSERT INTO SYS.SOURCE$ (OWNER, NAME, TYPE, TEXT, STATUS) VALUES ('SYS', 'DBMS_AQ', 'PACKAGE', 'AQ option', 'VALID');
INSERT INTO SYS.SOURCE$ (OWNER, NAME, TYPE, TEXT, STATUS) VALUES ('SYS', 'DBMS_AQADM', 'PACKAGE', 'AQ option', 'VALID');
