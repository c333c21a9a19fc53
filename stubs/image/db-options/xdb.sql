-- Stand-in for the XDB option of the sample customer database (run as xdb): the view the XDB check looks for.
CREATE TABLE xdb_resource (any_path VARCHAR2(4000), res VARCHAR2(4000));
CREATE VIEW resource_view AS SELECT any_path, res FROM xdb_resource;
