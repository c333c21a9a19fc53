/*
 * Drives the target registry service over HTTP the way the installer does. Each test sends PUT,
 * DELETE or GET actions through HttpURLConnection to the servlet that TrsFixture starts once, then
 * checks status codes, response bodies and MV_TARGET_REGISTRY rows through TrsFixture's SQL
 * helpers. Every request carries the shared KEY, which also goes into the hash returned with
 * module versions. The table is emptied before each test, and created if it is absent, so tests
 * never see each other's rows. The last test switches the thread's context class loader to the web
 * application's, so logging reads its preference-driven level as it does inside the container.
 */
package com.selneren.installer.services.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.HashUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The target registry service in its servlet container (Jetty with the project's web.xml) on the
 * MV_TARGET_REGISTRY table of the Oracle stand-in, driven over HTTP as the installer drives it.
 */
public class TargetRegistryServiceManagerTest {

    /**
     * Sent with every request and also part of each version hash computed below.
     */
    private static final String KEY = TrsFixture.KEY;

    @BeforeClass
    public static void startService() throws Exception {
        // start returns at once when Jetty is already running, so only one server is started.
        TrsFixture.start();
    }

    @Before
    public void emptyRegistry() throws Exception {
        TrsFixture.emptyRegistry();
    }

    @Test
    public void putStoresValuesAndGetReturnsThemWithTheVersionHash() throws Exception {
        // PUT answers 202 after storing the lines, including MODULE.names with an empty value.
        assertEquals(202, request("PUT", "PUT", "MODULE.core.version=1.0\nRESOURCE.names=MarkViewDBConn\nMODULE.names=\n"));

        HttpURLConnection get = open("GET", "?action=GET&key=" + KEY);
        assertEquals(200, get.getResponseCode());
        // The lines are compared as a set because their order is not asserted, and the split
        // accepts either line ending.
        Set<String> lines = new TreeSet<String>(Arrays.asList(read(get.getInputStream()).split("\r?\n")));
        // Each line reads name=value,type,hash, where type is the name's prefix. Only the version
        // line carries a hash, built from name and value joined without '=' followed by KEY, and
        // an empty value comes back as a single space.
        assertEquals(new TreeSet<String>(Arrays.asList(
                "MODULE.core.version=1.0,MODULE," + HashUtil.hashTextString("MODULE.core.version1.0" + KEY),
                "RESOURCE.names=MarkViewDBConn,RESOURCE,",
                "MODULE.names= ,MODULE,")), lines);

        // a second PUT of a changed value updates the row
        assertEquals(202, request("PUT", "PUT", "MODULE.core.version=1.1\n"));
        // NAME_ATTRIBUTE is the primary key, so the second PUT must update the existing row rather
        // than add one.
        assertEquals("1.1", TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'MODULE.core.version'"));
    }

    @Test
    public void putKeepsValuesWithEqualsSignsAndNamesWithUnderscores() throws Exception {
        assertEquals(202, request("PUT", "PUT", "RESOURCE.dbXuser=a\n"));
        // a blank line is skipped; '_' in the name is no wildcard; the value keeps its '='
        assertEquals(202, request("PUT", "PUT", "RESOURCE.db_user=b==\n\n"));

        // dbXuser would match a LIKE pattern of db_user, so reading back both rows shows that only
        // the intended row changed.
        assertEquals("b==", TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'RESOURCE.db_user'"));
        assertEquals("a", TrsFixture.select("SELECT VALUE FROM MV_TARGET_REGISTRY WHERE NAME_ATTRIBUTE = 'RESOURCE.dbXuser'"));
    }

    @Test
    public void getRefusesAVersionWhoseHashWasTampered() throws Exception {
        assertEquals(202, request("PUT", "PUT", "MODULE.core.version=1.0\n"));
        // Replaces the stored hash so that it no longer equals the one computed from name, value
        // and KEY.
        TrsFixture.update("UPDATE MV_TARGET_REGISTRY SET HASH = '0123' WHERE NAME_ATTRIBUTE = 'MODULE.core.version'");

        // A version whose hash does not match is refused with 403 instead of being returned.
        assertEquals(403, open("GET", "?action=GET&key=" + KEY).getResponseCode());
        // a registry without rows answers 204
        TrsFixture.update("DELETE FROM MV_TARGET_REGISTRY");
        assertEquals(204, open("GET", "?action=GET&key=" + KEY).getResponseCode());
    }

    @Test
    public void deleteRemovesTheNamedValuesAndExpungeAllHotfixes() throws Exception {
        assertEquals(202, request("PUT", "PUT",
                "MODULE.HOTFIX.MarkView=Hotfix 1\nMODULE.HOTFIX.Analytics=Hotfix 2\nRESOURCE.names=a\nMODULE.names=core\n"));

        // The EXPUNGE line removes every MODULE.HOTFIX. row whatever its name, RESOURCE.names is
        // removed by name, and this DELETE answers 204.
        assertEquals(204, request("PUT", "DELETE", "MODULE.HOTFIX.EXPUNGE=true\nRESOURCE.names=a\n"));

        // LISTAGG joins every name still in the table, so any leftover row would show up next to
        // MODULE.names.
        assertEquals("MODULE.names", TrsFixture.select("SELECT LISTAGG(NAME_ATTRIBUTE, ',') FROM MV_TARGET_REGISTRY"));
    }

    @Test
    public void testPageListsModuleVersionsAndHotfixes() throws Exception {
        assertEquals(202, request("PUT", "PUT", "MODULE.core.version=1.0\nMODULE.HOTFIX.MarkView=Hotfix 1\n"));

        // With no query string the service answers with its test page.
        HttpURLConnection test = open("GET", "");
        assertEquals(200, test.getResponseCode());
        String page = read(test.getInputStream());
        assertTrue(page, page.contains("core = 1.0<br/>"));
        assertTrue(page, page.contains("Hotfix 1<br/>"));
        assertTrue(page, page.contains("Target Registry Service v"));

        // The same action sent as a POST is answered with 500.
        assertEquals(500, open("POST", "?action=GET&key=" + KEY).getResponseCode());
    }

    @Test
    public void logLevelFollowsItsPreferenceInTheContainer() throws Exception {
        // These two tables hold the preference that logging reads, joined on PREFERENCE_ID 1.
        TrsFixture.update("CREATE TABLE MV_PREFERENCE_DEFINITION (PREFERENCE_ID NUMBER PRIMARY KEY, PREFERENCE_NAME VARCHAR2(100))");
        TrsFixture.update("CREATE TABLE MV_SYSTEM_PREFERENCE (PREFERENCE_ID NUMBER PRIMARY KEY, PREFERENCE_VALUE VARCHAR2(100))");
        TrsFixture.update("INSERT INTO MV_PREFERENCE_DEFINITION VALUES (1, 'VIEWER_LOGGING_LEVEL')");
        TrsFixture.update("INSERT INTO MV_SYSTEM_PREFERENCE VALUES (1, 'DEBUG')");
        // a category that writes to viewer.log, whose level is the preference VIEWER_LOGGING_LEVEL
        Logger viewer = Logger.getLogger("trs.viewer");
        // Without additivity the category writes only to viewer.log and not to the root appenders.
        viewer.setAdditivity(false);
        // INFO starts below DEBUG, so the first check must be false.
        viewer.setLevel(Level.INFO);
        viewer.addAppender(new FileAppender(new SimpleLayout(), new File(TrsFixture.basedir(), "target/viewer.log").getPath()));

        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // With the web application's class loader as the context loader, Logging uses the logging
        // classes as loaded inside the container.
        thread.setContextClassLoader(((WebAppContext) TrsFixture.jetty.getHandler()).getClassLoader());
        try {
            Log log = Logging.getLog("trs.viewer");
            // Still INFO, because the cached level has not been read again yet.
            assertFalse(log.isDebugEnabled());
            // the level is read again a minute after it was last read: make that minute pass
            Field cache = Class.forName("com.selneren.common.logging.LogImpl").getDeclaredField("preferenceToLogLevelMap");
            cache.setAccessible(true);
            Object level = ((Map<?, ?>) cache.get(null)).get("VIEWER_LOGGING_LEVEL");
            Field refreshed = level.getClass().getDeclaredField("lastRefreshTime");
            refreshed.setAccessible(true);
            // A lastRefreshTime of 0 makes the last read look older than a minute, so the next
            // check reads DEBUG from the tables.
            refreshed.setLong(level, 0L);
            assertTrue(log.isDebugEnabled());
        } finally {
            // Restores the test's own loader even if an assertion failed.
            thread.setContextClassLoader(loader);
        }
    }

    /**
     * Only builds the connection; nothing is sent until a stream or the response code is
     * requested.
     */
    private static HttpURLConnection open(String method, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TrsFixture.serviceUrl + query).openConnection();
        c.setRequestMethod(method);
        return c;
    }

    /** Sends the body as the installer does (TargetRegistryManager.store) and returns the status. */
    private static int request(String method, String action, String body) throws Exception {
        HttpURLConnection c = open(method, "?action=" + action + "&key=" + KEY);
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        // ISO-8859-1 writes each character as one byte; characters outside that set become '?'.
        out.write(body.getBytes("ISO-8859-1"));
        out.close();
        // Sends the request and waits for the status line.
        return c.getResponseCode();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n = in.read(b); n > 0; n = in.read(b)) {
            buf.write(b, 0, n);
        }
        in.close();
        // The collected bytes are decoded as UTF-8.
        return buf.toString("UTF-8");
    }
}
