ALTER TABLE mv_process_step ADD (due_date DATE);
