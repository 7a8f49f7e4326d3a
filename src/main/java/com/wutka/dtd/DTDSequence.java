package com.wutka.dtd;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
 * Stores a set of containers or elements separated by commas
 *
 */
public class DTDSequence extends DTDContainer {
    /**
     * Items are compared by the container, so a sequence never equals another container kind
     * holding the same items.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DTDSequence)) {
            return false;
        }
        return super.equals(o);
    }

    /**
     * Writes a DTD sequence to a print writer
     */
    public void write(PrintWriter out) throws IOException {
        // Items are separated by commas and closed with the cardinality, e.g. (a,b)*; with no
        // items this writes () and the cardinality.
        out.print("(");
        boolean first = true;
        for (Enumeration e = getItemsVec().elements(); e.hasMoreElements();) {
            if (!first) {
                out.print(",");
            } else {
                first = false;
            }
            DTDItem item = (DTDItem) e.nextElement();
            item.write(out);
        }
        out.print(")");
        cardinal.write(out);
    }
}
