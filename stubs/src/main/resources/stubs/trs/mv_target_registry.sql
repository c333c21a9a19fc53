-- Stand-in for the MarkView schema script that creates the target registry table (the product's module
-- scripts are outside this repository): run by stubs.trs.TrsServer on a schema that lacks the table.
CREATE TABLE MV_TARGET_REGISTRY (
  NAME_ATTRIBUTE VARCHAR2(400) NOT NULL,
  VALUE VARCHAR2(4000),
  TYPE VARCHAR2(30),
  HASH VARCHAR2(200),
  CONSTRAINT MV_TARGET_REGISTRY_PK PRIMARY KEY (NAME_ATTRIBUTE)
)
