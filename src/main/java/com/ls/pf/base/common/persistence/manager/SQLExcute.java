package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.common.persistence.utils.DBQueryContext;

import java.sql.SQLException;

public interface SQLExcute {
    public boolean execute( DBQueryContext context ) throws SQLException;
}
