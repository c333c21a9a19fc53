package com.selneren.installer.ant;

import com.selneren.installer.ModuleInstance;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.taskdefs.condition.Condition;

/**
 * Class to check the version of a module, being installed, upgraded, or patched.
 *
 */
public class
	CheckVersion
	extends ProjectComponent
	implements Condition
{
	/**
	 * Compare method that the source and target versions must be equal
	 */
	public static final String COMPARE_EQUAL = "equal";
	/**
	 * Compare method that the target version must be less than the source version.
	 */
	public static final String COMPARE_LESS_THAN = "lessThan";
	/**
	 * Compare method that the target version must be less than or equal to the source version.
	 */
	public static final String COMPARE_LESS_THAN_EQUAL = "lessThanEqual";
	/**
	 * Compare method that the target version must be greater than the source version.
	 */
	public static final String COMPARE_GREATER_THAN = "greaterThan";
	/**
	 * Compare method that the target version must be greater than or equal to the source version.
	 */
	public static final String COMPARE_GREATER_THAN_EQUAL = "greaterThanEqual";

	/**
	 * Both versions are handed to the comparator unchanged. No trimming or null check happens in
	 * this class.
	 */
	private String sourceVersion;
	private String targetVersion;
	/**
	 * Defaults to an equality check when no compare attribute is given.
	 */
	private String comparisonMethod = COMPARE_EQUAL;

	/**
	 * Gets the source version that should be compared against the target version.
	 *
	 * @return
	 */
	public String
		getSource()
	{
		return sourceVersion;
	}
	/**
	 * Sets the source version.
	 *
	 * @param sourceVersion
	 */
	public void
		setSource(String sourceVersion)
	{
		this.sourceVersion = sourceVersion;
	}
	/**
	 * Gets the target version that should be compared against the source version.
	 *
	 * @return
	 */
	public String
		getTarget()
	{
		return targetVersion;
	}
	/**
	 * Sets the target version.
	 *
	 * @param targetVersion
	 */
	public void
		setTarget(String targetVersion)
	{
		this.targetVersion = targetVersion;
	}
	/**
	 * Gets the method that should be used to compare the source version with the target version.
	 * The valid comparison methods are defined by the static fields {@link #COMPARE_EQUAL},
	 * {@link #COMPARE_GREATER_THAN}, {@link #COMPARE_GREATER_THAN_EQUAL},
	 * {@link #COMPARE_LESS_THAN}, {@link #COMPARE_LESS_THAN_EQUAL}
	 *
	 * @return
	 */
	public String
		getCompare()
	{
		return comparisonMethod;
	}
	/**
	 * Sets the method to be used when comparing source to target versions.  The method should be one of the values
	 * defined by static fields starting with COMPARE_ in this class.
	 *
	 * @param comparisonMethod
	 */
	public void
		setCompare(String comparisonMethod)
	{
		// No validation happens here. An unrecognized value only fails when eval runs.
		this.comparisonMethod = comparisonMethod;
	}
	/* (non-Javadoc)
	 * @see org.apache.tools.ant.taskdefs.condition.Condition#eval()
	 */
	public boolean
		eval()
		throws BuildException
	{
		// the comparator orders newest first: compared the other way round, result < 0 means target < source
		int result = new ModuleInstance.ModuleVersionComparator().compare(sourceVersion, targetVersion);
		// Method names match case-sensitively, so "LessThan" falls through to the error below.
		if (COMPARE_EQUAL.equals(comparisonMethod)) {
			return result == 0;
		} else if (COMPARE_LESS_THAN.equals(comparisonMethod)) {
			return result < 0;
		} else if (COMPARE_LESS_THAN_EQUAL.equals(comparisonMethod)) {
			return result <= 0;
		} else if (COMPARE_GREATER_THAN.equals(comparisonMethod)) {
			return result > 0;
		} else if (COMPARE_GREATER_THAN_EQUAL.equals(comparisonMethod)) {
			return result >= 0;
		} else {
			// Any other value, including null, ends the build instead of evaluating to false.
			throw new BuildException(String.format("Unrecognized value: \"%s\" for attribute \"compare\".  Expected one of: %s, %s, %s, %s, or %s",
					comparisonMethod, COMPARE_EQUAL, COMPARE_LESS_THAN, COMPARE_LESS_THAN_EQUAL, COMPARE_GREATER_THAN, COMPARE_GREATER_THAN_EQUAL));
		}
	}
}
