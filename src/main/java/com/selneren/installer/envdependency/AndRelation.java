/*
 * Relation that is true only when every result is true: seed starts at true, compare ANDs each
 * result in, stop reports a false running value, and verify returns false.
 */
package com.selneren.installer.envdependency;

public class AndRelation implements Relation {

    public boolean verify() {
        return false;
    }

    public boolean compare(boolean currentValue, boolean nextValue) {
        return currentValue && nextValue;
    }

    public boolean seed() {
        return true;
    }

    public boolean stop(boolean currentValue) {
        return !currentValue;
    }

    public String getType() {
        return AbstractDependency.AND;
    }
}
