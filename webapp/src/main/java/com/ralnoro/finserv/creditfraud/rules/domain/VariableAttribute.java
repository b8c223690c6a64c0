/*
 * Two fixed attribute keys, FORMAT and NAME, whose toString gives the lowercase key; the private
 * constructor prevents any other instances.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class VariableAttribute
{
    private final String name;

    private VariableAttribute (String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return this.name;
    }

    public static final VariableAttribute FORMAT = new VariableAttribute("format");
    public static final VariableAttribute NAME = new VariableAttribute("name");
}
