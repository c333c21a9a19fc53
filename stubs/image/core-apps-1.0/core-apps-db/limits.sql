REM The approval limit of one approver (parameters APPROVER and LIMIT)
INSERT INTO mv_approval_limit (approver, max_amount) VALUES ('&APPROVER', &LIMIT);
