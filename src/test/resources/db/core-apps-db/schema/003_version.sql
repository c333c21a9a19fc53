BEGIN
  DELETE FROM mv_package_version WHERE package_name = 'MV_VERSION';
  INSERT INTO mv_package_version VALUES ('MV_VERSION', 'MarkView', 9, 0, 1, 0);
  INSERT INTO mv_document (doc_id, title) VALUES (mv_document_seq.NEXTVAL, 'Welcome');
END;
/
