REM Installer module 1.0: patch tracking and the target registry
CREATE TABLE mv_module_patch (
  patch_id NUMBER(10) NOT NULL,
  module_name VARCHAR2(100) NOT NULL,
  patch_name VARCHAR2(500) NOT NULL,
  patch_datetime DATE,
  message VARCHAR2(2000),
  CONSTRAINT mv_module_patch_pk PRIMARY KEY (patch_id) USING INDEX TABLESPACE &INDEXSPACE
) TABLESPACE &TABLESPACE;

CREATE SEQUENCE mv_module_patch_id_seq START WITH 1 INCREMENT BY 1;

CREATE TABLE mv_module_object (
  module_name VARCHAR2(100) NOT NULL,
  object_name VARCHAR2(128) NOT NULL
) TABLESPACE &TABLESPACE;

CREATE TABLE mv_target_registry (
  name_attribute VARCHAR2(200) NOT NULL,
  value VARCHAR2(2000),
  type VARCHAR2(30),
  hash VARCHAR2(100)
) TABLESPACE &TABLESPACE;

CREATE INDEX mv_target_registry_n1 ON mv_target_registry (name_attribute) TABLESPACE &INDEXSPACE;
