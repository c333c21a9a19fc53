package com.selneren.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Maps a module type to the fixed order in which its modules are installed. Lookups by module name
 * are exact and case-sensitive.
 */
public class ModuleHelper {

    /** The name of the MarkView product module type */
    public static final String MARKVIEW_MODULES = "markview";
    /** The name of the Analytics product module type */
    public static final String ADVISOR_MODULES = "advisor";
    /** The name of the all product modules */
    public static final String ALL_MODULES = "all";
    /** The name of the Installer product module that does installations */
    public static final String INSTALLER_MOD_NAME = "installer";

    /**
     * Filled once in the static block and never changed afterwards. The lists it holds are shared
     * with every caller, so callers must treat returned lists as read-only.
     */
    private static final HashMap<String, List<String>> MODULE_ORDER = new HashMap<String, List<String>>();
    // Order of modules that should be installed
    // CASE SENSITIVE - name must match module name exactly.
    private static final List<String> MARKVIEW_MODULE_ORDER = Arrays
            .asList(
                    "installer",
                    "frameworks",
                    "core-apps",
                    "document-server",
                    "process",
                    "process-designer",
                    "import-server",
                    "fax-server",
                    "scan",
                    "data-export-server",
                    "document-folder",
                    "viewers",
                    "document-server-windows",
                    "connector",
                    "erp-integration",
                    "erp-integration-oracle",
                    "erp-integration-sap",
                    "erp-integration-peoplesoft",
                    "mvoa-forms",
                    "mvoa-framework",
                    "mvoa-framework-ap",
                    "mvoa-framework-expense",
                    "expense-management",
                    "expense-management-oracle",
                    "expense-management-sap",
                    "expense-management-peoplesoft",
                    "accounts-payable",
                    "accounts-payable-oracle",
                    "accounts-payable-sap",
                    "accounts-payable-peoplesoft",
                    "self-service-invoice",
                    "connector-ap",
                    "connector-ap-oracle",
                    "connector-ap-sap",
                    "e-invoice",
                    "e-invoice-oracle",
                    "e-invoice-sap",
                    "ocr-invoice",
                    "ocr-invoice-oracle",
                    "ocr-invoice-sap",
                    "tis-invoice",
                    "tis-invoice-oracle",
                    "tis-invoice-sap",
                    "analytics-markview", "analytics-markview-oracle", "automated-actions",
                    "LEGACY");
    private static final List<String> ANALYTICS_MODULE_ORDER = Arrays.asList("analytics-core", "analytics-actionable");

    static {
        MODULE_ORDER.put(MARKVIEW_MODULES, MARKVIEW_MODULE_ORDER);
        MODULE_ORDER.put(ADVISOR_MODULES, ANALYTICS_MODULE_ORDER);

        // The "all" order is the MarkView list followed by the Analytics list, so every MarkView
        // module comes before "analytics-core".
        List<String> allMods = new ArrayList<String>();
        allMods.addAll(MARKVIEW_MODULE_ORDER);
        allMods.addAll(ANALYTICS_MODULE_ORDER);
        MODULE_ORDER.put(ALL_MODULES, allMods);
    }

    /**
     * Returns the module order for the given module type. If an invalid module type
     * is passed in, all modules are returned.
     * 
     * @param moduleType The type of module
     * @return A list of the module order for the given module type
     */
    public static List<String> getModuleOrder(String moduleType) {
        // Any key not in the map, including null, falls back to the combined order instead of
        // failing.
        if (MODULE_ORDER.containsKey(moduleType)) {
            return MODULE_ORDER.get(moduleType);
        }

        return getModuleOrder();
    }

    /**
     * Returns the module order for the given module type. If an invalid module type
     * is passed in, all modules are returned.
     * 
     * @param moduleType The type of module
     * @return A string of the module order for the given module type
     */
    public static String getModuleOrderAsString(String moduleType) {
        List<String> modules = getModuleOrder(moduleType);
        StringBuilder sb = new StringBuilder();

        for (String mod : modules) {
            sb.append("'").append(mod).append("',");
        }

        // Every list in the map is non-empty, so there is always a trailing comma to remove. For
        // ["installer", "frameworks"] the result is 'installer','frameworks'.
        sb.deleteCharAt(sb.lastIndexOf(","));

        return sb.toString();
    }

    public static List<String> getModuleOrder() {
        return MODULE_ORDER.get(ALL_MODULES);
    }

    /**
     * MarkView is checked first. A name in neither list, or one that differs only in case, yields
     * null.
     */
    public static String getTypeFromModuleName(String moduleName) {
        if (getModuleOrder(MARKVIEW_MODULES).contains(moduleName)) {
            return MARKVIEW_MODULES;
        } else if (getModuleOrder(ADVISOR_MODULES).contains(moduleName)) {
            return ADVISOR_MODULES;
        }

        return null;
    }
}
