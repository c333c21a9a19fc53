CREATE INDEX mv_document_title_ix ON mv_document (title DESC) TABLESPACE &INDEXSPACE;
