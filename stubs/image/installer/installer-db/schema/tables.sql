REM Installer module: the record of the scripts run and of the objects of each module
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
