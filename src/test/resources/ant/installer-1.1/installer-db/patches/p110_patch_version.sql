ALTER TABLE mv_module_patch ADD (module_version VARCHAR2(20));
