REM Stand-in for the Oracle E-Business Suite table that names its release (dropped by ebs-drop.sql once read)
CREATE TABLE fnd_product_groups (product_group_id NUMBER, release_name VARCHAR2(50));
INSERT INTO fnd_product_groups VALUES (1, '12.1.3');
