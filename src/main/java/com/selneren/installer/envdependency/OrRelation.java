/*
 * Combines boolean check results by logical OR, starting from false and signalling a stop as soon
 * as the running value becomes true.
 */
package com.selneren.installer.envdependency;

public class OrRelation implements Relation {
    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean compare(boolean currentValue, boolean nextValue) {
        return currentValue || nextValue;
    }

    @Override
    public boolean seed() {
        return false;
    }

    @Override
    public boolean stop(boolean currentValue) {
        return currentValue;
    }

    @Override
    public String getType() {
        return "or";
    }
}
