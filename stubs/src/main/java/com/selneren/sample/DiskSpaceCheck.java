/*
 * Stand-in for a product's own environment dependency check: the sample image (stubs/image) names this class in a
 * CustomDependency definition of its conf/env_dependency_defns.xml.
 */
package com.selneren.sample;

import com.selneren.installer.envdependency.DependencyCheck;
import com.selneren.installer.envdependency.DependencyInfo;

import java.io.File;

/**
 * Passes when the directory holds at least the given number of free megabytes.
 */
public class DiskSpaceCheck implements DependencyCheck {

    private final File directory;
    private final long minimumMb;

    public DiskSpaceCheck(String directory, Long minimumMb) {
        this.directory = new File(directory);
        this.minimumMb = minimumMb.longValue();
    }

    public boolean verify(DependencyInfo info) {
        return directory.isDirectory() && directory.getUsableSpace() / (1024 * 1024) >= minimumMb;
    }

    public String checkInfo() {
        return "free space in " + directory + " of at least " + minimumMb + " MB";
    }
}
