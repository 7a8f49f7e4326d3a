package com.wutka.dtd;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stores a DTD PUBLIC
 *
 */
public class DTDPublic extends DTDExternalID {
    public String pub;

    /**
     * Equal only when the superclass fields match too, then the pub strings compare the same way,
     * with null matching only null.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DTDPublic)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        DTDPublic other = (DTDPublic) o;
        if (pub == null) {
            if (other.pub != null) {
                return false;
            }
        } else {
            if (!pub.equals(other.pub)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the PUBLIC section of the ID
     */
    public String getPub() {
        return pub;
    }

    /**
     * Sets the pub portion of the ID
     */
    public void setPub(String pub) {
        this.pub = pub;
    }

    /**
     * Writes a DTDPublic to a print writer
     */
    public void write(PrintWriter out) throws IOException {
        // Output looks like PUBLIC "pub" "system"; the system part is left out when it is null.
        out.print("PUBLIC \"");
        out.print(pub);
        out.print("\"");
        if (system != null) {
            out.print(" \"");
            out.print(system);
            out.print("\"");
        }
    }
}
