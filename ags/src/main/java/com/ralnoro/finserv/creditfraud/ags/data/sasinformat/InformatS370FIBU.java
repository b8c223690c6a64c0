package com.ralnoro.finserv.creditfraud.ags.data.sasinformat;

/**
 * Skip a 370 IBM integer binary field (unsigned)
 */
public class InformatS370FIBU extends InformatS370FIB
{
}
