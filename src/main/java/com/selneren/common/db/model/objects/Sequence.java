/*
 * Models a sequence by its minimum, maximum and increment, all kept as strings. The copy
 * constructor also copies the patch history. fingerprint and toString render the name with the
 * three values, and update replaces them from another sequence.
 */
package com.selneren.common.db.model.objects;

import com.selneren.common.db.model.compare.Visitable;
import com.selneren.common.db.model.compare.Visitor;

import java.text.MessageFormat;

public class Sequence extends DbObject implements Visitable {
    /**
     * Each constant equals the name of a field below, for reflective reads through
     * DbObject.getElement.
     */
    public static final String INCREMENT = "increment";
    public static final String MAXVALUE = "maxValue";
    public static final String MINVALUE = "minValue";

    String minValue;
    String maxValue;
    String increment;

    public Sequence(String name, String min, String max, String increment) {
        super(name);
        this.minValue = min;
        this.maxValue = max;
        this.increment = increment;
    }

    public Sequence(Sequence s) {
        super(s);
        this.minValue = s.minValue;
        this.maxValue = s.maxValue;
        this.increment = s.increment;
    }

    public String fingerprint() {
        String retval = "({0} : minValue {1} : maxValue {2} : increment {3})";
        // A null value is rendered as the text null.
        return MessageFormat.format(retval, new Object[] {getName(), getMinValue(), getMaxValue(), getIncrement()});
    }

    public String getIncrement() {
        return increment;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public void accept(Visitor v) {
        v.visit(this);
    }

    /**
     * Name and patch history are kept; only the three values are replaced.
     */
    public void update(Sequence newObject) {
        this.minValue = newObject.minValue;
        this.maxValue = newObject.maxValue;
        this.increment = newObject.increment;
    }

    public String toString() {
        return fingerprint();
    }
}
