REM Documents and their notes
-- the title length is set here, the tablespaces come from the sizing variables
DEFINE TITLE_LENGTH = 200
CREATE TABLE mv_document (
  doc_id NUMBER(10) NOT NULL,
  title VARCHAR2(&TITLE_LENGTH),
  status VARCHAR2(10) DEFAULT 'NEW',
  owner VARCHAR2(30),
  CONSTRAINT mv_document_pk PRIMARY KEY (doc_id) USING INDEX TABLESPACE &INDEXSPACE,
  CONSTRAINT mv_document_status_ck CHECK (status IN ('NEW', 'DONE'))
) TABLESPACE &TABLESPACE;
CREATE SEQUENCE mv_document_seq INCREMENT BY 10;
CREATE SYNONYM mv_doc FOR mv_document;
@@../patches/101_note
@@document_index
