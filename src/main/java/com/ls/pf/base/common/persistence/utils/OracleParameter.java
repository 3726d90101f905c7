/*
 * A DBParameter subclass that binds a Java object array as an Oracle STRUCT or ARRAY, chosen by a
 * type name. getParameter converts only array values. It first unwraps a WrapperConnection to the
 * underlying connection, then looks up the TypeDescriptor for the name and builds the matching
 * Oracle object. Non-array values, and type codes other than struct or array, fall back to the
 * superclass. The parameter is always passed to the superclass as IN.
 */
package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.common.persistence.manager.WrapperConnection;
import com.ls.pf.base.exception.PlatformError;

import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TypeDescriptor;

public class OracleParameter extends DBParameter{
	private String oracleTypeDesc;
	private Object oracParamter;
	public String getOracleTypeDesc() {
		return oracleTypeDesc;
	}
	public void setOracleTypeDesc(String oracleTypeDesc) {
		this.oracleTypeDesc = oracleTypeDesc;
	}
	public Object getOracParamter() {
		return oracParamter;
	}
	public void setOracParamter(Object oracParamter) {
		this.oracParamter = oracParamter;
	}
	public OracleParameter(String oracleTypeDesc, Object oracParamter) {
		super(oracleTypeDesc, IN,oracParamter);
		this.oracleTypeDesc = oracleTypeDesc;
		this.oracParamter = oracParamter;
	}
	
	/**
	 * 查找出Oracle类型描述
	 * @param conn
	 * @param oracleTypeDesc
	 * @return
	 * @throws Exception
	 */
	private TypeDescriptor getOracleTypeDescriptor(Connection conn,String oracleTypeDesc)throws Exception{ 
		// The cast requires an Oracle driver connection, which is why getParameter unwraps
		// WrapperConnection first.
		return TypeDescriptor.getTypeDescriptor(oracleTypeDesc, (OracleConnection)conn);
	}

	/**
	 * 将对应的数据转换为对应的oracle类型描述
	 * @param connection
	 * @param objarr
	 * @return
	 * @throws Exception
	 */
	private Object convertToOracleType(Connection connection,Object[] objarr) throws Exception { 
		TypeDescriptor	typeDescriptor= this.getOracleTypeDescriptor(connection, oracleTypeDesc);
		int typeCode= typeDescriptor.getTypeCode();
    	// Both struct codes build a STRUCT from the array as attribute values in order; ARRAY
    	// builds a collection whose elements are the array entries.
    	switch (typeCode){ 
    		case OracleTypes.STRUCT:
    		case OracleTypes.JAVA_STRUCT:{
    			return new STRUCT((StructDescriptor)typeDescriptor,connection,objarr);
    		}
    		case OracleTypes.ARRAY:{ 
    			return new ARRAY((ArrayDescriptor)typeDescriptor,connection,objarr);
    		}
    		// Unknown type codes only print a message and fall back to the superclass value.
    		default:
    			System.out.println("Unable to resolve type \"" + oracleTypeDesc + "\"");
    			return super.getParameter(connection);
    	}
	}
	
	@Override
	public Object getParameter(Connection connection) {
	    try {
	    	// A null oracParamter fails here, and the failure is caught below and wrapped like any
	    	// other.
	    	if(oracParamter.getClass().isArray()){
	    		Connection oraConnection= connection;
	    		if (WrapperConnection.class.isInstance(connection)) {
	    			oraConnection= ((WrapperConnection) connection).getOrgiConnection();
	    		}
				return convertToOracleType(oraConnection,(Object[])oracParamter);
	    	}
	    } catch (Exception e) {
	      // Every lookup or conversion failure, checked or not, is rethrown as PlatformError.
	      throw new PlatformError("BASE_PERSISTENCE_ERROR", e, getClass());
	    }
	    return super.getParameter(connection);
	}
}
