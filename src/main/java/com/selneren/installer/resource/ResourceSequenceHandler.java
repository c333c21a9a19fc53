/*
 * Gives each resource type name a sort sequence. A static block numbers the TYPES entries from 1
 * in array order. Names not in the list get the default of 7000, which is above every listed
 * position and below the maximum of 10000.
 */
package com.selneren.installer.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to handle ordering of resources.
 */
public class ResourceSequenceHandler {

	private static Map<String, Integer> sequenceMap = new HashMap<>();

	private static int MAX_SEQUENCE = 10000;

	private static int DEFAULT_SEQUENCE = 7000;

	/**
	 * Resource types; each type gets its position in this array (starting
	 * at 1) as its sequence.
	 */
	private static String[] TYPES =
		{"OracleDatabaseConnection",
		 "MySQLDatabaseConnection",
		 "OracleAppServer",
		 "NetWeaverAppServer",
		 "WebSphereAppServer",
		 "WebLogicAppServer",
		 "JBossAppServer",
		 "AnalyticsOracleAppServer",
		 "OracleEBSInstance",
		 "OracleEBSCodes",
		 "PeopleSoftInstance",
		 "AnalyticsDatabaseConnection",
		 "AnalyticsCommunicationResource",
		 "SAPJavaConnectorInstance",
		 "SAPRFCConnectionInstance",
		 "SAPHoldReleaseCodes",
		 "OracleText",
		 "FolderLocation",
		 "DocumentumIngegration",
		 "JDKResource",
		 "OAFormsEnvInfoResource",
		 "OAFrameworkEnvInfoResource",
		 "CustomResource"};
	
	static {
		// Array position decides the sequence, so "OracleDatabaseConnection" gets 1 and
		// "MySQLDatabaseConnection" gets 2; inserting or reordering entries shifts every later
		// type.
		for (int i = 0; i < TYPES.length; i++) {
			addSequence(TYPES[i], (i + 1));
		}
	}
	
	private static void addSequence(String resourceType, Integer sequence) {
		sequenceMap.put(resourceType, sequence);
	}
	
	public static int getSequence(String resourceType) {
		// An unlisted or null type finds no entry and falls back to the default.
		if (sequenceMap.get(resourceType) == null) {
			return DEFAULT_SEQUENCE;
		}
		
		return sequenceMap.get(resourceType).intValue();
	}
	
	public static int getMaximumSequence() {
		return MAX_SEQUENCE;
	}
	
	public static int getDefaultSequence() {
		return DEFAULT_SEQUENCE;
	}
	
	protected static String[] getResourceTypes() {
		return TYPES;
	}

}
