REM Installer bookkeeping tables
CREATE TABLE mv_module_object (
  module_name VARCHAR2(100) NOT NULL,
  object_name VARCHAR2(128) NOT NULL
) TABLESPACE &TABLESPACE;
CREATE TABLE mv_module_patch (
  patch_id NUMBER(10) NOT NULL,
  module_name VARCHAR2(100) NOT NULL,
  patch_name VARCHAR2(255) NOT NULL,
  patch_datetime DATE,
  message VARCHAR2(4000),
  CONSTRAINT mv_module_patch_pk PRIMARY KEY (patch_id) USING INDEX TABLESPACE &INDEXSPACE
) TABLESPACE &TABLESPACE;
CREATE SEQUENCE mv_module_patch_id_seq;
CREATE TABLE mv_package_version (
  package_name VARCHAR2(30) NOT NULL,
  component_name VARCHAR2(100),
  major_version NUMBER(4),
  minor_version NUMBER(4),
  patch_version NUMBER(4),
  populated_version NUMBER(6)
) TABLESPACE &TABLESPACE;
CREATE TABLE mv_target_registry (
  name_attribute VARCHAR2(400) NOT NULL,
  value VARCHAR2(4000),
  type VARCHAR2(30),
  hash VARCHAR2(200),
  CONSTRAINT mv_target_registry_pk PRIMARY KEY (name_attribute) USING INDEX TABLESPACE &INDEXSPACE
) TABLESPACE &TABLESPACE;
