package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class OAFormsEnvInfoResource.
 */
public class OAFormsEnvInfoResource extends Resource {

    /** The logger for the class. */
    private static final Log log = Logging
            .getLog(OAFormsEnvInfoResource.class);

    /** The TYPE. */
    public static final String TYPE = "OAFormsEnvInfoResource";

    /** The ENVIRONMENT VARIABLE NOT_EXISTS_ ERROR. */
    protected static final String ENV_VAR_NOT_EXISTS_ERROR = "Set the {0} variable";

    /** The ENVIRONMENT VARIABLE INVALID. */
    protected static final String ENV_VAR_INVALID_ERROR = "The value for {0} is invalid!";

    /** The c_markviewtop_top error. */
    protected static final String C_MARKVIEW_TOP_ERROR = "c_MARKVIEW_TOP is not a subdirectory of APPL_TOP.";

    /** The forms path error. */
    protected static final String FORMS_PATH_INVALID_VALUE_ERROR = "Set {0} to include {1}";

    /** The AU_ TOP. */
    protected static final String AU_TOP = "AU_TOP";

    /** The APPL_ TOP. */
    protected static final String APPL_TOP = "APPL_TOP";

    /** The FND_TOP. */
    protected static final String FND_TOP = "FND_TOP";

    /** The APPLTMP. */
    protected static final String APPLTMP = "APPLTMP";

    /** The APPLPTMP. */
    protected static final String APPLPTMP = "APPLPTMP";

    /** The c_markview top. */
    protected static final String c_MARKVIEW_TOP = "c_MARKVIEW_TOP";

    /** The forms60 path. */
    protected static final String FORMS60_PATH = "FORMS60_PATH";

    /** The forms60_output */
    protected static final String FORMS60_OUTPUT = "FORMS60_OUTPUT";

    /** The forms path. */
    protected static final String FORMS_PATH = "FORMS_PATH";

    /** The 'OracleHome' attribute. */
    protected static final String ORACLE_HOME = "ORACLE_HOME";

    /** The names of the components. */
    private final String COMPONENT_NAMES[] = { "appl_top", "au_top", "fnd_top",
            "c_markview_top" };

    /** The types of the components. */
    private final String COMPONENT_TYPES[] = { "text", "text", "text", "text" };

    /** The values shown of the components. */
    private final String COMPONENT_DISPLAYS[] = { "Location of APPL_TOP",
            "Location of AU_TOP", "Location of FND_TOP",
            "Location of c_MARKVIEW_TOP" };

    /** The names of the validator classes. */
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", "", "", "" };

    /** The names of the validator classes' arguments. */
    private final String COMPONENT_VALIDATOR_ARGUMENTS[] = { "", "", "", "" };

    /** The default values of the components. */
    private final String COMPONENT_DEFAULT_VALUES[] = {
            getSystemEnvironmentVariable(APPL_TOP),
            getSystemEnvironmentVariable(AU_TOP),
            getSystemEnvironmentVariable(FND_TOP),
            getSystemEnvironmentVariable(c_MARKVIEW_TOP) };

    /** The comments of the components. */
    private final String COMPONENT_COMMENTS[] = { "", "", "", "" };

    /** The options of the components. */
    private final List COMPONENT_OPTIONS[] = { null, null, null, null };

    /**
     * Validates an APPL_TOP/FND_TOP/APPLTMP/APPLPTMP/etc. environment
     * variable.
     * 
     * @param envVariableName
     *            the name of the environment variable {@link String}
     * @param envVariable
     *            the value of the environment variable {@link String}
     * @throws UserVisibleException
     *             gets thrown if the env variable is not valid.
     */
    private boolean validateEnvVariable(String envVariableName,
            String envVariable) throws UserVisibleException {
        // The value must be non-empty, and the live environment variable must be set and non-empty
        // too. The value must name an existing, writable file or directory. This never returns
        // false: it returns true or throws.
        String sysEnvVariable = getSystemEnvironmentVariable(envVariableName);
        if (StringUtils.isNullOrEmpty(envVariable)
                || StringUtils.isNullOrEmpty(sysEnvVariable)) {
            throw new UserVisibleException(MessageFormat.format(
                    ENV_VAR_NOT_EXISTS_ERROR, envVariableName));
        }
        File envVariableFile = new File(envVariable);
        // File.equals compares pathnames, not resolved locations. "/u01/appl" and "/u01/./appl"
        // are unequal, and a symbolic link to the same directory also fails.
        if (envVariableFile.exists() && envVariableFile.canWrite()
                && envVariableFile.equals(new File(sysEnvVariable))) {
            return true;
        }
        throw new UserVisibleException(MessageFormat.format(
                ENV_VAR_INVALID_ERROR, envVariableName));
    }

    /**
     * Instantiates a new OAFormsEnvInfoResource.
     */
    public OAFormsEnvInfoResource() {
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        setGeneratedComponents();
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * Instantiates a new OAFormsEnvInfoResource.
     * 
     * @param name
     *            the name of the OAFormsEnvInfoResource
     */
    public OAFormsEnvInfoResource(String name) {
        setName(name);
        setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
                COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
                COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS,
                COMPONENT_OPTIONS);
        setType(TYPE);
        setGeneratedComponents();
        setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }

    /**
     * @see com.selneren.installer.resource.Resource#validate()
     */
    public boolean validate() throws InstallerException {
        // Every entry in the map is checked before c_MARKVIEW_TOP, ORACLE_HOME and the forms path.
        // The first failure throws, so later checks are skipped.
        Map<String, String> envVarMap = new HashMap<String, String>();
        envVarMap.put(APPL_TOP, getApplTop());
        envVarMap.put(AU_TOP, getAuTop());
        envVarMap.put(FND_TOP, getFndTop());
        // APPLTMP and APPLPTMP come from the environment on both sides of the comparison. For them
        // only being set, existing and writable matters.
        envVarMap.put(APPLTMP, getSystemEnvironmentVariable(APPLTMP));
        envVarMap.put(APPLPTMP, getSystemEnvironmentVariable(APPLPTMP));
        // HashMap iteration order is unspecified. When several variables are wrong, which error
        // the user sees first is not fixed.
        validateEnvVariables(envVarMap);
        verifyCMarkViewTop(getCMarkviewTop());
        // ORACLE_HOME is never a component, so it is always read from the environment.
        validateOracleHome(getSystemEnvironmentVariable(ORACLE_HOME));
        validateFormsVariable(getAuTop());
        return true;
    }

    private void validateOracleHome(String oracleHome)
            throws UserVisibleException {
        // At least one of the entries "forms60" or "forms" must exist directly under ORACLE_HOME.
        // ORACLE_HOME itself must also be non-empty.
        if ((!new File(oracleHome,"forms60").exists() && !new File(oracleHome,"forms").exists())
                || StringUtils.isNullOrEmpty(oracleHome)) {
            throw new UserVisibleException(MessageFormat.format(
                    ENV_VAR_NOT_EXISTS_ERROR, ORACLE_HOME)
                    + " for Oracle Forms installer");
        }
    }

    private void verifyCMarkViewTop(String cMarkviewTop)
            throws UserVisibleException {
        if (StringUtils.isNullOrEmpty(cMarkviewTop)) {
            throw new UserVisibleException(MessageFormat.format(
                    ENV_VAR_NOT_EXISTS_ERROR, c_MARKVIEW_TOP));
        }
        File cMarkviewTopFile = new File(cMarkviewTop);
        // c_MARKVIEW_TOP must sit exactly two levels below the APPL_TOP component. With APPL_TOP
        // "/u01/appl", "/u01/appl/mv/11.5.0" passes, while "/u01/appl/mv" and "/u01" fail. A path
        // too short to have a grandparent also fails.
        if ((cMarkviewTopFile.getParentFile() == null)
                || (cMarkviewTopFile.getParentFile().getParentFile() == null)
                || (!cMarkviewTopFile.getParentFile().getParentFile().equals(
                        new File(getApplTop())))) {
            throw new UserVisibleException(C_MARKVIEW_TOP_ERROR);
        }
    }

    private void validateEnvVariables(Map<String, String> envVarMap)
            throws UserVisibleException {
        for (Map.Entry<String, String> envVar : envVarMap.entrySet()) {
            validateEnvVariable(envVar.getKey(), envVar.getValue());
        }
    }

    private void validateFormsVariable(String auTop)
            throws UserVisibleException {
        // FORMS_PATH takes precedence. FORMS60_PATH is consulted only when FORMS_PATH is unset or
        // empty.
        String formsPath = getSystemEnvironmentVariable(FORMS_PATH);
        if (StringUtils.isNullOrEmpty(formsPath)) {
            String forms60Path = getSystemEnvironmentVariable(FORMS60_PATH);
            if (StringUtils.isNullOrEmpty(forms60Path)) {
                throw new UserVisibleException(MessageFormat.format(
                        ENV_VAR_NOT_EXISTS_ERROR, FORMS60_PATH + " or "
                                + FORMS_PATH));
            }
            verifyFormsPathVariable(auTop, forms60Path, FORMS60_PATH);
            // The FORMS60_OUTPUT check applies only on the FORMS60_PATH branch. Both arguments are
            // the environment value, so only presence and writability are tested.
            validateEnvVariable(FORMS60_OUTPUT,getSystemEnvironmentVariable(FORMS60_OUTPUT));
        } else {
            verifyFormsPathVariable(auTop, formsPath, FORMS_PATH);
        }
    }

    private void verifyFormsPathVariable(String auTop, String formsPath,
            String envVariableName) throws UserVisibleException {
        // These are plain substring tests on the whole variable, not on individual path entries.
        // auTop is used exactly as given: with AU_TOP "/u01/au" on Unix, the variable must contain
        // "/u01/au/resource" and "/u01/au/forms/US".
        String auTopResourcePath = auTop + File.separator + "resource";
        if (!formsPath.contains(auTopResourcePath)) {
            throw new UserVisibleException(MessageFormat.format(
                    FORMS_PATH_INVALID_VALUE_ERROR, envVariableName,
                    auTopResourcePath));
        }
        String auTopFormsPath = auTop + File.separator + "forms" + File.separator + "US";
        if (!formsPath.contains(auTopFormsPath)) {
            throw new UserVisibleException(MessageFormat.format(
                    FORMS_PATH_INVALID_VALUE_ERROR, envVariableName,auTopFormsPath));
        }
    }

    /**
     * All lookups in validation go through this hook, so a subclass can override it. It is also
     * called by the COMPONENT_DEFAULT_VALUES initializer during construction, before a subclass's
     * own fields are set.
     */
    protected String getSystemEnvironmentVariable(String envVariable) {
        return System.getenv(envVariable);
    }

    @Override
    public void setGeneratedComponents() {
        // This reads System.getenv directly, bypassing getSystemEnvironmentVariable. Both
        // constructors call it after setComponents, so these values replace the defaults with the
        // current environment. An unset variable stores null.
        setApplTop(System.getenv(APPL_TOP));
        setAuTop(System.getenv(AU_TOP));
        setFndTop(System.getenv(FND_TOP));
        setCMarkviewTop(System.getenv(c_MARKVIEW_TOP));
    }

    // getters and setters

    /**
     * Gets the appl_top.
     * 
     * @return the appl_top
     */
    public String getApplTop() {
        // Indexes 0 to 3 follow COMPONENT_NAMES: appl_top, au_top, fnd_top, c_markview_top.
        return getCompValue(COMPONENT_NAMES[0]);
    }

    /**
     * Sets the appl_top.
     * 
     * @param applTop
     *            the new appl_top
     */
    public void setApplTop(String applTop) {
        setCompValue(COMPONENT_NAMES[0], applTop);
    }

    /**
     * Gets the au_top.
     * 
     * @return the au_top
     */
    public String getAuTop() {
        return getCompValue(COMPONENT_NAMES[1]);
    }

    /**
     * Sets the au_top.
     * 
     * @param auTop
     *            the new au_top
     */
    public void setAuTop(String auTop) {
        setCompValue(COMPONENT_NAMES[1], auTop);
    }

    /**
     * Gets the fnd_top.
     * 
     * @return the fnd_top
     */
    public String getFndTop() {
        return getCompValue(COMPONENT_NAMES[2]);
    }

    /**
     * Sets the fnd_top.
     * 
     * @param fndTop
     *            the new fnd_top
     */
    public void setFndTop(String fndTop) {
        setCompValue(COMPONENT_NAMES[2], fndTop);
    }

    /**
     * Gets the c_markview top.
     * 
     * @return the c_markview top
     */
    public String getCMarkviewTop() {
        return getCompValue(COMPONENT_NAMES[3]);
    }

    /**
     * Sets the c_markview top.
     * 
     * @param cMarkviewTop
     *            the new c_markview top
     */
    public void setCMarkviewTop(String cMarkviewTop) {
        setCompValue(COMPONENT_NAMES[3], cMarkviewTop);
    }
}
