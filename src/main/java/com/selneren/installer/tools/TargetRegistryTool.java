/*
 * Decides whether product modules and the target registry table are present in an Oracle schema by
 * counting rows in the data dictionary. MODULES is a fixed array of Module entries, each tied to
 * one or two database objects. isInstalled takes one entry and picks a one-object or two-object
 * query depending on whether both dependency fields are set. It then maps the resulting count to
 * true, false or an InstallerException. isTRSInstalled looks for a table named MV_TARGET_REGISTRY
 * in ALL_TABLES. Both methods only read, and the caller keeps ownership of the connection.
 */
package com.selneren.installer.tools;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TargetRegistryTool {

    private static final Log log = Logging.getLog(TargetRegistryTool.class);

    /**
     * Counts one name/type pair in the current schema. Because a name and type identify at most
     * one object there, the expected result is 0 or 1.
     */
    private static final String NO_DEPENDENT_STATEMENT = "SELECT count(*) FROM user_objects WHERE object_name = ? AND object_type = ?";
    /**
     * Counts two name/type pairs with OR. The result reaches 2 only when both objects exist, and
     * the value 1 cannot say which of the two is present.
     */
    private static final String DEPENDENT_STATEMENT = "SELECT count(*) FROM user_objects WHERE (object_name = ? AND object_type = ?) "
            + "OR (object_name = ? AND object_type = ?)";
    /**
     * ALL_TABLES lists every table the user can see in any schema. A registry table that exists
     * only in another accessible schema therefore also counts.
     */
    private static final String MV_TR_TABLE_EXISTS = "SELECT COUNT(TABLE_NAME) " + "FROM ALL_TABLES "
            + "WHERE TABLE_NAME = 'MV_TARGET_REGISTRY'";

    /**
     * Several names occur in more than one entry with different objects or versions. Examples are
     * e-invoice-sap, ocr-invoice, tis-invoice, mvx-rendering, and mvx-ap-check-rendering at 0.9
     * and 1.0. The mvx entries pass literal version strings, while most others use Module
     * constants.
     */
    public static Module[] MODULES = { new Module("accounts-payable", Module.DEFAULT_VERSION, "PACKAGE", "MVAP_VERSION", null, null),
            new Module("accounts-payable-oracle", Module.DEFAULT_VERSION, "SEQUENCE", "MVOA_AP_DUMMY_SEQ", "PACKAGE", "MVOA_ATTACH"),
            new Module("accounts-payable-sap", Module.DEFAULT_VERSION, "SEQUENCE", "MVAP_AP_SAP_DUMMY_SEQ", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("accounts-payable-peoplesoft", Module.DEFAULT_VERSION, "PACKAGE", "MVPSAP_VERSION", null, null),
            new Module("analytics-actionable", Module.DEFAULT_ADVISOR_VERSION, "TABLE", "MVAA_AUTO_ACT_RULE_TYPE", null, null),
            new Module("analytics-core", Module.DEFAULT_ADVISOR_VERSION, "TABLE", "MVAC_ALERT_TYPE", null, null),
            new Module("analytics-markview", Module.DEFAULT_ADVISOR_VERSION, "PACKAGE", "MVAM_EVENT_MESSAGE", null, null),
            new Module("analytics-markview-oracle", Module.DEFAULT_ADVISOR_VERSION, "TRIGGER", "MVAM_ADV_VENDOR_INS_TR", null, null),
            new Module("analytics-markview-sap", Module.DEFAULT_ADVISOR_VERSION, "PACKAGE", "MVAM_EVENT_MESSAGE", "PACKAGE",
                    "MVSAP_ATTACHMENT"),
            new Module("connector", Module.DEFAULT_VERSION, "PACKAGE", "MVCN_VERSION", null, null),
            new Module("core-apps", Module.DEFAULT_VERSION, "PACKAGE", "MVT_MV_HOME", null, null),
            new Module("document-folder", Module.DEFAULT_VERSION, "PACKAGE", "MV_FOLDER", null, null),
            new Module("document-library", Module.DEFAULT_VERSION, "PACKAGE", "MVRM_VERSION", null, null),
            new Module("document-server", Module.DEFAULT_VERSION, "PACKAGE", "MV_DOC", null, null),
            new Module("connector-ap", Module.DEFAULT_VERSION, "PACKAGE", "MVCN_AP_VERSION", null, null),
            new Module("connector-ap-oracle", Module.DEFAULT_VERSION, "TRIGGER", "MVCN_OA_AP_IMPORT_PROCESSED_TR", "PACKAGE", "MVOA_ATTACH"),
            new Module("connector-ap-sap", Module.DEFAULT_VERSION, "SEQUENCE", "MVCN_AP_SAP_DUMMY_SEQ", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("e-invoice", Module.DEFAULT_VERSION, "TYPE", "MVCN_EINVOICE_WF_CUSTOM", null, null),
            new Module("e-invoice-oracle", Module.DEFAULT_VERSION, "SEQUENCE", "MVCN_EINVOICE_ORA_DUMMY_SEQ", "PACKAGE", "MVOA_ATTACH"),
            new Module("e-invoice-sap", Module.DEFAULT_VERSION, "TYPE", "MVCN_EINVOICE_WF_CUSTOM", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("e-invoice-sap", Module.DEFAULT_VERSION, "TYPE", "MVCN_EINVOICE_WORKFLOW_CUSTOM", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("erp-integration", Module.DEFAULT_VERSION, "PACKAGE", "MVERP_VERSION", null, null),
            new Module("erp-integration-oracle", Module.DEFAULT_VERSION, "PACKAGE", "MVOA_ATTACH", null, null),
            new Module("erp-integration-sap", Module.DEFAULT_VERSION, "PACKAGE", "MVSAP_ATTACHMENT", null, null),
            new Module("erp-integration-peoplesoft", Module.DEFAULT_VERSION, "PACKAGE", "MVPS_OPERATOR_UTIL", null, null),
            new Module("frameworks", Module.DEFAULT_VERSION, "PACKAGE", "MV_VERSION", null, null),
            new Module("markview-text", Module.DEFAULT_VERSION, "PACKAGE", "MV_TEXT", null, null),
            new Module("installer", Module.DEFAULT_INSTALLER_VERSION, "TABLE", "MV_MODULE", null, null),
            new Module("ocr-invoice", Module.DEFAULT_VERSION, "TYPE", "MVCN_OCRINV_WF_CUSTOM", null, null),
            new Module("ocr-invoice", Module.DEFAULT_VERSION, "TYPE", "MVCN_OCRINV_WORKFLOW_CUSTOM", null, null),
            new Module("ocr-invoice-oracle", Module.DEFAULT_VERSION, "TYPE", "MVCN_OCRINV_WF_CUSTOM_EXT", "PACKAGE", "MVOA_ATTACH"),
            new Module("ocr-invoice-sap", Module.DEFAULT_VERSION, "TYPE", "MVCN_OCRINV_WF_CUSTOM_EXT", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("process", Module.DEFAULT_VERSION, "PACKAGE", "SF_VERSION", null, null),
            new Module("self-service-invoice", Module.DEFAULT_VERSION, "PACKAGE", "MVOA_SSI_VERSION", null, null),
            new Module("tis-invoice", Module.DEFAULT_VERSION, "TYPE", "MVCN_AP_WORKFLOW_CUSTOM", null, null),
            new Module("tis-invoice", Module.DEFAULT_VERSION, "TYPE", "MVCN_OA_AP_WORKFLOW_CUSTOM", null, null),
            new Module("tis-invoice-oracle", Module.DEFAULT_VERSION, "TYPE", "MVCN_AP_WORKFLOW_CUSTOM_EXT", "PACKAGE", "MVOA_ATTACH"),
            new Module("tis-invoice-sap", Module.DEFAULT_VERSION, "TYPE", "MVCN_AP_WORKFLOW_CUSTOM_EXT", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("expense-management", Module.DEFAULT_VERSION, "PACKAGE", "MVEXP_VERSION", null, null),
            new Module("expense-management-oracle", Module.DEFAULT_VERSION, "TRIGGER", "MVOA_OIE_INV_INS_TR", "PACKAGE", "MVOA_ATTACH"),
            new Module("expense-management-sap", Module.DEFAULT_VERSION, "SEQUENCE", "MVEXP_SAP_DUMMY_SEQ", "PACKAGE", "MVSAP_ATTACHMENT"),
            new Module("expense-management-peoplesoft", Module.DEFAULT_VERSION, "PACKAGE", "MVPSEXP_VERSION", null, null),
            new Module("viewers", Module.DEFAULT_VERSION, "PACKAGE", "MV_VIEWER", null, null), new Module("mvx-toolkit", "1.0", "PACKAGE", "MVX_UTIL", null, null),
            new Module("mvx-rendering", "1.0", "PACKAGE", "MVX_RENDERING_BUILD", null, null),
            new Module("mvx-rendering", "1.0", "PACKAGE", "MVX_DOCUMENT_RENDERING", null, null),
            new Module("mvx-purchasing", "1.0", "PACKAGE", "MVX_PO_UTIL", null, null),
            new Module("mvx-project-rebilling", "1.0", "PACKAGE", "MVX_PA_UTIL", null, null),
            new Module("mvx-general-ledger", "1.0", "PACKAGE", "MVX_GL_UTIL", null, null),
            new Module("mvx-accounts-receivable", "1.0", "PACKAGE", "MVX_AR_UTIL", null, null),
            new Module("mvx-fixed-assets", "1.0", "PACKAGE", "MVX_FA_UTIL", null, null),
            new Module("mvx-human-resources", "1.0", "PACKAGE", "MVX_HR_UTIL", null, null),
            new Module("mvx-ap-check-rendering", "0.9", "TABLE", "MVX_CHECK_DOCUMENTS", null, null),
            new Module("mvx-ap-check-rendering", "1.0", "TABLE", "MVX_AP_CHECK_DOCUMENTS", null, null),
            new Module("mvx-ap-escalation", "1.0", "PACKAGE", "MVX_ESCALATION", null, null),
            new Module("mvx-ap-special-handling", "1.0", "TABLE", "MVX_INVOICE_SH", null, null),
            new Module("mvx_ap_invoice_rendering", "1.0", "PACKAGE", "MVX_OA_AP_INV_RENDER", null, null),
            new Module("mvx-config", "6.1", "PACKAGE", "MVX_CONFIG_BUILD", null, null) };

    /**
     * The result depends on one query against user_objects. A module counts as installed only when
     * every object it names exists in the current schema.
     */
    public static boolean isInstalled(Connection conn, Module m) throws InstallerException {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String statement = null;

        String dependencyObject = m.getDependencyDatabaseObject();
        String dependencyType = m.getDependencyDatabaseType();
        // Both dependency fields must be set. If only one of them is null, the entry is checked
        // against its main object alone.
        boolean hasDependents = dependencyObject != null && dependencyType != null;

        if (hasDependents) {
            statement = DEPENDENT_STATEMENT;
        } else {
            statement = NO_DEPENDENT_STATEMENT;
        }

        try {
            ps = conn.prepareStatement(statement);
            // Binding follows the placeholder order of the chosen query: the main object name and
            // type first, then the dependency pair.
            ps.setString(1, m.getDatabaseObject());
            ps.setString(2, m.getDatabaseType());
            if (hasDependents) {
                ps.setString(3, m.getDependencyDatabaseObject());
                ps.setString(4, m.getDependencyDatabaseType());
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            // A failed query is swallowed here. The count stays 0, so callers see false rather
            // than an error.
            log.debug("Ignoring exception while checking for TRS:", sqle);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException sqle) {
                log.warn("Unable to close sql statement on database connection with following error.", sqle);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException sqle) {
                log.warn("Unable to close sql statement on database connection with following error.", sqle);
            }
        }

        // Example: with a dependency, a count of 1 means one of the two objects is missing, so the
        // result is false. Without a dependency, a count of 1 means the single object exists, so
        // the result is true.
        if (count == 0 || (count == 1 && hasDependents)) {
            return false;
        } else if ((count == 2 && hasDependents) || (count == 1 && !hasDependents)) {
            return true;
        } else {
            String query = NO_DEPENDENT_STATEMENT;
            if (hasDependents) {
                query = DEPENDENT_STATEMENT;
            }
            // This is reached for counts the two queries should not produce, such as 2 without a
            // dependency or 3 or more with one. The message includes the query text to help trace
            // the cause.
            throw new InstallerException("An unexpected number of objects [" + count + "] was returned for the query [" + query + "]");
        }

    }

    /**
     * Unlike isInstalled, any SQLException here, including one from the query itself, is wrapped
     * and rethrown as an InstallerException instead of being read as false.
     */
    public static boolean isTRSInstalled(Connection conn) throws InstallerException {
        PreparedStatement prep = null;
        ResultSet results = null;

        try {
            // A scrollable, updatable result is requested, but the code only reads the first row
            // once.
            prep = conn.prepareStatement(MV_TR_TABLE_EXISTS, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            results = prep.executeQuery();
            // Should only ever return one result, but just in case assume first.
            results.next();
            int exists = results.getInt(1);
            // Any positive count counts as installed, including more than one visible table with
            // this name across schemas.
            if (exists <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            throw new InstallerException(e);
        } finally {
            try {
                if (results != null) {
                    // The result set is closed before its statement. Each close has its own try so
                    // that a failure in the first still lets the second run.
                    results.close();
                }
            } catch (SQLException e) {
                log.warn("Error while closing PreparedStatement and ResultSet");
            }
            try {
                if (prep != null) {
                    prep.close();
                }
            } catch (SQLException e) {
                log.warn("Error while closing PreparedStatement and ResultSet");
            }
        }
    }
}
