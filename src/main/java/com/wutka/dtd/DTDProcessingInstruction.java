/*
 * Holds a processing instruction's text and writes it wrapped in "<?" and "?>" followed by a line
 * break. Two instances are equal when both texts are null or the texts are equal strings.
 */
package com.wutka.dtd;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stores a DTD processing instruction
 *
 */
public class DTDProcessingInstruction implements DTDOutput {
    public String text;

    public DTDProcessingInstruction() {
    }

    public DTDProcessingInstruction(String text) {
        this.text = text;
    }

    /**
     * Two null texts count as equal, so default-constructed instances equal each other.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DTDProcessingInstruction)) {
            return false;
        }
        DTDProcessingInstruction pi = (DTDProcessingInstruction) o;
        if (text == null) {
            if (pi.text != null) {
                return false;
            }
        } else {
            if (!text.equals(pi.text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the PI's text
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the PI's text
     */
    public void setText(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }

    /**
     * Writes a DTD processing instruction to a print writer
     */
    public void write(PrintWriter out) throws IOException {
        // For example, the text "xml-stylesheet href" is written as "<?xml-stylesheet href?>".
        // Null text is printed as "null", as PrintWriter does.
        out.print("<?");
        out.print(text);
        out.println("?>");
    }
}
