package com.ls.pf.base.common.persistence.manager;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.common.persistence.utils.DBQueryContext;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;
import com.ls.pf.base.utils.tools.PropertyFieldUtils;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class JDBCSQLExcute implements SQLExcute {

    private static ILogger logger = LoggerHelper.getLogger( JDBCSQLExcute.class.getSimpleName() );
    
    /**
     * 填充sql语句参数
     */
    public static void fillStatement( PreparedStatement stmt, Object[] params ) throws SQLException {
        if ( null==params )
            return;
        for ( int i = 0; i < params.length; i++ ) {
            if ( null != params[i] ) {
                if ( DBParameter.class.isInstance( params[i] ) ) {
                    if ( ( ( DBParameter ) params[i] ).isInput() )
                        stmt.setObject( i + 1, ( ( DBParameter ) params[i] ).getParameter( stmt.getConnection() ) );
                    if ( ( ( DBParameter ) params[i] ).isOutput() && CallableStatement.class.isInstance( stmt ) )
                        ( ( CallableStatement ) stmt ).registerOutParameter( i + 1, ( ( DBParameter ) params[i] ).getSqlType() );
                }
                else if ( Date.class.isInstance( params[i] ) ) {
                    Timestamp ts = new Timestamp( ( ( Date ) params[i] ).getTime() );
                    stmt.setTimestamp( i + 1, ts );
                }
                else if(Boolean.class.isInstance( params[i]))
                    stmt.setBoolean( i + 1, (Boolean) params[i]);
                else
                    stmt.setObject( i + 1, params[i] );
            }
            else
                stmt.setNull( i + 1, Types.VARCHAR );
        }
    }
    
    private boolean isProcedureCall(Object[] params) {
        if ( null!=params ) {
            for ( int i = 0; i < params.length; i++ ) {
                if ( DBParameter.class.isInstance( params[i] ) ) {
                    if(((DBParameter) params[i]).isOutput())
                        return true;
                }
        }
    }
        return false;
    }
    
    
    /**
     * 取sql语句返回参数(存储过程)
     */
    public static void fetchretparam( CallableStatement stmt, Object[] params,int maxRows ) throws SQLException {
        SQLException innerException = null;
        if ( null == params )
            return;
        for ( int i = 0; i < params.length; i++ ) {
            try {
                if ( DBParameter.class.isInstance( params[i] ) && ( ( DBParameter ) params[i] ).isOutput() ) {
                    DBParameter parameter = ( DBParameter ) params[i];
                    if ( parameter.getSqlType() == Types.BLOB ) {
                        
                        Blob blob = stmt.getBlob( i + 1 );
                        parameter.setParameter( new SerialBlob( blob ) );
                    }
                    else if ( parameter.getSqlType() == Types.CLOB ) {
                        Clob clob = stmt.getClob( i + 1 );
                        parameter.setParameter( new SerialClob( clob ) );
                    }
                    else if ( parameter.getSqlType() == DBParameter.CURSOR ) {
                        ResultSet rs = (ResultSet)stmt.getObject( i + 1 );
                        if(null!=rs){
                            CachedRowSet cache = null;
                            try {
                                cache = new CachedRowSet();
                                cache.populate( rs );
                                if (maxRows>0 && cache.getRowCount()>maxRows) {
                                    cache.close();
                                    cache=null;
                                    throw new SQLException("返回结果集记录数超过大记录数!");
                                }
                            } catch (SQLException e) {
                                logger.debug("获取游标失败", e);
                                throw e;
                            }
                            finally{
                                DBUtils.close( rs );
                            }
                            parameter.setParameter( cache );
                        }
                    }
                    else
                        parameter.setParameter( PropertyFieldUtils.coverTo( stmt.getObject( i + 1 ), parameter.getParameterClass() ) );
                }
            }
            catch ( SQLException se ) {
                innerException = se;
            }
        }
        if ( null != innerException )
            throw innerException;
    }

    public boolean execute( DBQueryContext context ) throws SQLException {
    	return executeWithoutProfiler( context );
    }

    public boolean executeWithoutProfiler( DBQueryContext context ) throws SQLException {
        long executeStartTime = -1;
        Throwable sqlDebugException = null;
        String sql="";
        if ( logger.isDebugEnabled() ) {
            executeStartTime = System.currentTimeMillis();
            sql = context.getFormatSql();
        }
        try {
            return executeWithoutProfilerInternal(context);
        }
        catch (Throwable th) {
            sqlDebugException = th;
            if(SQLException.class.isInstance(th))
                throw (SQLException)th;
            else
                throw new SQLException(th.getMessage());
        }
        finally {
            if ( logger.isDebugEnabled() ) {
                long executeEndTime = System.currentTimeMillis();
                StringBuilder stringBuilder = new StringBuilder();               
                stringBuilder.append( "[cost:" + ( executeEndTime - executeStartTime ) + "ms]" );
                stringBuilder.append( sql );
                logger.debug( stringBuilder, sqlDebugException );
            }
        }
    }

    private boolean executeWithoutProfilerInternal(DBQueryContext context ) throws SQLException {
        try {
            CallableStatement callableStatement = null;
            PreparedStatement preparedStatement = null;
            if (isProcedureCall(context.getParams())){
            	callableStatement=context.getConnection().prepareCall(context.getSql());
                preparedStatement = callableStatement;
            }else{
                preparedStatement = context.getConnection().prepareStatement(context.getSql());
            }
            context.setStatement(preparedStatement);
            fillStatement( preparedStatement, context.getParams() );
            int statementQueryTimeout=DBUtils.statementQueryTimeout;
            if (statementQueryTimeout>0)
                preparedStatement.setQueryTimeout( statementQueryTimeout );
            int maxRows=context.getMaxRows();
            if(maxRows>0){
                // one extra row so that exceeding the limit can be detected
                maxRows=maxRows+1;
                if (preparedStatement.getMaxRows()!=maxRows)
                    preparedStatement.setMaxRows( maxRows);
        }
            boolean status = preparedStatement.execute();
            if ( status ) {
                ResultSet resultSet=preparedStatement.getResultSet();
                context.setResultSet(resultSet);
            }
            else {
                if ( null != callableStatement )
                    fetchretparam( callableStatement, context.getParams() ,context.getMaxRows());
                context.setUpdateCount(new Integer(preparedStatement.getUpdateCount()));
            }
            return status;
        }
        catch (SQLException e) {
            context.setSqlException(e);
            throw e;
        }
    }


}
