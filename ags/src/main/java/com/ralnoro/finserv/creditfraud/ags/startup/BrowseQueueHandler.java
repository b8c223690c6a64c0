/*
 * Handles browseQueue by passing the raw arguments to MessageViewer.launch and returning null, so
 * the client receives a null reply object.
 */
package com.ralnoro.finserv.creditfraud.ags.startup;

import com.ralnoro.finserv.creditfraud.ags.data.MessageViewer;

public class BrowseQueueHandler extends BaseCommandHandler implements CommandHandler {

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.startup.CommandHandler#processCommand(java.lang.String[], com.ralnoro.finserv.creditfraud.ags.startup.Server)
	 */
	@Override
	public Object processCommand(String[] args, Server server) throws Exception {
		MessageViewer.launch(args);
		return null;
	}

}
