CREATE OR REPLACE PACKAGE mv_document_api AS
  PROCEDURE add_note(p_doc_id NUMBER, p_text VARCHAR2);
END mv_document_api;
/
CREATE OR REPLACE PACKAGE BODY mv_document_api AS
  PROCEDURE add_note(p_doc_id NUMBER, p_text VARCHAR2) IS
  BEGIN
    INSERT INTO mv_document_note (note_id, doc_id, text) VALUES (p_doc_id, p_doc_id, p_text);
  END add_note;
END mv_document_api;
/
