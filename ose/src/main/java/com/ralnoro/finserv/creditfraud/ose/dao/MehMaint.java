/*
 * Carries out one maintenance action (init, purge, copy or move) on a stored record, as named by a
 * transaction's DNX segment. doMaint reads and checks the action, entity type, entity id and keys
 * in a fixed order, adding each value to a message string that goes with most of its coded
 * exceptions. The record for the source key is then read through MehAccess. Purge and init delete
 * that record, and init inserts a fresh stub. Copy and move insert its contents under the target
 * key, and move then deletes the source. The count of rows changed is returned.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.InstanceTraceInterface;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;

import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Processes the maintenance data transform (DNX segment) of an ingest
 * transaction: init, purge, copy or move of a versioned entity record.
 */

public class MehMaint {
	public static Logger mlog = Logger.getLogger(MehMaint.class);

	public static int doMaint(MehAccess meh, TransactionParser p,
			InstanceTraceInterface t) throws OseCodedException, SQLException {
		// Tracing is on when the logger's trace level or the per-instance trace flag is set.
		boolean traceIt = mlog.isTraceEnabled() || t.isTraceInstance();
		boolean isInit = false;
		boolean isPurge = false;
		boolean isCopy = false;
		boolean isMove = false;
		String errorInfo = null;
		String entityid = null;
		String entitytype = null;
		String acronym = null;
		String action = null;
		String fromkeyval = null;
		String tokeyval = null;
		int fromkeyhash = 0;
		int tokeyhash = 0;
		int orgid = p.getOrgId();
		Charset encoding = p.getEncoding();
		// buffer for error messages
		StringBuilder msg = new StringBuilder();
		// The message starts with the org id and gains one "name=value" pair per field as it is
		// checked, so an exception shows how far parsing got, e.g. "12 dnx_action=" when the
		// action is empty.
		msg.append(orgid);
		msg.append(" ");

		SegmentParser dnx = p.getSegmentByAcronym("DNX");
		if (dnx == null) {
			// Without a DNX segment there is no maintenance request to process.
			throw new OseCodedException("5630", "0012", msg.toString());
		}

		msg.append("dnx_action");
		msg.append("=");
		try {
			action = (String) dnx.getFieldValue("dnx_action");
		} catch (OseCodedException e) {
			throw new OseCodedException("5631", "0012", msg.toString(), e);
		}

		if (StringUtil.isEmpty(action)) {
			throw new OseCodedException("5631", "0013", msg.toString());
		}
		msg.append(action);

		// action is a string but we convert to a few booleans, easier
		// to interpret below
		if ("I".equalsIgnoreCase(action)) {
			isInit = true;
			errorInfo = "0015";
		} else if ("P".equalsIgnoreCase(action)) {
			isPurge = true;
			errorInfo = "0016";
		} else if ("C".equalsIgnoreCase(action)) {
			isCopy = true;
			errorInfo = "0017";
		} else if ("M".equalsIgnoreCase(action)) {
			isMove = true;
			errorInfo = "0018";
		}

		// An unrecognised letter leaves all four flags false; this exception carries no message
		// text. For known actions, the errorInfo set above becomes the second code of the later
		// failures.
		if (!(isInit || isPurge || isCopy || isMove)) {
			throw new OseCodedException("5631", "0014");
		}

		msg.append(" ");
		msg.append("dnx_entity_type");
		msg.append("=");
		try {
			entitytype = (String) dnx.getFieldValue("dnx_entity_type");
		} catch (OseCodedException e) {
			throw new OseCodedException("5632", "0012", msg.toString(), e);
		}

		if (StringUtil.isEmpty(entitytype)) {
			throw new OseCodedException("5632", "0013", msg.toString());
		}
		// only V and Z currently supported as entities
		if (!"V".equalsIgnoreCase(entitytype)
				&& !"Z".equalsIgnoreCase(entitytype)) {
			// Only a V or Z type passes; the comparison ignores case.
			throw new OseCodedException("5632", "0014", msg.toString());
		}
		msg.append(entitytype);

		msg.append(" ");
		msg.append("dnx_entity_id");
		msg.append("=");
		try {
			entityid = (String) dnx.getFieldValue("dnx_entity_id");
		} catch (OseCodedException e) {
			throw new OseCodedException("5633", "0012", msg.toString(), e);
		}

		if (StringUtil.isEmpty(entityid)) {
			throw new OseCodedException("5633", "0013", msg.toString());
		}
		// The id must be all digits because it is joined to the type letter to form a segment
		// acronym.
		if (!StringUtil.isDigit(entityid)) {
			throw new OseCodedException("5633", "0014", msg.toString());
		}
		msg.append(entityid);

		msg.append(" ");
		// The acronym is type letter plus id, e.g. "V" and "12" give "V12", which selects the
		// segment definition and the stored record.
		acronym = entitytype + entityid;
		msg.append(" vseg=");
		msg.append(acronym);

		msg.append(" ");
		msg.append("dnx_trf_from_entity_key");
		msg.append("=");
		try {
			fromkeyval = (String) p.getFieldValue("dnx_trf_from_entity_key");
		} catch (OseCodedException e) {
			throw new OseCodedException("5634", "0012", msg.toString(), e);
		}
		if (StringUtil.isEmpty(fromkeyval)) {
			throw new OseCodedException("5634", "0013", msg.toString());
		}
		msg.append(fromkeyval);
		// The bucket value is passed with the key to the select and delete statements.
		fromkeyhash = SystemContext
				.computHashBucketValue(fromkeyval);
		msg.append(" fromhash=");
		msg.append(fromkeyhash);

		// Only copy and move name a target key; init and purge leave tokeyval null and tokeyhash
		// 0.
		if (isCopy || isMove) {
			msg.append(" ");
			msg.append("dnx_trf_to_entity_key");
			msg.append("=");
			try {
				tokeyval = (String) dnx.getFieldValue("dnx_trf_to_entity_key");
			} catch (OseCodedException e) {
				throw new OseCodedException("5635", "0012", msg.toString(), e);
			}
			if (StringUtil.isEmpty(tokeyval)) {
				throw new OseCodedException("5635", "0013", msg.toString());
			}
			msg.append(tokeyval);
			tokeyhash = SystemContext
					.computHashBucketValue(tokeyval);
			msg.append(" tohash=");
			msg.append(tokeyhash);
		}

		if (traceIt) {
			TraceHelper.traceSegment(mlog, dnx, "  maint tran ",
					msg.toString());
		}

		SegmentDefinition seg = p.getMetadata().findSegByAcronym(acronym);
		if (seg == null) {
			// No segment definition for the acronym means nothing can be selected or rebuilt.
			throw new OseCodedException("5636", errorInfo, msg.toString());
		}
		PreparedStatement selfrom = null;
		selfrom = meh.prepareSelectStatement(acronym, entityid, fromkeyval,
				fromkeyhash, orgid, msg.toString());
		Map<String, Object> rowfrom = null;
		try {
			// The source row is read before any change; a null or empty map means no record exists
			// for the from key.
			rowfrom = meh.retrieveRowForUpdate(selfrom);
		} catch (SQLException e) {
			throw e;
		}

		int rowsel = 1;
		if (null == rowfrom || rowfrom.size() == 0) {
			// can be ok for an init, dealt with later
			rowsel = 0;
		}

		// init can be done either on an existing record (more like a conditional
		// purge sort of) or an empty space, simply
		// create a new record
		if (isInit || isPurge) {
			int tot = 0;

			// Purge needs an existing record, while init accepts an empty slot.
			if (isPurge && rowsel == 0) {
				throw new OseCodedException("5637", errorInfo, msg.toString());
			}

			// Init on an existing record deletes it first, so the new stub takes the key's place.
			if (rowsel > 0) {

				msg.append(" del=");
				PreparedStatement purgfrom = null;
				purgfrom = meh.prepareDeleteStatement(acronym, entityid,
						fromkeyval, fromkeyhash, orgid, msg.toString());
				int rtn = 0;
				try {
					rtn = meh.updateRow(purgfrom);
				} catch (SQLException e) {
					throw e;
				}
				msg.append(rtn);
				// A delete that finds nothing is an error only for purge; init goes on to insert
				// its stub.
				if (rtn == 0 && isPurge) {
					throw new OseCodedException("5639", errorInfo,
							msg.toString());
				}
				// this kind of error should not occur
				if (rtn > 1) {
					throw new OseCodedException("5640", errorInfo,
							msg.toString());
				}
				tot += rtn;
			}

			if (isInit) {
				msg.append(" initstub=");
				SegmentParser stub = null;
				try {
					stub = p.buildVersionedSegmentStub(acronym);
				} catch (OseCodedException e) {
					throw new OseCodedException("5642", errorInfo,
							msg.toString(), e);
				}
				// The stub is stored under the from key, as init names no target key.
				stub.setMehKeyValue(fromkeyval);
				PreparedStatement ins = null;
				ins = meh.prepareInsertStatement(stub, traceIt);
				int rtn = 0;
				try {
					rtn = meh.updateRow(ins);
				} catch (SQLException e) {
					throw e;
				}
				msg.append(rtn);
				if (rtn == 0) {
					throw new OseCodedException("5641", errorInfo,
							msg.toString());
				}
				tot += rtn;
			}
			if (traceIt)
				TraceHelper.trace(mlog, "  maint done ", msg.toString());
			// The total is 1 for a purge, 1 for an init on an empty slot and 2 for an init that
			// replaced a record.
			return tot;
		}

		// copy or move requires a from record and it's contents, if any
		if (rowsel == 0 || rowfrom == null) {
			throw new OseCodedException("5637", errorInfo, msg.toString());
		}

		// A new segment is built from the definition and then filled with the source row's version
		// and data.
		SegmentParser newseg = SegmentParser.allocateSegment(
				meh.getErrorContext(), seg, orgid, encoding, traceIt);
		int tot = 0;
		String scol = seg.getMehTableDefinition().getVercol();
		String scolval = (String) rowfrom.get(scol);
		String dcol = seg.getMehTableDefinition().getDatacol();
		byte[] fromdata = null;
		// In blob mode a null blob becomes an empty array; otherwise the raw column bytes are used
		// and may be null.
		if (newseg.isUseBlobData()) {
			Blob blob = (Blob) rowfrom.get(dcol);
			if (blob != null) {
				if (traceIt)
					mlog.info("get row vals   maint tran need blob, found "
							+ dcol);
				fromdata = newseg.readBlob(blob);
			} else {
				if (traceIt)
					mlog.info("get row vals   maint tran need blob, not found "
							+ dcol);
				fromdata = new byte[0];
			}
		} else {
			if (traceIt)
				mlog.info("get row vals   maint tran blob not in use " + dcol);
			fromdata = (byte[]) rowfrom.get(dcol);
		}
		// Null or empty data leaves the new segment's variable fields unset.
		if (fromdata != null && fromdata.length > 0) {
			newseg.setVariableFieldValue(fromdata);
		}
		newseg.setMehKeyValue(tokeyval);
		// The source's version signature is carried over to the copy under the target key.
		newseg.setMehSignatureVersion(scolval);

		msg.append(" ins=");
		PreparedStatement insertto = meh.prepareInsertStatement(newseg,
				traceIt);
		int rtn = 0;
		try {
			rtn = meh.updateRow(insertto);
			msg.append(rtn);
			msg.append(" ");
			tot += rtn;
		} catch (SQLException e) {
			throw e;
		}
		// No inserted row is a failure for both copy and move.
		if (rtn == 0) {
			throw new OseCodedException("5641", errorInfo, msg.toString());
		}

		// The move deletes the source only after the insert under the target key has succeeded,
		// giving a total of 2; a copy returns 1.
		if (isMove) {
			msg.append(" del=");
			PreparedStatement purgfrom = null;
			purgfrom = meh.prepareDeleteStatement(acronym, entityid, fromkeyval,
					fromkeyhash, orgid, msg.toString());
			rtn = 0;
			try {
				rtn = meh.updateRow(purgfrom);
				msg.append(rtn);
				msg.append(" ");
				tot += rtn;
			} catch (SQLException e) {
				throw e;
			}
			if (rtn == 0) {
				throw new OseCodedException("5639", errorInfo, msg.toString());
			}

			// this kind of error should not occur
			if (rtn > 1) {
				throw new OseCodedException("5640", errorInfo, msg.toString());
			}
		}
		if (traceIt)
			TraceHelper.trace(mlog, "  maint done ", msg.toString());

		return tot;
	}

}
