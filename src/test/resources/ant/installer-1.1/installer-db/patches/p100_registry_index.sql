CREATE INDEX mv_target_registry_n1 ON mv_target_registry (name_attribute) TABLESPACE &INDEXSPACE;
