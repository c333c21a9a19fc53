package com.selneren.common.db.sizing;

import java.util.HashMap;
import java.util.Map;

/**
 * The sizing variables of the module SQL scripts: the tablespaces that the scripts' storage clauses name
 * as {@code &TABLESPACE} and {@code &INDEXSPACE}.
 */
public class SQLSizingVariables {
    public static final String TABLESPACE = "TABLESPACE";
    public static final String INDEXSPACE = "INDEXSPACE";

    /**
     * Variable name to value, for the substitution of {@code &NAME} in the scripts.
     */
    public final Map<String, String> VARIABLES = new HashMap<String, String>();

    /**
     * @param tableSpace tablespace of the tables
     * @param indexSpace tablespace of the indexes
     */
    public SQLSizingVariables(String tableSpace, String indexSpace) {
        VARIABLES.put(TABLESPACE, tableSpace);
        VARIABLES.put(INDEXSPACE, indexSpace);
    }
}
