/*
 * Runs SeedTaskManager.main with the -update, -verify and -extract actions against schemas of one
 * SeedDatabase started for the class. Each test checks the loaded rows through SQL and the reports
 * and files that each run writes into a fresh temporary folder. The first test works on schema
 * JOB, created before any test runs, and changes both that schema (it drops mv_volume) and its
 * copied seed data, so its steps must run in the order written. The second test reaches the same
 * actions through the module's seed-tasks.xml Ant targets with installer-style properties. The
 * third checks the usage text printed when -dbSID is missing.
 */
package com.selneren.installer.seed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.common.ant.ProjectLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The seed data jobs of SeedTaskManager (update, verify, extract) on the sample module against the Oracle stand-in.
 */
public class SeedTaskManagerTest {

    /**
     * A class rule, so one temporary root holds the database files and every output folder of all
     * tests, and it is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests: it is started before the first test and stopped after the last, so
     * schemas created by one test stay visible to the others.
     */
    private static SeedDatabase db;

    /**
     * Joins each rule to its status so that a row shows the status code instead of the generated
     * id. Ordering by rule_name makes the list comparable between runs and puts "Release for
     * payment" first.
     */
    private static final String RULES = "select r.rule_id, r.rule_name, s.status_code, r.priority, r.rule_text "
            + "from mv_workflow_rule r join mv_workflow_status s on s.status_id = r.status_id order by r.rule_name";

    @BeforeClass
    public static void startDatabase() throws Exception {
        db = new SeedDatabase(tmp.newFolder());
        // Only JOB is created here; the second test gets its TASKS schema from its own Ant schema
        // target.
        db.createSchema("JOB", false);
    }

    @AfterClass
    public static void stopDatabase() {
        db.stop();
    }

    @Test
    public void updateVerifyExtractThenUpdateOneChangedRow() throws Exception {
        // The test later rewrites the rule CSV inside this folder, so it works on this copy of the
        // seed data.
        File source = db.copySeedData("source");
        // Each run gets a new output folder, so any report read later comes from that run alone.
        SeedTaskManager.main(db.seedArgs("-update", "JOB", source, tmp.newFolder()));
        // The case expression reduces the icon blob to whether an image was loaded at all;
        // REJECTED has none.
        assertEquals(Arrays.asList("APPROVED|Approved for payment|true", "OPEN|Waiting for approval|true", "REJECTED|Rejected|false"),
                db.rows("JOB", "select status_code, description, case when icon is null then 'false' else 'true' end "
                        + "from mv_workflow_status order by 1"));
        List<String> rules = db.rows("JOB", RULES);
        assertEquals(3, rules.size());
        // The priority may print as 2 or 2.0, hence the optional fraction, and rule_id is only
        // required to be digits.
        assertTrue(rules.get(0), rules.get(0).matches("\\d+\\|Release for payment\\|APPROVED\\|2(\\.0)?\\|approval_count >= 1"));

        File verified = tmp.newFolder();
        SeedTaskManager.main(db.seedArgs("-verify", "JOB", source, verified));
        // A verify run straight after an update must find nothing to change.
        assertTrue(report(verified).contains("completed successfully with no discrepancies for module workflow"));

        // a table of the map missing from the schema is left out of the extract
        Connection c = db.connect("JOB");
        // The table is dropped after the verify so that the verify still compared it.
        c.createStatement().execute("drop table mv_volume");
        c.close();
        File extracted = tmp.newFolder();
        SeedTaskManager.main(db.seedArgs("-extract", "JOB", source, extracted));
        String csv = FileUtils.readFileToString(new File(extracted, "csv/MV_WORKFLOW_RULE.csv"), "UTF-8");
        // The header lists the columns with the STATUS_ID foreign key written as
        // STATUS_ID.STATUS_CODE, so the rows carry status codes rather than ids.
        assertTrue(csv, csv.contains("\"RULE_NAME\",\"RULE_TEXT\",\"STATUS_ID.STATUS_CODE\""));
        assertTrue(csv, csv.contains("\"Return to vendor\",\"reason_code in ('PRICE', 'QUANTITY')\",\"REJECTED\""));
        // The status icon must come back byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(source, "png/MV_WORKFLOW_STATUS_OPEN.png")),
                FileUtils.readFileToByteArray(new File(extracted, "png/MV_WORKFLOW_STATUS_OPEN.png")));
        assertTrue(FileUtils.readFileToString(new File(extracted, "SeedDataSet.xml"), "UTF-8").contains("MV_WORKFLOW_STATUS.csv"));

        File rulesCsv = new File(source, "csv/MV_WORKFLOW_RULE.csv");
        // Raises the priority of "Release for payment" from 2 to 5 by matching the text
        // "workflow,2,Release for payment". If that text is absent, replace changes nothing and
        // the later assertions fail.
        FileUtils.writeStringToFile(rulesCsv, FileUtils.readFileToString(rulesCsv, "UTF-8")
                .replace("workflow,2,Release for payment", "workflow,5,Release for payment"), "UTF-8");
        File changed = tmp.newFolder();
        SeedTaskManager.main(db.seedArgs("-verify", "JOB", source, changed));
        String report = report(changed);
        assertTrue(report, report.contains("\"Workflow Rule\" identified by \"Rule Name\" of \"Release for payment\" needs to be altered."));
        // The single edited row is the only difference the report counts.
        assertTrue(report, report.contains("Total: 1 difference(s) found"));

        SeedTaskManager.main(db.seedArgs("-update", "JOB", source, tmp.newFolder()));
        List<String> updated = db.rows("JOB", RULES);
        // The priority field is normalised to |5| in both rows, for example "|2.0|" before and
        // "|5|" after. Every other field, rule_id included, must match, so the row was altered in
        // place.
        assertEquals(rules.get(0).replaceFirst("\\|2(\\.0)?\\|", "|5|"), updated.get(0).replaceFirst("\\|5(\\.0)?\\|", "|5|"));
        // The other two rules are untouched by the second update.
        assertEquals(rules.subList(1, 3), updated.subList(1, 3));
    }

    @Test
    public void seedDataTasksRunFromTheModuleInstructions() throws Exception {
        // The module folder that holds seed-tasks.xml is the parent of MODULE_DB.
        File module = SeedDatabase.MODULE_DB.getParentFile();
        ProjectLauncher launcher = new ProjectLauncher(new File(module, "seed-tasks.xml"));
        File install = tmp.newFolder();
        Properties props = new Properties();
        // as the installer gives them, not from the basedir system property of the test run
        props.setProperty("basedir", module.getPath());
        // The directory two levels above the module folder.
        props.setProperty("installerImageDirectory", module.getParentFile().getParent());
        // Points the Ant targets at the running database, using SID TASKS so that JOB stays as the
        // other test left it.
        props.setProperty("db.workflow.port", String.valueOf(db.port()));
        props.setProperty("db.workflow.sid", "TASKS");
        props.setProperty("installDirectory", install.getPath());
        launcher.setProperties(props, true);
        // schema runs first because update needs the tables; verify and extract then see the
        // loaded rows.
        launcher.runTargets(Arrays.asList("schema", "update", "verify", "extract"));
        // The Ant targets write their reports under installDirectory/reports.
        File reports = new File(install, "reports");
        assertTrue(report(reports).contains("completed successfully with no discrepancies for module workflow"));
        assertTrue(new File(reports, "csv/MV_WORKFLOW_RULE.csv").isFile());
        assertEquals(3, db.rows("TASKS", "select rule_name from mv_workflow_rule").size());
    }

    @Test
    public void missingRequiredArgumentPrintsTheUsage() throws Exception {
        String[] args = db.seedArgs("-update", "JOB", tmp.getRoot(), tmp.getRoot());
        List<String> withoutSid = new java.util.ArrayList<String>(Arrays.asList(args));
        // The value is removed first; removing the flag first would make indexOf return -1.
        withoutSid.remove(withoutSid.indexOf("-dbSID") + 1);
        withoutSid.remove("-dbSID");
        // The usage text goes to System.out, so it is captured here and restored in finally even
        // when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SeedTaskManager.main(withoutSid.toArray(new String[0]));
            fail("no error for a missing -dbSID");
        } catch (SeedDataException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The parameters given to SeedTaskManager are not valid"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("-dbSID       SID of database"));
    }

    /**
     * Reads the Statistics.txt report that a run writes into its output folder.
     */
    static String report(File dir) throws Exception {
        return FileUtils.readFileToString(new File(dir, "Statistics.txt"), "UTF-8");
    }
}
