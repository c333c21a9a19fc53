CREATE TABLE mv_document_note (
  note_id NUMBER(10) NOT NULL,
  doc_id NUMBER(10) NOT NULL,
  text VARCHAR2(400),
  CONSTRAINT mv_document_note_pk PRIMARY KEY (note_id),
  CONSTRAINT mv_document_note_doc_fk FOREIGN KEY (doc_id) REFERENCES mv_document (doc_id)
) TABLESPACE &TABLESPACE;
