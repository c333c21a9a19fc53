CREATE OR REPLACE PROCEDURE mv_approval_rule (p_invoice_id IN NUMBER, p_approver OUT VARCHAR2) AS
BEGIN
  SELECT l.approver INTO p_approver
    FROM mv_invoice i, mv_approval_limit l
   WHERE i.invoice_id = p_invoice_id AND i.amount <= l.max_amount AND ROWNUM = 1;
END;
