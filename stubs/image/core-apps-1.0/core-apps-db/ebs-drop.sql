REM Drops the stand-in of the E-Business Suite table
DROP TABLE fnd_product_groups;
