package com.selneren.installer.matrix;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class just filters the files whose filename matches COMP_MATRIX_*.csv,
 * ignoring case.
 */
public class CompFileNameFilter  implements FilenameFilter {

	private static String COMP_MATRIX_PREFIX="COMP_MATRIX_";
	private static String FILE_TYPE=".csv";
	
	@Override
	public boolean accept(File dir, String name) {
  	boolean valid = false;

  	// Both sides are compared in upper case, so a name such as comp_matrix_a.CSV is accepted.
  	if (name.toUpperCase().startsWith(COMP_MATRIX_PREFIX) 
       && name.toUpperCase().endsWith(FILE_TYPE.toUpperCase())) {
      	valid = true;
  	} 	
  	return valid;
  }
}
