package com.ralnoro.finance.fraud.engine.meta;

/**
 * Single character <b>persist_ind</b> column used in XAMS tables, with the database operation it implies.
 */
public enum PersistInd {
	/**
	 * YES and MAYBE both imply an UPDATE; NO and NONE imply no database operation.
	 */
	YES("Y",Op.UPDATE),
	NO("N",Op.NONE),
	MAYBE("M",Op.UPDATE),
	/** Delete this row. */
	DELETE("X",Op.DELETE),
	NONE(" ",Op.NONE);

	/** Database Operations supported by the flags */
	public enum Op {
		INSERT	(0),
		UPDATE	(1),
		DELETE	(2),
		NONE	(-1);

		/**
		 * Narrowed from int, so NONE is stored as byte -1.
		 */
		public final byte	byteValue;

		private Op(final int val) {
			this.byteValue = (byte)val;
		}
	}

	public static final PersistInd[] values = values();
	public static int valueCount = values.length;

	public final String	value;
	public final Op		op;

	private PersistInd(final String value,final Op op) {
		assert value.length()==1;
		this.value = value;
		this.op = op;
	}
}
