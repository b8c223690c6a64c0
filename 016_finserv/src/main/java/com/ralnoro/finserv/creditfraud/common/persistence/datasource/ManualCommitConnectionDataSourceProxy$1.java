package com.ralnoro.finserv.creditfraud.common.persistence.datasource;
