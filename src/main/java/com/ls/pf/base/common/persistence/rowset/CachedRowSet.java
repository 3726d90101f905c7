/*
 * Adds no members; it is the XmlResultSet subtype that full unpaged results are cast to.
 */
package com.ls.pf.base.common.persistence.rowset;

import com.ls.pf.base.common.persistence.xml.XmlResultSet;

/**
 * 用于将整个结果集序列化，反序列化，以此描述结果集
 * 描述字段与数据类型的内容
 * 
 */
public class CachedRowSet extends XmlResultSet {
	private static final long serialVersionUID = 1L;
	
}
