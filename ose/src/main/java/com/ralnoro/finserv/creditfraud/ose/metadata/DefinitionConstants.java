/*
 * Shared tag strings used as names in name/value renderings of metadata, e.g.
 * FieldDefinition.toString writes acro, name, offset, len and the like, plus longer description
 * phrases in the constants ending in _D. Classes implement the interface to use the tags
 * unqualified.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

public interface DefinitionConstants {
	String	_MOD			= "mod";
	String	_COL			= "col";
	String	_DEF			= "def";
	String	_FLD			= "fld";
	String	_ORG			= "org";
	String	_SEG			= "seg";
	String	_TBL			= "tbl";

	/**
	 * These match the prefixes BaseParser.toString writes for field, segment, org and
	 * segment-parser definitions.
	 */
	String	DEF_FLD			= "flddef";
	String	DEF_SEG			= "segdef";
	String	DEF_MOD			= "moddef";
	String	DEF_ORG			= "orgdef";
	String	DEF_TBL			= "tbldef";
	String	DEF_SEGPARS		= "segpars";

	/**
	 * Count labels, each a '#' followed by one of the short type tags above.
	 */
	String	NSEG			= "#seg";
	String	NMOD			= "#mod";
	String	NFLD			= "#fld";
	String	NORG			= "#org";
	String	NTBL			= "#tbl";

	/**
	 * Descriptive phrases rather than tags; all but SEGIDX_D end in a space so a value can be
	 * appended directly, and SEGIDX_D states the index range 00-07.
	 */
	String	ACRO_D			= "segment acronym ";
	String	ORGID_D			= "multi org id ";
	String	ORGKEY_D		= "multi org key ";
	String	MEHKEY_D		= "entity key ";
	String	KEYHASH_D		= "key hash ";
	String	SEGIDX_D		= "two digit variable segment index 00-07";
	String	VERSIG_D		= "signature version ";
	String	VERMETA_D		= "segment definition version ";

	String	ACRO			= "acro";
	String	BLDNUM			= "bldnum";
	String	CHAMP			= "champ";
	String	CHALL			= "chall";
	String	DATA			= "data";
	String	DATABLOB		= "blob";
	String	KEY				= "key";
	String	KEYHASH			= "hash";
	String	MEHKEY			= "mehkey";
	String	NAME			= "name";
	/**
	 * Several tags share one value, e.g. LENGTH, STRLEN, DEFFLD_LEN, DEFSEG_SEGLEN and
	 * SEGPARS_SEGLEN are all "len", so text keyed by them can't be told apart by tag alone.
	 */
	String	LENGTH			= "len";
	String	TRUNC			= "trunc";
	String	EXPAN			= "expan";
	String	OFFSET			= "offset";
	String	ORDER			= "order";
	String	ORGID			= "orgid";
	String	ORGKEY			= "orgkey";
	String	SEGIDX			= "segidx";
	String	DATALEN			= "datalen";
	String	RANDDIG			= "rand";
	String	ROW				= "row";
	String	SCOPE			= "buf";
	String	STRLEN			= "len";
	String	STRVAL			= "val";
	String	STUB			= "stub";
	String	TYPE			= "type";
	String	TBLCOLSIZ		= "colsize";
	String	TBLNCOLS		= "cols";
	String	TBLNROWS		= "rows";
	String	VERSAS			= "sasver";
	String	VERSEG			= "segver";
	String	VERSIG			= "sigver";
	String	VERMETA			= "metaver";
	String	VERORG			= "orgver";

	/**
	 * Tags grouped by prefix per definition kind: DEFFLD, DEFMOD, DEFORG, DEFSEG and DEFTBL; most
	 * DEFTBL tags come in pairs whose second member adds col to the stem, e.g. blob and blobcol.
	 */
	String	DEFFLD_DISPLAY		= "disp";
	String	DEFFLD_FORMAT		= "fmt";
	String	DEFFLD_INFORMAT		= "infmt";
	String	DEFFLD_LEN			= "len";
	String	DEFFLD_OFFSET		= "offset";
	String	DEFFLD_VERSION		= "sigver";

	String	DEFMOD_SASVER		= "sigver";
	String	DEFMOD_SIGVER		= "sigver";
	String	DEFMOD_SEGLEN		= "len";

	String	DEFORG_CHALL		= "chall";
	String	DEFORG_CHALLPCT		= "challpct";
	String	DEFORG_CHAMP		= "champ";
	String	DEFORG_ROOTID		= "rootid";
	String	DEFORG_ROOTKEY		= "rootkey";
	String	DEFORG_SPLITFLD		= "splitfld";
	String	DEFORG_VERSION		= "orgver";
	String	DEFORG_SORFLAG		= "issorflg";

	String	DEFSEG_IDVERSION	= "segver";
	String	DEFSEG_LOOKUP_KEY	= "loKey";
	String	DEFSEG_SEGLEN		= "len";
	String	DEFSEG_SIGVER		= "sigver";
	String	DEFSEG_SORTORDER	= "order";
	String	DEFSEG_STUB_SEGLEN	= "stublen";

	String	DEFTBL_DATA			= "data";
	String	DEFTBL_DATACOL		= "datacol";
	String	DEFTBL_BLOB			= "blob";
	String	DEFTBL_BLOBCOL		= "blobcol";
	String	DEFTBL_KEYCOL		= "keycol";
	String	DEFTBL_KEYHASHCOL	= "hashcol";
	String	DEFTBL_ORGIDCOL		= "orgidcol";
	String	DEFTBL_ORDERCOL		= "ordercol";
	String	DEFTBL_SEGIDXCOL	= "segidxcol";
	String	DEFTBL_SIGVERCOL	= "sigvercol";
	String	DEFTBL_TS			= "upd";
	String	DEFTBL_TSCOL		= "updcol";

	/**
	 * Segment-parser tags; SEGPARS_KEYCOMPLEX is parenthesised text rather than a bare tag.
	 */
	String	SEGPARS_FLDOFF		= "fldoffset";
	String	SEGPARS_KEY			= "key";
	String	SEGPARS_KEYCOMPLEX	= "(complex)";
	String	SEGPARS_KEYHASH		= "hash";
	String	SEGPARS_NUMCHUNKS	= "#chunks";
	String	SEGPARS_ORGID		= "orgid";
	String	SEGPARS_PERSISTIND	= "persist";
	String	SEGPARS_ROWORDER	= "roworder";
	String	SEGPARS_SCOPELEN	= "buflen";
	String	SEGPARS_SCOPEOFF	= "bufoffset";
	String	SEGPARS_SEGSCOPELEN	= "seglen";
	String	SEGPARS_SEGLEN		= "len";
	String	SEGPARS_SIGVER		= "sigver";
	String	SEGPARS_VDATALEN	= "datalen";
}
