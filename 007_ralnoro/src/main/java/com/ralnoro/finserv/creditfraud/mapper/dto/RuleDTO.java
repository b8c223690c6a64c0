/*
 * Jackson-auto-detected AnyDTO over Integer, adding nothing beyond its serialVersionUID.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class RuleDTO extends AnyDTO<Integer> implements Serializable
{

    private static final long serialVersionUID = -235918030672038817L;

}
