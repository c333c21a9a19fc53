package com.selneren.installer.services.registry;

import com.selneren.common.Version;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.HashUtil;
import com.selneren.installer.services.exception.TargetRegistryServiceException;
import com.selneren.installer.services.registry.fileaccess.AccessRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the API to the Target Registry for the TRS Web Service. It encapsulates
 * the methods required to access and store data in the Target Registry, and is accessed in a
 * RESTful-like way. This class is responsible for converting the communication between the
 * installer and the servlet into a series of steps resulting in the client receiving the
 * information it requested or performing the appropriate actions on the Target Registry.
 */
public class TargetRegistryServiceManager extends HttpServlet {

    /** Log instance to use for this class. */
    private static Log log = Logging.getLog(TargetRegistryServiceManager.class);

    /** The Constant PUT method, which implies that the installer is going to be sending name-value pairs to the servlet. */
    private final String UPDATE_PROPERTIES_METHOD = "PUT";

    /** The Constant GET method, which implies that the installer is going to be retrieving name-value pairs from the servlet. */
    private final String RETRIEVE_PROPERTIES_METHOD = "GET";

    /** The Constant TEST method, which will return the versions of the modules. */
    private final String TEST_VERSIONS_METHOD = "TEST";

    /**  The Constant DELETE method. */
    private final String DELETE_PROPERTIES_METHOD = "DELETE";
    
    /** Serial version ID. */
    private static final long serialVersionUID = 1L;
    
    /** Key used by method for encryption and decryption. */
    private String key = null;

    /** The requested action. */
    private String action = null;

    /**
     * Initialization required by the HttpServlet interface.
     * @param config    The ServletConfig passed in from the HttpServlet instance.
     * @throws ServletException if the parent class is unable to initialize.
     */
    public void init(ServletConfig config) throws ServletException {
        log.info("The Target Registry Service has been initialized");
        log.debug("servlet name=" + config.getServletName());
    }

    /**
     * Handles a request: validates the method, reads the parameters, opens the registry and
     * dispatches to the update, retrieve, delete or test action.
     * @param request   The servlet request.
     * @param response  The servlet response.
     * @throws ServletException if the request could not be processed.
     * @throws IOException if an I/O error occurs.
     */
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // service is synchronized because key and action are instance fields that every request on
        // this servlet writes. Handling one request at a time keeps a request from reading another
        // request's key or action.
        String method = request.getMethod();
        log.info("TRS service request begins with method " + method);
        AccessRegistry registry = null;

        try {

            // verify the request is for a correctly formatted method
            validateMethod(method);

            // parse the parameters into the servlet variables
            Map<String, String[]> param = request.getParameterMap();
            // The key must be set here before the registry is created from it. A missing key is
            // rejected before any database connection is opened.
            setServiceVariables(param);

            // create an AccessRegistry object to handle all of the database access
            registry = getAccessRegistry(key);

            // open a Connection
            registry.open();

            // Dispatch depends on both the HTTP method and the action parameter. PUT with action
            // PUT updates, GET with GET retrieves, PUT with action DELETE deletes, and action TEST
            // shows versions for any accepted method. Other combinations write no body.
            if (method.equalsIgnoreCase(UPDATE_PROPERTIES_METHOD) && action.equalsIgnoreCase(UPDATE_PROPERTIES_METHOD)) {
                // read payload that is coming in and closing it after
                int len = 8192;
                byte[] buff = new byte[len];
                int offset = 0;
                ServletInputStream sis = null;
                int bytesRead = 0;
                Map<String, String> params = new HashMap<String, String>();
                try {

                    sis = request.getInputStream();
                    int bytenum = 0;
                    // Each readLine call fills the buffer from index 0 with at most one line,
                    // terminator included, and returns -1 at the end of the body. An empty body
                    // leaves params empty.
                    while ((bytesRead = sis.readLine(buff, offset, len)) != -1) {
                        // ISO-8859-1 maps every byte to exactly one character, so any byte
                        // sequence decodes without error.
                        String text = new String(buff, 0, bytesRead, "ISO-8859-1");
                        // The limit of 2 splits only at the first "=", so a value may itself
                        // contain "=". For "a=b=c\n" the name is "a" and the value is "b=c\n".
                        String[] txt = text.split("=", 2);

                        // strip trailing line feeds from the value
                        if (txt.length < 2) {
                            // Lines with no "=" at all, including blank lines, are ignored.
                            continue;
                        } else if (txt[1].endsWith("\r\n")) {
                            txt[1] = txt[1].substring(0, txt[1].length() - 2);
                        } else if (txt[1].endsWith("\n")) {
                            txt[1] = txt[1].substring(0, txt[1].length() - 1);
                        }

                        // A value that is empty once its terminator is removed is stored as a
                        // single space, never as an empty string.
                        if (txt[1].length() == 0) {
                            txt[1] = " ";
                        }

                        // If the same name appears twice, the later line's value replaces the
                        // earlier one.
                        params.put(txt[0], txt[1]);
                        bytenum += bytesRead;
                    }
                    log.debug("Read " + bytenum + " bytes from the InputStream");

                } finally {
                    if (sis != null) {
                        sis.close();
                    }
                }
                updateProperties(response, method, params, registry);
            } else if (method.equalsIgnoreCase(RETRIEVE_PROPERTIES_METHOD) && action.equalsIgnoreCase(RETRIEVE_PROPERTIES_METHOD)) {
                retrieveProperties(response, registry);
            } else if (method.equalsIgnoreCase(UPDATE_PROPERTIES_METHOD) && action.equalsIgnoreCase(DELETE_PROPERTIES_METHOD)) {
                // read payload that is coming in and closing it after
                int len = 8192;
                byte[] buff = new byte[len];
                int offset = 0;
                ServletInputStream sis = null;
                int bytesRead = 0;
                List<String> valuesToDelete = new ArrayList<String>();
                try {

                    sis = request.getInputStream();
                    int bytenum = 0;
                    while ((bytesRead = sis.readLine(buff, offset, len)) != -1) {
                        String text = new String(buff, 0, bytesRead, "ISO-8859-1");
                        // Only the text before the first "=" is used as the name to delete.
                        // Anything after it is ignored.
                        String[] txt = text.split("=");
                        valuesToDelete.add(txt[0]);
                        bytenum += bytesRead;
                    }
                    log.debug("Read " + bytenum + " bytes from the InputStream");

                } finally {
                    if (sis != null) {
                        sis.close();
                    }
                }
                deleteProperties(response, registry, valuesToDelete);
            } else if (action.equalsIgnoreCase(TEST_VERSIONS_METHOD)) {
                log.debug("Display the module versions");
                // A request with no action parameter reaches this branch, because
                // setServiceVariables defaults the action to TEST.
                displayModuleVersions(response, registry);
            }

        } catch (Exception e) {
            // Every failure, including a rejected method or a missing key, reaches the container
            // as a ServletException wrapping the original.
            log.error(e);
            throw new ServletException(e);
        } finally {
            // The registry is closed whether dispatch succeeded or failed. A close failure throws
            // from finally, so its ServletException replaces any exception already propagating
            // from the try block.
            if (registry != null) {
                try {
                    registry.close();
                } catch (TargetRegistryServiceException e) {
                    log.error(e);
                    throw new ServletException(e);
                }
            }
        }
    }

    /**
     * Gets the access registry.
     * @param key the key
     * @return the access registry
     */
    protected AccessRegistry getAccessRegistry(String key) {
        return AccessRegistry.getAccessRegistry(key);
    }

    /**
     * Sets up the values from the URI into variables for the servlet.
     * @param param   Map of String arrays that will be used to store the variables from the request.
     * @throws TargetRegistryServiceException if the parameters or the key are not supplied according to the contract.
     */
    protected void setServiceVariables(Map<String, String[]> param) throws TargetRegistryServiceException {
        if (param == null) {
            throw new TargetRegistryServiceException(
                    "The calling application did not supply any parameters. The required parameters are the encryption key and the action.");
        }

        // We have to retrieve the parameters only if they are there
        String[] actions = param.get("action");
        // Only the first value of a repeated parameter is used.
        if ((actions != null) && (actions[0] != null)) {
            this.action = actions[0];
        } else {
            // A missing action means TEST.
            this.action = TEST_VERSIONS_METHOD;
        }
        log.debug("action=" + this.action);

        // The key is reset on every call so a key from an earlier request is not kept for a TEST
        // request that sends none. TEST is the only action that works without a key.
        this.key = null;
        if (!this.action.equalsIgnoreCase(TEST_VERSIONS_METHOD)) {
            String[] keyed = param.get("key");
            if ((keyed == null) || (keyed[0] == null)) {
                throw new TargetRegistryServiceException("The calling application did not supply the encryption key.");
            } else {
                this.key = keyed[0];
            }
        }
    }

    /**
     * This method will take the responsibility for sending the information back to the caller. Each
     * value is written as a line of the form name=value,type,hash.
     * @param response    The Response to be passed in from the servlet instance itself.
     * @param responseValues    A Map with information from the Target Registry to be piped back to the calling servlet.
     * @throws TargetRegistryServiceException if there is an error passing the data via the HttpServletResponse,
     *     or if the hash of a version does not match.
     */
    protected void processResponse(HttpServletResponse response, Map<String, String[]> responseValues)
            throws TargetRegistryServiceException {

        // check for a response to send back
        if (responseValues.size() < 1) {
            // An empty map yields 204 with no body.
            response.setStatus(204);
        } else {
            // send each value individually (each value consists of the data and the corresponding hash)
            response.setStatus(200);
            // Lines are written in the map's iteration order, which a HashMap does not define.
            Set<Map.Entry<String, String[]>> responseSet = responseValues.entrySet();
            try {
                Iterator<Map.Entry<String, String[]>> it = responseSet.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String[]> entry = it.next();
                    String current = entry.getKey();
                    String[] allValues = entry.getValue();
                    // Each entry's array must hold at least four elements, in the order name,
                    // value, type, hash. A shorter array throws ArrayIndexOutOfBoundsException,
                    // which is not caught here.
                    String name = allValues[0];
                    String value = allValues[1];
                    String type = allValues[2];
                    String hash = allValues[3];

                    // if we are looking at a version, make sure the hash corresponds to the key and value
                    if (name.endsWith(".version")) {
                        // Only names ending in ".version" are checked. The expected hash is
                        // encrypt(name + value + key). For name "core.version", value "5" and key
                        // "abc" it is encrypt("core.version5abc"), so a key other than the one
                        // used at storage is refused.
                        if (!encrypt(name + value + this.key).equals(hash)) {
                            // The first mismatch stops the loop, so no later entries are written.
                            response.sendError(403);
                            throw new TargetRegistryServiceException("The hash retrieved from the database does not correspond to the hash calculated.");
                        }
                    }

                    // The text before "=" is the map key, not the name element. Key "core.version"
                    // with value "5", type "S" and hash "h" gives "core.version=5,S,h".
                    response.getOutputStream().println(current + "=" + value + "," + type + "," + hash);
                }
                response.getOutputStream().flush();
            } catch (IOException e) {
                log.error(e);
                throw new TargetRegistryServiceException("An error was encountered while loading "
                        + "values into the HttpServletResponse OutputStream.");
            }
        }
    }

    /**
     * Calls method to update the Target Registry from the installer, and sets an HTTP Status 202
     * (Accepted) if successful.
     * @param response   The Response to be passed in from the servlet instance itself.
     * @param method   The method used by the calling servlet.
     * @param params   A Map of the name-value pairs passed into the servlet.
     * @param registry The AccessRegistry to be used to write the values to the database.
     * @throws TargetRegistryServiceException if there is an error while adding the values to the database.
     */
    protected void updateProperties(HttpServletResponse response, String method, Map<String, String> params, AccessRegistry registry)
            throws TargetRegistryServiceException {
        // The 202 status is set only after addValues returns. If it throws, the exception
        // propagates to service.
        registry.addValues(params);
        // If no exception thrown, we are fine. Return appropriate code for client
        response.setStatus(202);
    }

    /**
     * Calls method to get information from the Target Registry to the installer.
     * @param response   The Response to be passed in from the servlet instance itself.
     * @param registry The AccessRegistry to be used to grab the values from the database
     * @throws TargetRegistryServiceException if there was an error retrieving the values from the database.
     */
    protected void retrieveProperties(HttpServletResponse response, AccessRegistry registry)
            throws TargetRegistryServiceException {
        Map<String, String[]> responseValues = new HashMap<String, String[]>();
        // A null result from getValues is treated like an empty one and produces 204.
        Map<String, String[]> tmpValues = registry.getValues();
        if (tmpValues != null) {
            responseValues.putAll(tmpValues);
        }
        processResponse(response, responseValues);
    }

    /**
     * Method to delete values from the Target Registry. The registry.removeValues() method will throw a
     * TargetRegistryServiceException if the values was unable to be removed from the database, or if there
     * was a problem otherwise.
     * @param response   The Response to be passed in from the servlet instance itself.
     * @param registry   The AccessRegistry to be used to delete the values from the database
     * @param values    A list of values that need to be removed.
     * @throws TargetRegistryServiceException if the values were unable to be removed from the database.
     */
    protected void deleteProperties(HttpServletResponse response, AccessRegistry registry, List<String> values)
            throws TargetRegistryServiceException {

        // throws a TargetRegistryServiceException if unable to succeed
        registry.removeValues(values);
        // If no exception thrown, we are fine. Return appropriate code for client
        response.setStatus(204);
    }

    /**
     * Method to validate the method type.
     * @param method   The information to be verified as having a valid method type.
     * @throws TargetRegistryServiceException  if the method has not been set properly, or if the method passed into the servlet is not recognized.
     */
    protected void validateMethod(String method) throws TargetRegistryServiceException {
        String error = null;

        // This check must come first: the equalsIgnoreCase calls below would throw
        // NullPointerException on a null method.
        if (method == null) {
            // first make sure method has been set
            error = "The request method has not been set";
            throw new TargetRegistryServiceException(error);
        }

        // The comparison ignores case, so "put" is accepted. Passing this check does not select an
        // action. service chooses the action from the method together with the action parameter.
        if (!method.equalsIgnoreCase(UPDATE_PROPERTIES_METHOD) && !method.equalsIgnoreCase(RETRIEVE_PROPERTIES_METHOD)
                && !method.equalsIgnoreCase(DELETE_PROPERTIES_METHOD) && !method.equalsIgnoreCase(TEST_VERSIONS_METHOD)) {
            error = "An unexpected method was received in the request [" + method + "].";
            throw new TargetRegistryServiceException(error);
        }

        log.debug("The request method is formatted correctly.");
    }

    /**
     * Hashes the given text.
     * @param text The text to hash
     * @return the hashed string
     */
    public static String encrypt(String text) {
        // The result must be produced the same way as the hashes stored with version entries, or
        // the check in processResponse rejects every version.
        return HashUtil.hashTextString(text);
    }

    /**
     * Get the key to encrypt and decrypt the text in the target registry.
     * @return
     *     A key string
     */
    protected String getKey() {
        return key;
    }

    /**
     * Sets the key to encrypt and decrypt the text in the target registry.
     * @param key the new key
     */
    protected void setKey(String key) {
        this.key = key;
    }

    /**
     * Get the action.
     * @return the action.
     */
    protected String getAction() {
        return action;
    }

    /**
     * Sets the action.
     * @param action the action.
     */
    protected void setAction(String action) {
        this.action = action;
    }

    /**
     * Display module versions using HTML.
     * @param response The servlet response
     * @param registry The registry that saves module versions
     * @throws TargetRegistryServiceException if getting module versions fails.
     */
    protected void displayModuleVersions(HttpServletResponse response, AccessRegistry registry) throws TargetRegistryServiceException {
        // Status, content type and buffer size are set before getWriter and before any output. The
        // servlet API requires the buffer size to be set before content is written.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html");
        response.setBufferSize(8192);

        PrintWriter out = null;
        try {
            out = response.getWriter();

            out.println("<html>");
            out.println(" <head>");
            out.println(" <title>MarkView Target Registry Service Module Version Page</title>");
            out.println(" </head>");
            out.println(" <body>");
            out.println(" <h1>MarkView\u00ae Target Registry Service v" + Version.getVersion() + "</h1>");

            // module versions
            Map<String, String> map = registry.getModuleVersions();
            // A null or empty module map prints a "no modules" heading instead of a list.
            if ((map != null) && (map.size() > 0)) {
                out.println(" <h2>Installed Module Versions:</h2>");
                out.println(" <p>");
                Set<Map.Entry<String, String>> registrySet = map.entrySet();
                Iterator<Map.Entry<String, String>> registryIt = registrySet.iterator();
                while (registryIt.hasNext()) {
                    Map.Entry<String, String> entry = registryIt.next();
                    out.println(entry.getKey() + " = " + entry.getValue() + "<br/>");
                }
                out.println(" </p>");
            } else {
                out.println(" <h2>There are no modules currently installed in the database.</h2>");
            }

            // hotfix versions
            List<String> hotfixes = registry.getHotfixes();
            out.println(" <h2>Installed Hotfixes:</h2>");
            out.println(" <p>");
            if (hotfixes.isEmpty()) {
                out.println(" There are no hotfixes currently installed for this release.");
            }
            for (String hotfix : hotfixes) {
                out.println(" " + hotfix + "<br/>");
            }
            out.println(" </p>");

            out.println(" <p>Copyright \u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Example Software, Inc. All rights reserved.</p>");
            out.println(" </body>");
            out.println("</html>");
        } catch (IOException e) {
            throw new TargetRegistryServiceException(e);
        } finally {
            if (out != null) {
                // Closing the writer ends the response body. Nothing can be written after this
                // method returns.
                out.close();
            }
        }
    }
}
