/*
 * Holds transaction and org metadata settings in atomic fields. The copy constructor duplicates
 * them from another instance, and use() reads them from a Properties object under fixed keys,
 * passing each key and field to put, or to putHidden for one of them.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TransactionMetadataParams extends UtilParams {

	public final AtomicBoolean MehTablesForUSC = new AtomicBoolean(
			false);
	public final AtomicReference<String> MetaFile = new AtomicReference<String>();
	public final AtomicReference<String> OrgFile = new AtomicReference<String>();
	public final AtomicBoolean RequestMetadata = new AtomicBoolean(false);
	public final AtomicBoolean UseDefaultMetadata = new AtomicBoolean(
			false);

	public TransactionMetadataParams() {
	}

	/**
	 * Each field here is its own atomic object, so copying the current values means later sets on
	 * c do not reach this copy.
	 */
	public TransactionMetadataParams(TransactionMetadataParams c) {
		super(c);
		MehTablesForUSC.set(c.MehTablesForUSC.get());
		MetaFile.set(c.MetaFile.get());
		OrgFile.set(c.OrgFile.get());
		RequestMetadata.set(c.RequestMetadata.get());
		UseDefaultMetadata.set(c.UseDefaultMetadata.get());

	}

	@Override
	public void use(Properties p) {
		// The base class reads its settings from p before this class reads its own.
		super.use(p);
		parseString(p, "orgMetadataFileName", OrgFile);
		parseString(p, "tranMetadataFileName", MetaFile);
		parseBoolean(p, "RequestMetadata", RequestMetadata);
		parseBoolean(p, "UseDefaultMetadata", UseDefaultMetadata);
		put("orgMetadataFileName", OrgFile);
		put("tranMetadataFileName", MetaFile);
		put("RequestMetadata", RequestMetadata);
		put("UseDefaultMetadata", UseDefaultMetadata);

		// This key is parsed like the others but passed to putHidden instead of put.
		parseBoolean(p, "UseMehTablesForUSC", MehTablesForUSC);
		putHidden("UseMehTablesForUSC", MehTablesForUSC);

	}
}
