/*
 * Holds the mutable DataLocation that one module version came from, starting at NOWHERE;
 * ModMultiVersionOrganizer keeps one per version and may overwrite it when that version is
 * inserted again.
 */
package com.selneren.installer.matrix;

import com.selneren.installer.matrix.constants.DataLocation;

public class ModuleSource {

    private DataLocation srcLocation = DataLocation.NOWHERE;

    public ModuleSource() {
        setSrcLocation(DataLocation.NOWHERE);
    }
    public ModuleSource(final DataLocation src) {
        setSrcLocation(src);
    }
    public DataLocation getSrcLocation() {
        return srcLocation;
    }

    public void setSrcLocation(final DataLocation source) {
        this.srcLocation = source;
    }
}
