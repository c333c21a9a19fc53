/*
 * Runs the seed engine through SeedTaskManager on a SeedDatabase started once for the class, and
 * reads table rows back with SeedDatabase.rows. Each test creates its own SID schema, so results
 * do not mix. Source sets are copies of the sample seed data, edited per test by rewriting or
 * appending CSV rows. A Table built from the sample MV_Table_Map.xml is fed malformed CSV files to
 * check its header errors. tmp holds the database files, the copies and each run's destination
 * folder.
 */
package com.selneren.installer.seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the seed engine rests on: what a seed version lets an upgrade change, derived columns, missing foreign
 * key seed data, the CSV headers.
 */
public class SeedRulesTest {

    /**
     * The database files live here, so this rule must outlast stopDatabase.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SeedDatabase db;

    /**
     * Data rows follow the Columns order after an empty first field: ",N,1.0,1.0,a,,workflow,A"
     * means DEL_FLAG N, added and updated in seed version 1.0, description a, no icon, module
     * workflow, code A.
     */
    private static final String HEADER = "Module Version:,1.0\nCSV Version:,1.1\nTable:,MV_WORKFLOW_STATUS\n"
            + "Columns:,DEL_FLAG,SEED_VERSION_ADDED,SEED_VERSION_UPDATED,DESCRIPTION,ICON,MODULE_NAME,STATUS_CODE\n";

    @BeforeClass
    public static void startDatabase() throws Exception {
        db = new SeedDatabase(tmp.newFolder());
    }

    @AfterClass
    public static void stopDatabase() {
        db.stop();
    }

    @Test
    public void upgradeAppliesOnlyRowsOfNewerSeedVersions() throws Exception {
        db.createSchema("UPGRADE", false);
        // SeedDataSet.xml is rewritten so only MV_WORKFLOW_STATUS is seeded.
        File source = statusesOnly(db.copySeedData("upgrade"));
        writeStatuses(source, ",N,1.0,1.0,a,,workflow,A\n,N,1.0,1.0,b,,workflow,B\n,N,1.0,1.0,c,,workflow,C\n,N,1.0,1.0,d,,workflow,D\n");
        // The first run inserts A to D at seed version 1.0.
        SeedTaskManager.main(db.seedArgs("-update", "UPGRADE", source, tmp.newFolder()));

        // In the upgrade run, rows whose added or updated version is 1.1 apply and those at 1.0
        // are skipped: B changes and D is deleted, while A keeps a, C stays, E is not inserted and
        // F is.
        writeStatuses(source, ",N,1.0,1.0,a changed,,workflow,A\n,N,1.0,1.1,b changed,,workflow,B\n,Y,1.0,1.0,c,,workflow,C\n"
                + ",Y,1.0,1.1,d,,workflow,D\n,N,1.0,1.0,e,,workflow,E\n,N,1.1,1.1,f,,workflow,F\n");
        SeedTaskManager.main(db.seedArgs("-update", "UPGRADE", source, tmp.newFolder(), "-isUpgrade", "true", "-fromVersion", "1.1"));
        assertEquals(Arrays.asList("A|a", "B|b changed", "C|c", "F|f"),
                db.rows("UPGRADE", "select status_code, description from mv_workflow_status order by 1"));
    }

    @Test
    public void derivedColumnIsLookedUpByItsReferenceColumns() throws Exception {
        db.createSchema("DERIVED", false);
        File source = db.copySeedData("derived");
        // Puts the plain table map from the test resources in place before seeding.
        FileUtils.copyFile(new File(getClass().getResource("/seed/MV_Table_Map_plain.xml").toURI()), new File(source, "MV_Table_Map.xml"));
        SeedTaskManager.main(db.seedArgs("-update", "DERIVED", source, tmp.newFolder()));
        // Each rule's status_id is derived from the status code in its CSV row, so joining back
        // yields that code, e.g. Release for payment to APPROVED.
        assertEquals(Arrays.asList("Release for payment|APPROVED", "Return to vendor|REJECTED", "Route to approver|OPEN"),
                db.rows("DERIVED", "select r.rule_name, s.status_code from mv_workflow_rule r, mv_workflow_status s "
                        + "where s.status_id = r.status_id order by 1"));

        File rules = new File(source, "csv/MV_WORKFLOW_RULE.csv");
        // Changing the reference code of the ">= 1" row from APPROVED to OPEN makes -verify report
        // that the rule needs altering, and the next -update points it at OPEN.
        FileUtils.writeStringToFile(rules, FileUtils.readFileToString(rules, "UTF-8").replace(">= 1,APPROVED", ">= 1,OPEN"), "UTF-8");
        File report = tmp.newFolder();
        SeedTaskManager.main(db.seedArgs("-verify", "DERIVED", source, report));
        assertTrue(SeedTaskManagerTest.report(report).contains("of \"Release for payment\" needs to be altered."));
        SeedTaskManager.main(db.seedArgs("-update", "DERIVED", source, tmp.newFolder()));
        assertEquals(Arrays.asList("OPEN"), db.rows("DERIVED", "select s.status_code from mv_workflow_rule r, mv_workflow_status s "
                + "where s.status_id = r.status_id and r.rule_name = 'Release for payment'"));
    }

    @Test
    public void rowsWithMissingForeignKeySeedDataAreCounted() throws Exception {
        db.createSchema("FOREIGN", false);
        File source = db.copySeedData("foreign");
        File rules = new File(source, "csv/MV_WORKFLOW_RULE.csv");
        // Appends a rule whose status ESCALATED has no status row, so its foreign key cannot be
        // resolved.
        FileUtils.writeStringToFile(rules, FileUtils.readFileToString(rules, "UTF-8") + ",N,1.0,1.0,workflow,4,Escalate,days_open > 30,ESCALATED\n", "UTF-8");
        // Run without main so the missing count can be read afterward; checkRequiredParameters
        // must accept the arguments before performAction.
        SeedTaskManager stm = new SeedTaskManager();
        assertTrue(stm.checkRequiredParameters(db.seedArgs("-update", "FOREIGN", source, tmp.newFolder())));
        stm.performAction();
        // The one unresolved row is counted and not inserted, leaving the three sample rules.
        assertEquals(1, stm.getMissingForeignKeys());
        assertEquals(Arrays.asList("Release for payment", "Return to vendor", "Route to approver"),
                db.rows("FOREIGN", "select rule_name from mv_workflow_rule order by 1"));
    }

    @Test
    public void csvHeadersAreChecked() throws Exception {
        // The header cases below expect the first Table element of the sample map to be
        // MV_WORKFLOW_STATUS.
        Element map = new SAXBuilder().build(new File(SeedDatabase.MODULE_DB, "seed-data/MV_Table_Map.xml")).getRootElement();
        Table table = new Table((Element) map.getChildren("Table").get(0));
        // Each case breaks one thing: a missing Table line, module version 2.0, another table
        // name, CSV version 2.0, and a row for module frameworks.
        assertCsvRefused(table, HEADER.replace("Table:,MV_WORKFLOW_STATUS\n", ""), "incompatible headers for \"Table:\"");
        assertCsvRefused(table, HEADER.replace("Module Version:,1.0", "Module Version:,2.0"), "is not compatible with the module version");
        assertCsvRefused(table, HEADER.replace("Table:,MV_WORKFLOW_STATUS", "Table:,MV_VOLUME"), "does not match the table name");
        assertCsvRefused(table, HEADER.replace("CSV Version:,1.1", "CSV Version:,2.0"), "is not compatible with the version of the CSV file");
        assertCsvRefused(table, HEADER + ",N,1.0,1.0,x,,frameworks,X\n", "Invalid Module Name [frameworks]");
    }

    private static void assertCsvRefused(Table table, String csv, String message) throws Exception {
        File file = tmp.newFile();
        // A valid row is appended so that the header is the only thing wrong, and loading runs
        // with seed version 1.0.0 and module workflow.
        FileUtils.writeStringToFile(file, csv + ",N,1.0,1.0,y,,workflow,Y\n", "UTF-8");
        try {
            table.loadDataFromCSV(file, ',', "1.0.0", tmp.getRoot(), "workflow");
            fail("accepted " + csv);
        } catch (SeedDataException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    private static File statusesOnly(File source) throws Exception {
        // Overwrites SeedDataSet.xml inside the copy.
        FileUtils.writeStringToFile(new File(source, "SeedDataSet.xml"),
                "<SeedDataSet><Table Name=\"MV_WORKFLOW_STATUS\" Filename=\"MV_WORKFLOW_STATUS.csv\"/></SeedDataSet>", "UTF-8");
        return source;
    }

    private static void writeStatuses(File source, String rows) throws Exception {
        // Replaces the whole CSV, HEADER first, so each run sees only the rows given.
        FileUtils.writeStringToFile(new File(source, "csv/MV_WORKFLOW_STATUS.csv"), HEADER + rows, "UTF-8");
    }
}
