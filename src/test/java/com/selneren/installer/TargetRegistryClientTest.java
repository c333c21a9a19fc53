package com.selneren.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selneren.common.utils.HashUtil;
import com.selneren.installer.resource.OracleDatabaseConnection;
import com.selneren.installer.resource.Resource;
import com.selneren.installer.services.registry.TrsFixture;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer's side of the target registry: over HTTP to the running service (TargetRegistryManager, as
 * InstallerType.updateTargetRegistry joins it), and directly on MV_TARGET_REGISTRY through MarkViewDBConn
 * (TargetRegistryManagerLocal, the legacy registry).
 */
public class TargetRegistryClientTest {

    @Rule
    public TemporaryFolder target = new TemporaryFolder();

    private InstallerInstance instance;

    @BeforeClass
    public static void startService() throws Exception {
        TrsFixture.start();
    }

    @Before
    public void emptyRegistry() throws Exception {
        TrsFixture.update("DELETE FROM MV_TARGET_REGISTRY");
        instance = new InstallerInstance();
        instance.setTargetDirectory(target.getRoot().getPath());
    }

    @Test
    public void theInstallerStoresReadsAndRemovesHotfixesThroughTheService() throws Exception {
        String file = InstallerUtilities.getAbsoluteTRSFileName(instance.getTargetDirectory());
        TargetRegistryManager trm = TargetRegistryManager.getTargetRegistryManagerAsServiseAnyway(file);
        trm.populateTargetRegistryService(instance, TrsFixture.serviceUrl);
        assertEquals(TrsFixture.serviceUrl, load(file).getProperty("RESOURCE.mvtrs_url"));

        trm.updateModuleInstance(module("core", "1.0"), instance);
        trm.addHotfix("process", "MarkView Process hotfix");
        trm.store();
        assertEquals(HashUtil.hashTextString("MODULE.core.version1.0" + TrsFixture.KEY),
                TrsFixture.select("SELECT HASH FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'MODULE.core.version'"));
        assertEquals("MarkView Process hotfix", TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'MODULE.HOTFIX.process'"));

        trm.removeHotfixes();
        assertNull(TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE LIKE 'MODULE.HOTFIX%'"));

        // the next run reads the registry back from the service named in the pointer file
        TargetRegistryManager next = TargetRegistryManager.getTargetRegistryManagerAsServiseAnyway(file);
        Map<String, String> read = next.getPropertiesFromTRS(next.getServiceURL());
        assertEquals("1.0", read.get("MODULE.core.version"));
        assertEquals("core", read.get("MODULE.names"));
    }

    @Test
    public void theLegacyRegistryIsKeptInTheDatabaseOfMarkViewDBConn() throws Exception {
        OracleDatabaseConnection db = new OracleDatabaseConnection();
        db.setName("MarkViewDBConn");
        db.setHost("localhost");
        db.setPort(String.valueOf(TrsFixture.oraclePort));
        db.setSid("MV");
        db.setUser("markview");
        db.setPassword("markview");
        db.setTablespace("USERS");
        db.setIndexspace("USERS");
        instance.setResources(Collections.<String, Resource>singletonMap("MarkViewDBConn", db));
        TargetRegistryManagerLocal.targetRegistryManagerLocal = null;
        TargetRegistryManager local = TargetRegistryManagerLocal.getTargetRegistryManagerLocal(
                InstallerUtilities.getAbsoluteTRSFileName(instance.getTargetDirectory()), instance);

        Map<String, String> values = new HashMap<String, String>();
        values.put("MODULE.installer.version", "1.0");
        values.put("MODULE.HOTFIX.core", "MarkView Core hotfix");
        local.load(values);
        local.store();
        assertEquals("1.0", local.getPropertiesFromTRS("").get("MODULE.installer.version"));
        assertEquals("1.0", load(target.getRoot() + "/target_registry.properties").getProperty("MODULE.installer.version"));

        local.removeHotfixes();
        assertNull(TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE LIKE 'MODULE.HOTFIX%'"));

        // a version row changed behind the installer's back is refused
        TrsFixture.update("UPDATE MV_TARGET_REGISTRY SET VALUE = '9.9' WHERE NAME_ATTRIBUTE = 'MODULE.installer.version'");
        try {
            local.getPropertiesFromTRS("");
            org.junit.Assert.fail("the hash no longer matches");
        } catch (InstallerException e) {
            assertEquals(TargetRegistryManagerLocal.EXCEPTION_WHILE_GETTING_ELEMENTS, e.getMessage());
        }
    }

    private static ModuleInstance module(String name, String version) {
        ModuleInstance m = new ModuleInstance();
        m.setName(name);
        m.setVersion(version);
        return m;
    }

    private static Properties load(String file) throws Exception {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(file);
        p.load(in);
        in.close();
        return p;
    }
}
