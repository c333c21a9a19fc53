package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A check delegated to a class loaded by name and built by reflection from "~"-separated lists of
 * types and arguments.
 */
public class CustomJavaDefBean implements DependencyCheck {

    private static final Log log = Logging.getLog(CustomJavaDefBean.class);

    private static final String DELIMETER = "~";

    private String className;

    private String arguments;

    private String argumentTypes;

    private DependencyCheck objectImpl;

    /**
     * @return Returns the arguments.
     */
    public String getArguments() {
        return arguments;
    }

    /**
     * @param arguments
     *            The arguments to set.
     */
    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    /**
     * @return Returns the argumentTypes.
     */
    public String getArgumentTypes() {
        return argumentTypes;
    }

    /**
     * @param argumentTypes
     *            The argumentTypes to set.
     */
    public void setArgumentTypes(String argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    /**
     * @return Returns the className.
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className
     *            The className to set.
     */
    public void setClassName(String className) {
        this.className = className;
    }

    public boolean verify(DependencyInfo info) throws InstallerException {

        // The instance is built on first use and reused afterwards. If building fails, objectImpl
        // stays null and the next call tries again.
        if (objectImpl == null) {
            objectImpl = lookupCustomDependencyCheck();
        }

        return objectImpl.verify(info);
    }

    /**
     * Utility method used by verify to create a new instance from a dynamically
     * loaded class. The arguments must be provided as a single string argument
     * separated by delimiter string used by class field DELIMETER. Each argument
     * type must have a constructor taking a single String.
     * 
     * <ul>
     * <li> If a class declares a
     * <pre><code>public MyClass(){...}</code></pre>
     * this would correspond with arguments string of <i>&quot;&quot;</i> and
     * arugment types of <i>&quot;&quot;</i>.
     * <li> If a class declares a 
     * <pre><code>public MyClass(String oneString, Integer twoInt){...} </code></pre>
     * this would correspond with arguments string
     * <i>&quot;astring~2&quot;</i> and arugment types of
     * <i>&quot;java.lang.String~java.lang.Integer&quot;</i>.
     * </ul>
     * 
     * @return a new instance of the configured class.
     * @throws InstallerException
     */
    protected DependencyCheck lookupCustomDependencyCheck()
            throws InstallerException {

        DependencyCheck retval = null;

        try {

            // 1. load class
            Class clazz = Class.forName(className);

            // 2. build context
            Class[] types = parseArgumentTypes(argumentTypes);
            // Blank or null types and arguments both give null arrays. getConstructor and
            // newInstance treat null as empty, which selects the no-argument constructor.
            Object[] args = parseArguments(types, arguments);

            // 3. create
            Constructor cons = clazz.getConstructor(types);
            // A class that is not a DependencyCheck fails the cast and is reported by the generic
            // catch below.
            retval = (DependencyCheck) cons.newInstance(args);

            return retval;
        } catch (ClassNotFoundException cnfe) {

            throw new InstallerException("Unable to locate class ["
                    + className + "] on existing classpath.", cnfe);
        } catch (InstallerException ie) {

            // Rethrown as is, so messages from the parse methods are not wrapped a second time.
            throw ie;
        } catch (Exception e) {

            throw new InstallerException("Unable to create class ["
                    + className + "] with arguments [" + arguments
                    + "] corresponding with type [" + argumentTypes + "].", e);
        }
    }

    protected Class[] parseArgumentTypes(String argumentTypes)
            throws InstallerException {

        Class[] retval = null;

        if (argumentTypes != null && !argumentTypes.trim().equals("")) {

            // StringTokenizer skips empty tokens, so "a~~b" yields two tokens and leading or
            // trailing "~" is ignored. Types and arguments are then paired by position.
            StringTokenizer tokens = new StringTokenizer(argumentTypes,
                    DELIMETER);

            // A string made only of "~" has no tokens and returns null.
            if (tokens.hasMoreTokens()) {

                List temp = new ArrayList();
                String token;

                while (tokens.hasMoreTokens()) {

                    token = tokens.nextToken().trim();

                    try {
                        log.debug("Looking for constructor argument ["
                                + token + "].");
                        temp.add(Class.forName(token));

                    } catch (ClassNotFoundException cnfe) {

                        log.error("Class not found [" + token + "].");

                        throw new InstallerException("Unable to locate ["
                                + token + "] on classpath.", cnfe);
                    }
                }

                retval = (Class[]) temp.toArray(new Class[0]);
            }
        }

        return retval;
    }

    protected Object[] parseArguments(Class[] types, String arguments)
            throws InstallerException {

        Object[] retval = null;

        if (arguments != null && !arguments.trim().equals("")) {

            StringTokenizer tokens = new StringTokenizer(arguments, DELIMETER);

            if (tokens.hasMoreTokens()) {

                String token;
                List temp = new ArrayList();
                int i = 0;

                while (tokens.hasMoreTokens()) {

                    token = tokens.nextToken().trim();

                    // More arguments than types fails here. Fewer arguments passes here but fails
                    // later when the constructor is invoked.
                    if (types == null || i >= types.length) {

                        throw new InstallerException(
                                "The number of argument types do not match the number of arguments specified for <CustomDependency/> element.");
                    }

                    // create using string constructor
                    try {

                        // Each type needs a public single-String constructor. For example, token
                        // "2" with java.lang.Integer becomes Integer 2.
                        Constructor cons = types[i]
                                .getConstructor(new Class[] { String.class });

                        log.debug("Creating new [" + types[i].getName()
                                + "] with the following argument [" + token
                                + "].");

                        temp.add(cons.newInstance(new Object[] { token }));
                        // i advances only after success, so types[i] in the catch names the type
                        // that failed.
                        i++;
                    } catch (Exception e) {

                        throw new InstallerException("Unable to create object ["
                                + types[i]
                                + "] with string constructor value of ["
                                + token + "].", e);
                    }
                }

                retval = temp.toArray(new Object[0]);
            }
        }

        return retval;
    }

    public String checkInfo() {

        try {
            // Runs the loaded check again with null info. Failures are reported in the returned
            // text instead of being thrown.
            return "(class [" + getClassName() + "] : verify [" + verify(null)
                    + "])";
        } catch (Exception e) {
            return "(class [" + getClassName() + "] : threw [" + e + "])";
        }
    }
}
