REM core-apps 1.0: invoices and their approval rules
CREATE TABLE mv_invoice (
  invoice_id NUMBER(10) NOT NULL,
  supplier VARCHAR2(100) NOT NULL,
  amount NUMBER(12,2),
  CONSTRAINT mv_invoice_pk PRIMARY KEY (invoice_id) USING INDEX TABLESPACE &INDEXSPACE
) TABLESPACE &TABLESPACE;

CREATE SEQUENCE mv_invoice_id_seq START WITH 1000 INCREMENT BY 1;

CREATE TABLE mv_approval_limit (
  approver VARCHAR2(100) NOT NULL,
  max_amount NUMBER(12,2) NOT NULL
) TABLESPACE &TABLESPACE;
