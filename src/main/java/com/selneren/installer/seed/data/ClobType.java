/*
 * Wraps a JDBC Clob as a DataType tagged CLOB. toString reads the Clob's text line by line, while
 * equals and hashCode use the wrapped Clob object itself. SQL or read failures during toString are
 * logged and then rethrown as SeedDataRuntimeException.
 */
package com.selneren.installer.seed.data;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.SeedDataRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

/**
 * subclass to handle Clob data.
 * 
 */
public class ClobType extends DataType {
    /**
     * Logger instance.
     */
  private static final Log log = Logging.getLog(ClobType.class);

    /**
     * Constructor.
     * 
     * @param data
     *            contained in clob.
     */
    public ClobType(Clob data) {
        type = Types.CLOB;
        this.data = data;
    }

    /**
     * Override toString.
     * 
     * @return String representation of data; empty if there is no data.
     */
    @Override
    public String toString() {
        String result = "";
        BufferedReader reader = null;

        if (data != null) {
            Clob clob = (Clob) data;
            try {
                Reader charStream = clob.getCharacterStream();
                // A null character stream leaves the result empty, the same as a null Clob.
                if (charStream != null) {
                    reader = new BufferedReader(charStream);
                    StringBuilder builder = new StringBuilder("");
                    String input = "";

                    // readLine strips line terminators, so a newline is appended after every line;
                    // for example "a\r\nb" becomes "a\nb\n".
                    while ((input = reader.readLine()) != null) {
                        builder.append(input + "\n");
                    }
                    result = builder.toString();
                }
            } catch (SQLException e) {
                String message = "Unable to retrieve data from Clob.";
                log.error(message, e);
                throw new SeedDataRuntimeException(message, e);
            } catch (IOException e) {
                String message = "Unable to convert CLOB to String.";
                log.error(message, e);
                throw new SeedDataRuntimeException(message, e);
            } finally {
                // This runs even while an exception is being rethrown. A failed close is only
                // logged, so it cannot replace that exception.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.fatal("Unable to close Buffered Reader after converting CLOB to String.", e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * override equals.
     * 
     * @param o
     *            object to check equality
     * @return true if equal
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ClobType) {
            if (data == null) {
                return ((DataType) o).getData() == null;
            } else {
                // This compares the Clob objects rather than their text, so the result depends on
                // the Clob implementation's equals.
                return data.equals(((DataType) o).getData());
            }
        } else {
            return false;
        }
    }

    /**
     * @return hashCode of data, 0 if there is no data.
     */
    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
