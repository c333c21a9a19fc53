REM Records a module version in the target registry
INSERT INTO mv_target_registry (name_attribute, value) VALUES ('&KEY', '&VERSION');
