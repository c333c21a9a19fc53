-- Stand-in for a site's own configuration in a MarkView schema: the volumes and the File Capture e-mail account
-- that ConfigExportTool gathers into the CONFIG module and ConfigImportTool closes and marks in a clone.
INSERT INTO MV_VOLUME (VOLUME_NAME, VOLUME_PATH, STATUS) VALUES ('VOL01', '/data/markview/vol01', 'OPEN');
INSERT INTO MV_VOLUME (VOLUME_NAME, VOLUME_PATH, STATUS) VALUES ('VOL02', '/data/markview/vol02', 'OPEN');
INSERT INTO MV_IFC_EMAIL_ACCOUNT (SERVER_NAME, ACCOUNT_NAME) VALUES ('mail.example.com', 'invoices');
