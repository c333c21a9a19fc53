/*
 * Tests the checkVersion condition by running, for each case, a condition that sets the property
 * holds and a fail task that trips when holds disagrees with the expected result. Each case goes
 * through Instructions.run, as an installer module would run it.
 */
package com.selneren.installer.ant;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The condition checkVersion: each compare operator, target against source. */
public class CheckVersionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fails unless the condition's value is the expected one. */
    private void check(String target, String compare, String source, boolean expected) throws Exception {
        // The condition sets holds only when the comparison is true. The fail task uses
        // unless='holds' when true is expected and if='holds' when false is expected, so the run
        // throws exactly when the result is wrong.
        Instructions.run(tmp.getRoot(), new Properties(), "<condition property='holds'>"
            + "<checkVersion target='" + target + "' compare='" + compare + "' source='" + source + "'/></condition>"
            + "<fail " + (expected ? "unless" : "if") + "='holds' message='" + target + " " + compare + " " + source
            + " must be " + expected + "'/>");
    }

    @Test
    public void comparesTheTargetVersionWithTheSourceVersion() throws Exception {
        check("5.2.1", "equal", "5.2.1", true);
        // A missing trailing part does not count as zero here: 5.2 and 5.2.0 are not equal.
        check("5.2", "equal", "5.2.0", false);
        // Parts compare as numbers, not text: 2 < 10, so 5.2.1 is less than 5.10, although 5.2.1
        // sorts after 5.10 as a string.
        check("5.2.1", "lessThan", "5.10", true);
        check("5.10", "lessThan", "5.2.1", false);
        check("5.2", "lessThanEqual", "5.2", true);
        check("6.0", "greaterThan", "5.9.9", true);
        check("5.9.9", "greaterThanEqual", "6.0", false);

        // An unknown operator is rejected when the attribute is set, and failure returns that
        // message from the chain of causes.
        assertTrue(Instructions.failure(tmp.getRoot(), new Properties(), "<condition property='holds'>"
            + "<checkVersion target='1' compare='newer' source='2'/></condition>")
            .contains("Unrecognized value: \"newer\" for attribute \"compare\""));
    }
}
