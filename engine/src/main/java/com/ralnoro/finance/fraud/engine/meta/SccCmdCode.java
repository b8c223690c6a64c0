package com.ralnoro.finance.fraud.engine.meta;

/**
 * A SCC command uses this to identify the action performed on the appliance.
 */
public enum SccCmdCode {
	Ping							("0000"),
	@Deprecated SetOption							("0001"),
	@Deprecated SendStatus						("0002"),
	@Deprecated StartServer						("0003"),
	@Deprecated StopServer						("0004"),
	@Deprecated RestartServer					("0005"),
	@Deprecated SendServerLog					("0006"),
	@Deprecated SendControllerLog			("0007"),
	@Deprecated SendTransactionMetadata("0008");

	/**
	 * Ping replies reuse the SendStatus code "0002".
	 */
	public static final SccCmdCode UscPingReply = SendStatus;

	public final String	value;

	private SccCmdCode(String value) {
		this.value = value;
	}
}
