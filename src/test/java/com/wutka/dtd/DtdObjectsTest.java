package com.wutka.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class DtdObjectsTest {

    private static String written(DTDOutput item) throws Exception {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        item.write(out);
        out.flush();
        return buffer.toString();
    }

    @Test
    public void sequenceWritesItemsWithCardinalityAndComparesByKind() throws Exception {
        DTDSequence seq = new DTDSequence();
        seq.add(new DTDName("a"));
        seq.add(new DTDName("b"));
        seq.setCardinal(DTDCardinal.ZEROMANY);
        assertEquals("(a,b)*", written(seq));

        DTDSequence same = new DTDSequence();
        same.add(new DTDName("a"));
        same.add(new DTDName("b"));
        same.setCardinal(DTDCardinal.ZEROMANY);
        assertTrue(seq.equals(same));

        DTDChoice choice = new DTDChoice();
        choice.add(new DTDName("a"));
        choice.add(new DTDName("b"));
        choice.setCardinal(DTDCardinal.ZEROMANY);
        assertFalse(seq.equals(choice));
    }

    @Test
    public void publicIdWritesSystemPartOnlyWhenSet() throws Exception {
        DTDPublic id = new DTDPublic();
        id.setPub("-//W3C//DTD X//EN");
        assertEquals("PUBLIC \"-//W3C//DTD X//EN\"", written(id));
        id.setSystem("x.dtd");
        assertEquals("PUBLIC \"-//W3C//DTD X//EN\" \"x.dtd\"", written(id));

        DTDPublic other = new DTDPublic();
        other.setPub("-//W3C//DTD X//EN");
        assertFalse(id.equals(other));
        other.setSystem("x.dtd");
        assertTrue(id.equals(other));
    }

    @Test
    public void processingInstructionWritesAndComparesText() throws Exception {
        assertEquals("<?xml-stylesheet href='a'?>" + System.lineSeparator(),
                written(new DTDProcessingInstruction("xml-stylesheet href='a'")));
        assertTrue(new DTDProcessingInstruction(null).equals(new DTDProcessingInstruction(null)));
        assertFalse(new DTDProcessingInstruction(null).equals(new DTDProcessingInstruction("x")));
    }
}
