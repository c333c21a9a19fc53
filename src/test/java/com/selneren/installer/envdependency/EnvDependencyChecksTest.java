/*
 * Answers resources once for the class: a fully set up schema (mv), EBS and Oracle Text resources
 * tied to it, and a bare schema without the database options. Each check reloads the image
 * definitions and the case definitions through EnvDependencyFactory, binds one dependency to a
 * resource, and calls verify. Because definitions are made anew each time, no check sees state
 * left by another. Other tests cover binding dependencies to an installation's resources,
 * filtering them by module action, and refusing a bad definition at load.
 */
package com.selneren.installer.envdependency;

import static com.selneren.installer.resource.SampleDatabase.answer;
import static com.selneren.installer.resource.SampleDatabase.answers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerInstance;
import com.selneren.installer.InstallerUtilities;
import com.selneren.installer.ModuleInstance;
import com.selneren.installer.Product;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.resource.ResourceFactory;
import com.selneren.installer.resource.SampleDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The environment dependency checks of the sample image (stubs/image/conf/env_dependency_defns.xml), made by
 * EnvDependencyFactory from install.properties and run as InstallerVerify runs them, against the Oracle stand-in
 * and this machine; env_dependency_cases.xml holds the definitions that must fail.
 */
public class EnvDependencyChecksTest {
    @ClassRule
    public static SampleDatabase db = new SampleDatabase();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String IMAGE_DEFINITIONS = new File(SampleDatabase.BASEDIR, "stubs/image/conf/env_dependency_defns.xml").getPath();
    /**
     * Filled once before any test, then handed to the factory after every reload.
     */
    private static final Map<String, Resource> resources = new HashMap<String, Resource>();
    private static Resource mv;
    private static Resource bare;

    @BeforeClass
    public static void answerResources() throws Exception {
        // The schemas are named apart, so mv and bare are separate users on one database.
        mv = answer("OracleDatabaseConnection", "MarkViewDBConn", db.schema("MarkViewDBConn", "ENV", "markview", "markview"));
        resources.put("MarkViewDBConn", mv);
        resources.put("EBSInstance", answer("OracleEBSInstance", "EBSInstance", answers("EBSInstance", "user", "apps", "password", "apps"), mv));
        // the CTXSYS user logs in once, as the Oracle Text resource does
        answer("OracleText", "OracleText", answers("OracleText", "user", "CTXSYS", "password", "ctxsys"), mv);
        // The bare resource starts from defaults. Each schema property key has its
        // "MarkViewDBConn." prefix stripped to find the component it sets.
        bare = ResourceFactory.getResource("OracleDatabaseConnection", "MarkViewDBConn", "", false, false, (String) null, null, null);
        for (Map.Entry<Object, Object> e : db.schema("MarkViewDBConn", "BARE", "markview", "markview").entrySet()) {
            bare.getComponentsMetadata().get(e.getKey().toString().substring("MarkViewDBConn.".length())).setValue(e.getValue().toString());
        }
    }

    /** A dependency freshly made from the definitions (the checks keep what they read), bound to the resource. */
    private static EnvDependency dependency(String id, Resource resource) throws InstallerException {
        EnvDependency dependency = definitions().get(id);
        dependency.setResource(resource);
        return dependency;
    }

    /** The definitions of the image and of the cases, made anew. */
    private static Map<String, EnvDependency> definitions() throws InstallerException {
        // refresh drops earlier loads, so the returned map holds fresh objects. The tests find ids
        // from both files in the map returned by the second load.
        EnvDependencyFactory.refresh();
        EnvDependencyFactory.loadEnvDepDefinitions(IMAGE_DEFINITIONS);
        Map<String, EnvDependency> definitions = EnvDependencyFactory.loadEnvDepDefinitions(
                EnvDependencyChecksTest.class.getResource("env_dependency_cases.xml").getPath());
        // Resources are set after loading, so every fresh definition can reach them.
        EnvDependencyFactory.setEnvDepResources(resources);
        return definitions;
    }

    private static boolean check(String id, Resource resource) throws InstallerException {
        return dependency(id, resource).verify();
    }

    @Test
    public void databaseOptionsAndVersionsOfTheSampleDatabase() throws Exception {
        // The sample database passes all of these checks, while the "-9" and unbound cases below
        // must fail on it.
        for (String id : new String[] {"db-version", "db-privileges", "jserver", "aq", "xdb", "text", "ebs", "db-verification"}) {
            assertTrue(id, check(id, mv));
        }
        // Only the first two letters of the type are checked.
        assertEquals("DB", dependency("db-version", mv).getType().substring(0, 2));
        assertFalse(check("db-version-9", mv));
        assertFalse(check("jserver-9", mv));
        assertFalse(check("db-verification-unbound", mv));
    }

    @Test
    public void databaseWithoutTheOptionsFails() throws Exception {
        for (String id : new String[] {"db-privileges", "aq", "xdb", "text"}) {
            assertFalse(id, check(id, bare));
        }
        try {
            // On the bare schema the EBS check throws, naming E-Business Suite, instead of
            // returning false.
            check("ebs", bare);
            fail("EBS checked without its APPS schema");
        } catch (InstallerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("E-Business Suite"));
        }
    }

    @Test
    public void relationFoldsTheChecks() throws Exception {
        // The same privilege checks pass when any one is enough and fail when all are required.
        // The failed fold explains itself through getErrorMessage.
        assertTrue(check("privileges-any", mv));
        EnvDependency all = dependency("privileges-all", mv);
        assertFalse(all.verify());
        assertTrue(all.getErrorMessage(), all.getErrorMessage().contains("All of these conditions must be met"));
    }

    @Test
    public void machineChecks() throws Exception {
        // Machine checks take no resource, so null is passed.
        assertTrue(check("os", null));
        assertFalse(check("os-sparc", null));
        assertTrue(check("file-present", null));
        assertFalse(check("file-absent", null));
        assertTrue(check("custom", null));
        assertFalse(check("custom-full", null));
        try {
            check("custom-unknown", null);
            fail("unknown custom check class");
        } catch (InstallerException e) {
            // An unknown custom class is reported by its name.
            assertTrue(e.getMessage(), e.getMessage().contains("com.selneren.sample.NoSuchCheck"));
        }
    }

    @Test
    public void applicationServerJdkAndVersion() throws Exception {
        // The JBoss resource is made with defaults, and only needsDeploy is set before the JDK and
        // J2EE checks.
        Resource jboss = ResourceFactory.getResource("JBossAppServer", "JBossAppServer", "", false, false, (String) null, null, null);
        jboss.getComponentsMetadata().get("needsDeploy").setValue("Install Wildfly");
        assertTrue(check("jdk", jboss));
        assertFalse(check("jdk-6", jboss));
        assertTrue(check("j2ee", jboss));
        assertFalse(check("j2ee-7", jboss));
    }

    @Test
    public void dependenciesAreBoundToTheDeclaredResourcesOfTheInstallation() throws Exception {
        Map<String, EnvDependency> definitions = definitions();
        EnvDependency version = definitions.get("db-version");
        EnvDependency ebs = definitions.get("ebs");
        EnvDependency jdk = definitions.get("jdk");
        Product product = new Product();
        product.setName("core");
        InstallerInstance installation = new InstallerInstance();
        installation.setProducts(Collections.singletonList(product));
        installation.setResources(Collections.singletonMap("MarkViewDBConn", mv));
        installation.setErp("SAP");
        installation.setDependencies(new ArrayList<EnvDependency>(Arrays.asList(version, ebs, jdk)));

        // With ERP set to SAP and only a database resource, jdk is returned as removed, db-version
        // is bound to mv, and ebs stays unbound. Switching the ERP to Oracle then binds ebs to mv.
        List<EnvDependency> removed = InstallerUtilities.assignResourcesToDependencies(installation);
        assertEquals(Collections.singletonList(jdk), removed);
        assertEquals(mv, version.getResource());
        assertEquals(null, ebs.getResource());
        installation.setErp("Oracle");
        InstallerUtilities.assignResourcesToDependencies(installation);
        assertEquals(mv, ebs.getResource());
    }

    @Test
    public void upgradeAndInstallOnlyChecksFollowTheModuleActionsAndSecondaryChecksComeLast() throws Exception {
        Map<String, EnvDependency> definitions = definitions();
        Product product = new Product();
        product.setModuleVersions(Collections.singletonMap("installer", "1.0"));
        product.setEnvDeps(Arrays.asList(definitions.get("file-secondary"), definitions.get("file-upgrade"),
                definitions.get("file-install"), definitions.get("file-present")));
        ModuleInstance installer = new ModuleInstance();
        installer.setName("installer");
        installer.setAction(ModuleInstance.Action.INSTALL);
        InstallerInstance installation = new InstallerInstance();
        installation.setProducts(Collections.singletonList(product));
        installation.setModuleInstances(Collections.singletonList(installer));
        // With INSTALL, file-upgrade is dropped and file-secondary moves to the end although it is
        // listed first. With UPGRADE, file-install is dropped instead.
        assertEquals(Arrays.asList(definitions.get("file-install"), definitions.get("file-present"), definitions.get("file-secondary")),
                InstallerUtilities.filterDependencies(installation));
        installer.setAction(ModuleInstance.Action.UPGRADE);
        assertEquals(Arrays.asList(definitions.get("file-upgrade"), definitions.get("file-present"), definitions.get("file-secondary")),
                InstallerUtilities.filterDependencies(installation));
    }

    @Test
    public void definitionCannotBeForUpgradeAndInstallOnly() throws Exception {
        File both = tmp.newFile("defns.xml");
        org.apache.commons.io.FileUtils.writeStringToFile(both, "<EnvDependencies version=\"1\"><FileDependency id=\"f\""
                + " upgradeOnly=\"true\" installOnly=\"true\"><file fileName=\"x\"/></FileDependency></EnvDependencies>", "UTF-8");
        // Refreshing first means only this file's definition is loaded, so the refusal comes from
        // it.
        EnvDependencyFactory.refresh();
        try {
            EnvDependencyFactory.loadEnvDepDefinitions(both.getPath());
            fail("upgrade and install only");
        } catch (InstallerException e) {
            assertTrue(e.getAdditionalReason(), e.getAdditionalReason().contains("should not have both"));
        }
    }
}
