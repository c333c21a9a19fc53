ALTER TABLE mv_document ADD (owner VARCHAR2(30));
