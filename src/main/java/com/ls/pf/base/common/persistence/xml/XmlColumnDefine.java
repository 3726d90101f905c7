/*
 * Column description for XmlResultSet that adds nothing to ColumnDefine but its own
 * serialVersionUID.
 */
package com.ls.pf.base.common.persistence.xml;

import com.ls.pf.base.common.persistence.rowset.ColumnDefine;

/**
 * XmlResultSet的列描述
 */
public class XmlColumnDefine extends ColumnDefine {
	private static final long serialVersionUID = 1L;
}
