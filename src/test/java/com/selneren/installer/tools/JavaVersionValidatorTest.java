/*
 * Checks that JavaVersionValidator accepts a Java 8 update version and rejects Java 17 with a
 * UserVisibleException, passing each version through formatVersion first.
 */
package com.selneren.installer.tools;

import com.selneren.installer.UserVisibleException;

import org.junit.Test;

public class JavaVersionValidatorTest {

    @Test
    public void acceptsVersionsWithinTheRange() throws Exception {
        JavaVersionValidator.checkJavaVersion(JavaVersionValidator.formatVersion("1.8.0_202"));
    }

    @Test(expected = UserVisibleException.class)
    public void refusesNewerJava() throws Exception {
        JavaVersionValidator.checkJavaVersion(JavaVersionValidator.formatVersion("17.0.15"));
    }
}
