ALTER TABLE mv_invoice ADD (currency VARCHAR2(3));
