/*
 * Subclasses AlertCodeGenerator, passing the given BaseDao to the parent constructor and
 * overriding the protected init hook with an empty body, so it adds no setup of its own.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.creditfraud.ags.codegen.AlertCodeGenerator;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDao;

public class XAMSAlertCodeGenerator extends AlertCodeGenerator
{
	public XAMSAlertCodeGenerator(BaseDao dao)
	{
		super(dao);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.ags.codegen.AlertCodeGenerator#init()
	 */
	@Override
	protected void init()
	{
	}

}
