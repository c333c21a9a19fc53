/*
 * Stand-ins for the proprietary application servers the installer configures over JMX: a WebLogic domain
 * (administration server), Oracle Application Server 10g (OPMN and its OC4J instances, with a fake Oracle home),
 * a SAP NetWeaver J2EE engine and a WebSphere server. Each holds, in stand-in MBeans (StandInMBean), the
 * configuration the installer reads and changes: versions, servers, deployments, the JMS module and its queues,
 * resource providers, connection factories, applications, instances and groups. They answer on loopback ports
 * through the JDK's RMI connector (JmxStandIn); the vendor URLs reach them through the client providers
 * weblogic.management.remote.t3.ClientProvider and oracle.oc4j.admin.jmx.remote.rmi.ClientProvider.
 *
 * Start: java -cp target/markview-installer-1.0.0.jar:target/lib/* stubs.appserver.AppServerStandIns [dir]
 */
package stubs.appserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class AppServerStandIns {

    /** Name of the WebLogic domain runtime MBean server in the registry. */
    public static final String WEBLOGIC_DOMAIN_RUNTIME = "weblogic.management.mbeanservers.domainruntime";
    /** Name of the JMX connector of NetWeaver and WebSphere in the registry. */
    public static final String JMXRMI = "jmxrmi";

    private AppServerStandIns() {
    }

    /**
     * A WebLogic domain: its configuration (version, servers, JMS modules with their queues) and its deployer.
     */
    public static MBeanServer webLogic(JmxStandIn jmx, String domain, String version, String user, String password,
        String... servers) throws IOException, JMException {
        final MBeanServer mbeans = jmx.start(WEBLOGIC_DOMAIN_RUNTIME, user, password);
        ObjectName[] serverNames = new ObjectName[servers.length];
        for (int i = 0; i < servers.length; i++) {
            serverNames[i] = new ObjectName("com.bea:Name=" + servers[i] + ",Type=Server");
        }
        final Map<String, ObjectName> modules = new LinkedHashMap<String, ObjectName>();
        final StandInMBean domainBean = new StandInMBean("WebLogic domain " + domain)
            .attribute("Name", domain).attribute("DomainVersion", version).attribute("Servers", serverNames)
            .attribute("JMSSystemResources", new ObjectName[0]);
        domainBean.operation("lookupJMSSystemResource", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                return modules.get((String) params[0]);
            }
        }).operation("createJMSSystemResource", new StandInMBean.Operation() {
            public Object invoke(Object[] params) throws Exception {
                String name = (String) params[0];
                if (modules.containsKey(name)) throw new IllegalArgumentException("The JMS module " + name + " exists");
                ObjectName module = new ObjectName("com.bea:Name=" + name + ",Type=JMSSystemResource");
                mbeans.registerMBean(jmsModule(name, (String) params[1]), module);
                modules.put(name, module);
                domainBean.attribute("JMSSystemResources", modules.values().toArray(new ObjectName[0]));
                return module;
            }
        });
        mbeans.registerMBean(domainBean, new ObjectName("com.bea:Name=" + domain + ",Type=Domain"));
        mbeans.registerMBean(deployments("WebLogic deployer", "deploy", "undeploy"),
            new ObjectName("com.bea:Name=DeployerRuntime,Type=DeployerRuntime"));
        return mbeans;
    }

    /** A JMS system resource of WebLogic: its JDBC store's data source and its queues (name, JNDI name). */
    private static StandInMBean jmsModule(String name, String dataSource) {
        final Map<String, String> queues = new LinkedHashMap<String, String>();
        final StandInMBean module = new StandInMBean("WebLogic JMS module " + name)
            .attribute("Name", name).attribute("DataSource", dataSource).attribute("Queues", new String[0])
            .attribute("SubDeployments", new String[0]);
        return module.operation("lookupQueue", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                return queues.get((String) params[0]);
            }
        }).operation("createQueue", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                String queue = (String) params[0];
                if (queues.containsKey(queue)) throw new IllegalArgumentException("The queue " + queue + " exists");
                queues.put(queue, (String) params[1]);
                module.attribute("Queues", queues.keySet().toArray(new String[0]));
                module.attribute("SubDeployments", add((String[]) module.get("SubDeployments"), (String) params[2]));
                return null;
            }
        });
    }

    /**
     * Lays out a fake Oracle home: opmn/bin/opmnctl, opmn/conf/opmn.xml, j2ee/utilities/ant-oracle-classes.jar;
     * the OC4J instances add their j2ee/&lt;instance&gt;/config/oc4j-connectors.xml. The servers report it as
     * their oracle.home.
     */
    public static File oracleHome(File home) throws IOException {
        File opmnctl = new File(home, "opmn/bin/opmnctl");
        copy("opmnctl", opmnctl);
        opmnctl.setExecutable(true);
        File opmnXml = new File(home, "opmn/conf/opmn.xml");
        opmnXml.getParentFile().mkdirs();
        // This opmn.xml is an empty root element, unlike a real one, which declares the
        // notification server ports and the managed OC4J processes. Code reading ports or
        // instances from it finds none.
        Files.write(opmnXml.toPath(), "<opmn xmlns=\"http://www.oracle.com/ias-instance\"/>\n"
            .getBytes(StandardCharsets.UTF_8));
        File jar = new File(home, "j2ee/utilities/ant-oracle-classes.jar");
        jar.getParentFile().mkdirs();
        // The jar is empty, unlike the ant-oracle-classes.jar of a real Oracle home, which holds
        // Oracle's Ant task classes; loading any class from it fails.
        new JarOutputStream(new FileOutputStream(jar)).close();
        System.setProperty("oracle.home", home.getAbsolutePath());
        return home;
    }

    /**
     * An OC4J instance started by OPMN: its server (version, resource providers, deployments), its instance
     * (group, applications) and the resource adapters named in its oc4j-connectors.xml.
     */
    public static MBeanServer oc4j(JmxStandIn opmn, File oracleHome, final String instance, String group,
        String version, String user, String password) throws IOException, JMException {
        File connectors = new File(oracleHome, "j2ee/" + instance + "/config/oc4j-connectors.xml");
        if (!connectors.isFile()) copy("oc4j-connectors.xml", connectors);
        final MBeanServer mbeans = opmn.start(instance, user, password);
        final StandInMBean instanceBean = new StandInMBean("OC4J instance " + instance)
            .attribute("Group", group).attribute("Applications", new String[0]);
        mbeans.registerMBean(instanceBean, new ObjectName("ias:type=OC4JInstance,name=" + instance));

        final Map<String, String> providers = new LinkedHashMap<String, String>();
        final StandInMBean server = new StandInMBean("OC4J server " + instance)
            .attribute("serverVersion", version).attribute("ResourceProviders", new String[0]);
        server.operation("addResourceProvider", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                String name = (String) params[0];
                if (providers.containsKey(name)) throw new IllegalArgumentException("The provider " + name + " exists");
                providers.put(name, params[2] + " " + params[3]);
                server.attribute("ResourceProviders", providers.keySet().toArray(new String[0]));
                return null;
            }
        }).operation("deploy", new StandInMBean.Operation() {
            public Object invoke(Object[] params) throws Exception {
                String path = (String) params[0];
                String name = (String) params[1];
                if (!new File(path).isFile()) throw new IllegalArgumentException("No archive " + path);
                if (mbeans.isRegistered(applicationName(name, instance))) {
                    mbeans.unregisterMBean(applicationName(name, instance)); // a redeployment replaces it
                }
                mbeans.registerMBean(application(name, path), applicationName(name, instance));
                instanceBean.attribute("Applications", add((String[]) instanceBean.get("Applications"), name));
                return null;
            }
        }).operation("undeploy", new StandInMBean.Operation() {
            public Object invoke(Object[] params) throws Exception {
                String name = (String) params[0];
                mbeans.unregisterMBean(applicationName(name, instance));
                instanceBean.attribute("Applications", remove((String[]) instanceBean.get("Applications"), name));
                return null;
            }
        });
        mbeans.registerMBean(server, new ObjectName("oc4j:j2eeType=J2EEServer,name=" + instance));

        Matcher connector = Pattern.compile("<connector\\s+name=\"([^\"]+)\"")
            .matcher(new String(Files.readAllBytes(connectors.toPath()), StandardCharsets.UTF_8));
        while (connector.find()) {
            mbeans.registerMBean(resourceAdapter(connector.group(1)), new ObjectName("oc4j:j2eeType=JCAResourceAdapter,name="
                + connector.group(1) + ",J2EEServer=" + instance));
        }
        return mbeans;
    }

    private static ObjectName applicationName(String name, String instance) throws JMException {
        return new ObjectName("oc4j:j2eeType=J2EEApplication,name=" + name + ",J2EEServer=" + instance);
    }

    /** A deployed OC4J application: started on deployment, stopped and started again by its operations. */
    private static StandInMBean application(String name, String path) {
        final StandInMBean application = new StandInMBean("OC4J application " + name)
            .attribute("Path", path).attribute("State", "started");
        return application.operation("stop", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                application.attribute("State", "stopped");
                return null;
            }
        }).operation("start", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                application.attribute("State", "started");
                return null;
            }
        });
    }

    /** A JCA resource adapter of OC4J and its connection factories (name, JNDI location). */
    private static StandInMBean resourceAdapter(String name) {
        final Map<String, String> factories = new LinkedHashMap<String, String>();
        final StandInMBean adapter = new StandInMBean("OC4J resource adapter " + name)
            .attribute("ConnectionFactories", new String[0]);
        return adapter.operation("addConnectionFactory", new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                String factory = (String) params[1];
                if (factories.containsKey(factory)) throw new IllegalArgumentException("The factory " + factory + " exists");
                factories.put(factory, (String) params[0]);
                adapter.attribute("ConnectionFactories", factories.keySet().toArray(new String[0]));
                return null;
            }
        });
    }

    /** A SAP NetWeaver J2EE engine node: its kernel version and its deploy service. */
    public static MBeanServer netWeaver(JmxStandIn jmx, String version, String user, String password)
        throws IOException, JMException {
        MBeanServer mbeans = jmx.start(JMXRMI, user, password);
        mbeans.registerMBean(new StandInMBean("NetWeaver kernel").attribute("Version", version),
            new ObjectName("com.sap.default:name=Kernel,j2eeType=SAP_J2EEKernelPerNode"));
        mbeans.registerMBean(deployments("NetWeaver deploy service", "deploy", "remove"),
            new ObjectName("com.sap.default:name=Deploy,j2eeType=SAP_J2EEServicePerNode"));
        return mbeans;
    }

    /** A WebSphere server: its version and its application management. */
    public static MBeanServer webSphere(JmxStandIn jmx, String version) throws IOException, JMException {
        MBeanServer mbeans = jmx.start(JMXRMI, null, null);
        mbeans.registerMBean(new StandInMBean("WebSphere server").attribute("platformVersion", version),
            new ObjectName("WebSphere:type=Server,name=server1"));
        mbeans.registerMBean(deployments("WebSphere application management", "installApplication",
            "uninstallApplication"), new ObjectName("WebSphere:type=AppManagement,name=AppManagement"));
        return mbeans;
    }

    /**
     * A deployer: the deploy operation takes the archive path (which must exist) and the name; the undeploy
     * operation takes the name. The attribute Applications lists them.
     */
    private static StandInMBean deployments(String description, String deploy, String undeploy) {
        final Map<String, String> applications = new LinkedHashMap<String, String>();
        final StandInMBean deployer = new StandInMBean(description).attribute("Applications", new String[0]);
        return deployer.operation(deploy, new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                File archive = new File((String) params[0]);
                if (!archive.isFile()) throw new IllegalArgumentException("No archive " + archive);
                String name = (String) params[1];
                applications.put(name, archive.getAbsolutePath());
                deployer.attribute("Applications", applications.keySet().toArray(new String[0]));
                return name;
            }
        }).operation(undeploy, new StandInMBean.Operation() {
            public Object invoke(Object[] params) {
                String name = (String) params[0];
                if (applications.remove(name) == null) throw new IllegalArgumentException("No application " + name);
                deployer.attribute("Applications", applications.keySet().toArray(new String[0]));
                return null;
            }
        });
    }

    private static String[] add(String[] names, String name) {
        Map<String, String> all = new LinkedHashMap<String, String>();
        for (String n : names) all.put(n, n);
        all.put(name, name);
        return all.keySet().toArray(new String[0]);
    }

    private static String[] remove(String[] names, String name) {
        Map<String, String> all = new LinkedHashMap<String, String>();
        for (String n : names) all.put(n, n);
        all.remove(name);
        return all.keySet().toArray(new String[0]);
    }

    private static void copy(String resource, File target) throws IOException {
        target.getParentFile().mkdirs();
        InputStream in = AppServerStandIns.class.getResourceAsStream(resource);
        try {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    /**
     * Starts the four stand-ins with the settings printed, until the process is stopped. Ports: system
     * properties stubs.weblogic.port (7001), stubs.opmn.port (6003), stubs.netweaver.port (50004),
     * stubs.websphere.port (9080); the fake Oracle home goes under the directory given (target/appserver-standins).
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/appserver-standins");
        int weblogic = Integer.getInteger("stubs.weblogic.port", 7001);
        int opmn = Integer.getInteger("stubs.opmn.port", 6003);
        int netweaver = Integer.getInteger("stubs.netweaver.port", 50004);
        int websphere = Integer.getInteger("stubs.websphere.port", 9080);

        webLogic(new JmxStandIn(weblogic), "markview_domain", "12.2.1.4.0", "weblogic", "welcome1",
            "AdminServer", "MarkViewServer");
        System.out.println("WebLogic: host 127.0.0.1, admin port " + weblogic
            + ", domain markview_domain, user weblogic / welcome1, version 12.2.1.4.0");

        File home = oracleHome(new File(dir, "oracle_home").getAbsoluteFile());
        JmxStandIn opmnJmx = new JmxStandIn(opmn);
        oc4j(opmnJmx, home, "home", "default_group", "10.1.3.5.0", "oc4jadmin", "welcome1");
        oc4j(opmnJmx, home, "markview", "markview_group", "10.1.3.5.0", "oc4jadmin", "welcome1");
        oc4j(opmnJmx, home, "advisor", "advisor_group", "10.1.3.5.0", "oc4jadmin", "welcome1");
        System.out.println("Oracle AS: host 127.0.0.1, OPMN request port " + opmn + ", user oc4jadmin / welcome1,"
            + " instances home (default_group), markview (markview_group), advisor (advisor_group), version 10.1.3.5.0,"
            + " Oracle home " + home);

        netWeaver(new JmxStandIn(netweaver), "7.50.3301", null, null);
        System.out.println("NetWeaver: host 127.0.0.1, request port " + netweaver + ", version 7.50.3301");

        webSphere(new JmxStandIn(websphere), "9.0.5.0");
        System.out.println("WebSphere: host 127.0.0.1, port " + websphere + ", version 9.0.5.0");

        Thread.currentThread().join();
    }
}
