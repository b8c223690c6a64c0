package com.ralnoro.finserv.creditfraud.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Builds a small program text the way the rule and model code generators do. */
public class SasBufferTest {

    @Test
    public void buildsStatementsAndLines() {
        SasBuffer inner = new SasBuffer().appendSasStmt("x = ", "1");
        SasBuffer sb = new SasBuffer()
                .appendSasStmt("data ", "work.t")
                .append(inner)
                .appendLineEnd("run;");
        assertEquals("data work.t;\r\nx = 1;\r\nrun;\r\n", sb.toString());
        assertEquals(sb.toString().length(), sb.length());
    }
}
