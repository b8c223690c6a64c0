/*
 * Builds a catalog of error codes, each carrying a description, type, subtype, log behavior,
 * optional segment and lists of notes, reference codes and info codes. Each put creates the entry
 * through addinfo, which also records the description in a static map shared by every instance,
 * and then fills the classification fields. The add helpers and setPropName only look up an
 * existing entry and silently do nothing when the code is absent, so they must run after the
 * matching put. The nested entry class derives return code and severity from its fields and
 * renders one semicolon-separated line per code.
 */
package com.ralnoro.finserv.creditfraud.ose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OseErrorCodeInfoSet implements Constants, OseErrorCodes
{


	/**
	 * Separates the output fields of toString, while TXTDELIM is prefixed to the return code and
	 * info code fields when they are present.
	 */
	private static final String	CSVDELIM	= "; ";
	private static final String	TXTDELIM	= "'";

	class codeinfo
	{
		String				code;
		String				desc;
		String				propName;
		String				dupcode;

		Seg					seg;
		List<String>		notes		= new ArrayList<>();
		List<String>		defects		= new ArrayList<>();
		List<String>		refcodes	= new ArrayList<>();
		List<OCI>			infocodes	= new ArrayList<>();
		/**
		 * An explicit return code set by addrtncode; when non-null it overrides the one getRtnCode
		 * derives from the type fields.
		 */
		OCR					rtn			= null;
		OCS					styp		= null;
		OCT					typ			= null;
		OCL					ltyp		= null;


		public codeinfo(String c, String d)
		{
			code = c;
			desc = d;
		}

		/**
		 * Example: typ Db, styp null, ltyp LogRtn04 gives SRC_WARN ("04"); typ Sys with ltyp Throw
		 * gives SRC_REJECT ("12"); typ Msg yields null unless rtn was set.
		 */
		public OCR getRtnCode()
		{
			if (rtn != null)
				return rtn;
			if (isRtn04())
				return OCR.SRC_WARN;
			if (isRtn12())
				return OCR.SRC_REJECT;
			return null;
		}

		/**
		 * isError is tested last because it is true for anything not warning, info or Throw,
		 * including a null ltyp; Throw alone yields the blank.
		 */
		public String getSeverity()
		{
			if (isWarn())
				return "W";
			if (isInfo())
				return "I";
			if (isError())
				return "E";
			return " ";
		}

		/**
		 * A lone I_NONE counts as no info code only when no return code exists, so it is still
		 * printed alongside a return code.
		 */
		public boolean hasInfoCode()
		{
			int count = infocodes.size();
			if (count == 0)
				return false;
			if (count == 1 && !hasRtnCode() && infocodes.contains(OCI.I_NONE))
				return false;
			return true;
		}

		public boolean hasRtnCode()
		{
			return getRtnCode() != null;
		}

		public boolean isCoding()
		{
			return styp != null && styp == OCS.Cod;
		}

		public boolean isPumper()
		{
			return styp != null && styp == OCS.Pumper;
		}

		public boolean isError()
		{
			if (isWarn())
				return false;
			if (isInfo())
				return false;
			if (ltyp == OCL.Throw)
				return false;
			return true;
		}

		public boolean isHidden()
		{
			return styp != null && (styp == OCS.Hid || styp == OCS.Exper);
		}

		/**
		 * Unlike isRtn12, this also excludes the Cmd and Ini subtypes, so a Cmd entry with ltyp
		 * Throw still reports 12.
		 */
		public boolean isRtn04()
		{
			if (typ == OCT.Msg || typ == OCT.Cp || typ == OCT.Pp)
				return false;
			if (styp == OCS.Cmd || styp == OCS.Ini)
				return false;
			return ltyp == OCL.LogRtn04 || ltyp == OCL.LogThrSql;
		}

		public boolean isRtn12()
		{
			if (typ == OCT.Msg || typ == OCT.Cp || typ == OCT.Pp)
				return false;
			return ltyp == OCL.LogReject || ltyp == OCL.SqlThrWrap || ltyp == OCL.Throw;
		}

		public boolean isWarn()
		{
			return OseErrorCodeInfoSet.isWarning(ltyp);
		}

		public boolean isInfo()
		{
			return OseErrorCodeInfoSet.isInformation(ltyp);
		}

		/**
		 * Each overload sets only its own fields; fields it does not name keep their earlier
		 * values, which matters when an existing entry is redefined.
		 */
		public void set(OCT t, OCL l, String d)
		{
			desc = d;
			typ = t;
			ltyp = l;
		}

		public void set(OCT t, OCS st, OCL l, String d)
		{
			desc = d;
			typ = t;
			styp = st;
			ltyp = l;
		}

		public void set(OCT t, Seg s, OCL l, String d)
		{
			desc = d;
			typ = t;
			seg = s;
			ltyp = l;
		}

		@Override
		public String toString()
		{
			return toString(false, false);
		}

		public String toStringSimple()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(code);
			sb.append(" " + desc);
			return sb.toString();
		}

		/**
		 * Output order is code; 'return code; type; severity; 'info codes; reference codes;
		 * description with optional segment; tags and notes; Like:duplicate code, with empty
		 * fields still delimited so the column count stays fixed.
		 */
		public String toString(boolean shownotes, boolean showtags)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(code);
			sb.append(CSVDELIM);
			Iterator<String> iter;
			OCR r = getRtnCode();

			if (r != null)
			{
				sb.append(TXTDELIM);
				sb.append(r);
			}
			sb.append(CSVDELIM);
			if (typ != null)
				sb.append(typ);

			sb.append(CSVDELIM);
			sb.append(getSeverity());
			sb.append(CSVDELIM);
			if (hasInfoCode())
			{
				Iterator<OCI> ociiter = infocodes.iterator();
				if (ociiter.hasNext())
				{
					sb.append(TXTDELIM);
					while (ociiter.hasNext())
					{
						OCI n = ociiter.next();
						sb.append(n);
						sb.append(" ");
					}
				}
			}
			sb.append(CSVDELIM);
			iter = refcodes.iterator();
			if (iter.hasNext())
				while (iter.hasNext())
				{
					String n = iter.next();
					sb.append(n);
					sb.append(" ");
				}

			sb.append(CSVDELIM);
			String dm = desc;
			sb.append(dm);
			if (seg != null)
			{
				sb.append(" of " + seg + " segment ");
				sb.append(" ");
			}
			sb.append(CSVDELIM);
			// Tags and notes share one field, so both flags together append into the same column.
			if (showtags)
			{
				if (ltyp == OCL.OptCount)
					sb.append(" COUNTALL ");
				if (isCoding())
					sb.append(" CODING ");
				if (isPumper())
					sb.append(" PUMPER ");
				if (isHidden())
					sb.append(" HIDDEN ");
				if (styp == OCS.Cmd)
					sb.append(" CMDPROC ");
				else if (styp == OCS.Mon)
					sb.append(" THREADMON ");

			}
			if (shownotes)
			{
				iter = notes.iterator();
				if (iter.hasNext())
					while (iter.hasNext())
					{
						String n = iter.next();
						sb.append(" ");
						sb.append(n);
					}
			}
			sb.append(CSVDELIM);
			if (dupcode != null)
			{
				sb.append("Like:");
				sb.append(dupcode);
			}
			return sb.toString();
		}

	}

	static public enum OCI
	{
		/**
		 * Each value prints as its four-digit string, not its constant name.
		 */
		I_NONE("0000"), I_DETERMINEENCODING("0001"), I_GETFLD("0002"), I_PUTFLD("0003"), I_PARSE("0004"),
		I_PREPARE("0005"), I_UPDATEINFO("0006"), I_INSERTINFO("0007"), I_SELECTINFO("0008"), I_DELETEINFO("0009"),
		I_PREPAREINFO("0010"), I_READINFO("0011"), I_DNXFLD_GET("0012"), I_DNXFLD_EMPTY("0013"), I_DNXFLD_INVALID(
				"0014"),
		I_NORM("0020"), I_NORM_RETRY("0021"), I_REPREP("0022"), I_REPREP_RETRY("0023"),
		;

		private final String s;

		OCI(String n)
		{
			s = n;
		}

		@Override
		public String toString()
		{
			return s;
		}
	}

	public static enum OCR
	{
		/**
		 * SRC_RETRY and SRC_WARN print the same "04", so toString output cannot tell them apart.
		 */
		SRC_OK("00"), SRC_RETRY("04"), SRC_WARN("04"), SRC_REJECT("12");

		private final String s;

		OCR(String n)
		{
			s = n;
		}

		@Override
		public String toString()
		{
			return s;
		}

	}

	public static enum OCL
	{

		None, Varies, StateOnly, Fatal, LogAbort, LogExit, LogTerm, LogOnly, LogOnlyW,

		LogOnlyWL, LogReject, LogReprep, LogRtn04, LogThrMq, LogThrSql, LogOnlyI, Throw, SqlThrWrap, OptCount

	}

	public static enum OCS
	{
		Cmd, Cod, Ps, Hid, Ini, Mon, Meta, Exper, Pumper,
	}

	public static enum OCT
	{

		Cp, Db, Fmt, Meh, Msg, Non, Pp, Rdr, Sco, Sys, Tp,
	}

	public static enum Seg
	{
		L, V, Z
	}

	/**
	 * Static, so descriptions from every instance accumulate here in sorted key order, and get and
	 * keySet read this map rather than the per-instance one.
	 */
	public static Map<String, String> errormap = new TreeMap<>();

	public static boolean isInformation(OCL s)
	{
		return (s == OCL.LogOnlyI);
	}

	/**
	 * Only LogOnlyW counts; LogOnlyWL is not treated as a warning by isWarn or getSeverity.
	 */
	public static boolean isWarning(OCL s)
	{
		return (s == OCL.LogOnlyW);
	}

	/**
	 * Per instance, unlike errormap, so getinfo finds only entries created through this object's
	 * put calls.
	 */
	public Map<String, codeinfo> map = new HashMap<>();


	/**
	 * On a duplicate code the existing entry is returned after a stderr message, so the caller's
	 * set then overwrites its type fields and description while errormap keeps the first
	 * description.
	 */
	private codeinfo addinfo(String c, String d)
	{
		codeinfo p = getinfo(c);
		if (p != null)
		{
			System.err.println(c + " already defined as " + d);
			return p;
		}
		errormap.put(c, d);
		codeinfo n = new codeinfo(c, d);
		map.put(c, n);
		return n;
	}


	private void addinfocode(String c, OCI i)
	{
		codeinfo p = getinfo(c);
		if (p != null)
			p.infocodes.add(i);
	}

	private void addinfocode(String c, OCI i, OCI i2)
	{
		codeinfo p = getinfo(c);
		if (p != null)
		{
			p.infocodes.add(i);
			p.infocodes.add(i2);
		}
	}

	private void addinfocode(String c, OCI i, OCI i2, OCI i3, OCI i4)
	{
		codeinfo p = getinfo(c);
		if (p != null)
		{
			p.infocodes.add(i);
			p.infocodes.add(i2);
			p.infocodes.add(i3);
			p.infocodes.add(i4);
		}
	}

	private void addlikecode(String c, String d)
	{
		codeinfo p = getinfo(c);
		if (p != null)
			p.dupcode = d;
	}

	private void addnote(String c, String d)
	{
		codeinfo p = getinfo(c);
		if (p != null)
			p.notes.add(d);
	}

	private void addrefcode(String c, String d)
	{
		codeinfo p = getinfo(c);
		if (p != null)
			p.refcodes.add(d);
	}

	private void addrtncode(String c, OCR r)
	{
		codeinfo p = getinfo(c);
		if (p != null)
			p.rtn = r;
	}

	public String get(String s)
	{
		return errormap.get(s);
	}

	public codeinfo getinfo(String c)
	{
		return map.get(c);
	}

	public Set<String> keySet()
	{
		return errormap.keySet();
	}


	/**
	 * Creates or reuses the entry for code c and stores its type, log behavior and description;
	 * later helper calls for c depend on this having run.
	 */
	public void put(OCT t, OCL l, String c, String d)
	{
		codeinfo i = addinfo(c, d);
		i.set(t, l, d);
	}

	public void put(OCT t, OCS st, OCL l, String c, String d)
	{
		codeinfo i = addinfo(c, d);
		i.set(t, st, l, d);
	}

	public void put(OCT t, Seg s, OCL l, String c, String d)
	{
		codeinfo i = addinfo(c, d);
		i.set(t, s, l, d);
	}

	public void setPropName(String c, String pname)
	{
		codeinfo i = getinfo(c);
		if (i != null)
			i.propName = pname;
	}
}
