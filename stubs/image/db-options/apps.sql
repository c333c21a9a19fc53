-- Stand-in for the Oracle E-Business Suite tables of the sample customer database (run as apps): release,
-- installed applications with their patch levels, and applied mini-pack bugs (R12.OIE.A.DELTA.1).
CREATE TABLE fnd_product_groups (product_group_id NUMBER PRIMARY KEY, release_name VARCHAR2(50));
INSERT INTO fnd_product_groups VALUES (1, '12.1.3');
CREATE TABLE fnd_application (application_id NUMBER PRIMARY KEY, application_short_name VARCHAR2(50));
CREATE TABLE fnd_application_tl (application_id NUMBER, application_name VARCHAR2(240), language VARCHAR2(4));
CREATE VIEW fnd_application_all_view AS SELECT a.application_id, a.application_short_name, t.application_name FROM fnd_application a, fnd_application_tl t WHERE t.application_id = a.application_id AND t.language = 'US';
CREATE TABLE fnd_product_installations (application_id NUMBER PRIMARY KEY, product_version VARCHAR2(30), patch_level VARCHAR2(30), status VARCHAR2(1));
INSERT INTO fnd_application VALUES (200, 'AP');
INSERT INTO fnd_application VALUES (201, 'PO');
INSERT INTO fnd_application_tl VALUES (200, 'Payables', 'US');
INSERT INTO fnd_application_tl VALUES (201, 'Purchasing', 'US');
INSERT INTO fnd_product_installations VALUES (200, '12.0.0', 'R12.AP.B.3', 'I');
INSERT INTO fnd_product_installations VALUES (201, '12.0.0', 'R12.PO.B.3', 'N');
CREATE TABLE ad_bugs (bug_id NUMBER PRIMARY KEY, bug_number VARCHAR2(30));
INSERT INTO ad_bugs VALUES (1, '4442891');
INSERT INTO ad_bugs VALUES (2, '5884349');
