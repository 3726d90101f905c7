/*
 * Stores value objects as attributes on repeated XML elements in one file and reads them back.
 * parse must run first: it loads or creates the document, fills rowNodeList with the row elements
 * found under xmlXPath, and sets parentNode to the element that new rows are appended to. Lookups
 * go through findNodeIndex, which matches a row when the named attributes equal the given values.
 * The insert, update, delete and find methods then copy between attributes and object properties
 * using the column/property pairs from getColumnPropertyMap. Changes stay in memory until
 * saveXMLFile writes out the document that owns parentNode.
 */
package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.exception.PlatformError;
import com.ls.pf.base.utils.tools.PropertyFieldUtils;
import com.ls.pf.base.utils.tools.XmlUtils;
import com.ls.pf.base.utils.tools.XmlWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML方式持久化操作
 * 
 */
public class XMLDAO implements DAO {

    /**
     * File read by parse and written by the no-argument saveXMLFile.
     */
    private String xmlFilePath;
    
    /**
     * Slash-separated path of the container element; rows are selected with xmlXPath + '/' +
     * nodeName.
     */
    private String xmlXPath;
    
    /**
     * Element name of each row, used both for selection and as the tag of rows made by
     * insertObject.
     */
    private String nodeName;
    
    /**
     * Rows as selected at parse time; findNodeIndex works on positions in this list, and insert
     * and delete update it only when it is also a Collection.
     */
    private NodeList rowNodeList;
    
    /**
     * Container for new rows; saveXMLFile writes its owner document, so it must be set by parse
     * before saving or inserting.
     */
    private Node parentNode;
    
    /**
     * Incremented once for each row written by setNodeValue and each row removed.
     */
    private int xmlEditCount = 0;
    
    /**
     * Class instantiated by findObjectList(String, Object[]), which has no class argument.
     */
    @SuppressWarnings("rawtypes")
    private Class valueObjectClass = null;
    
    @SuppressWarnings("rawtypes")
    public XMLDAO(String xmlFilePath, String xmlXPath, String nodeName) {
        super();
        this.xmlFilePath = xmlFilePath;
        this.xmlXPath = xmlXPath;
        this.nodeName = nodeName;
    }
        
    @SuppressWarnings("unused")
    public void parse() {
        try {
            File f = new File(xmlFilePath);
            if (f.exists() && f.isFile()) {
                Document doc = XmlUtils.parse(xmlFilePath);
                rowNodeList = XmlUtils.getNodeListbyXPath(doc, xmlXPath + '/' + nodeName);
                if (rowNodeList.getLength() > 0) {
                    // Using the existing rows' parent makes new rows land beside them.
                    parentNode = rowNodeList.item(0).getParentNode();
                } else {
                    // No rows yet, so the container itself is looked up by XPath.
                    parentNode = XmlUtils.getNodebyXPath(doc, xmlXPath);
                    if (parentNode == null) {
                        // Container missing: walk the path segments from the document, reusing
                        // children that exist and creating the rest; a path without '/' gives one
                        // segment and leaves parentNode null.
                        String[] paths = xmlXPath.split("/");
                        if (paths.length > 1) {
                            parentNode = doc;
                            for (int i = 0; i < paths.length; i++) {
                                Node node = XmlUtils.getChildByName(parentNode, paths[i]);
                                if (node != null) {
                                    parentNode = node;
                                } else {
                                    parentNode = XmlUtils.createChildNode(parentNode, paths[i]);
                                }
                            }
                        }
                    }
                }
            } else {
                // No file: build the whole container chain in a new document and start with an
                // empty row list, so lookups find nothing until rows are inserted.
                String[] paths = xmlXPath.split("/");
                if (paths.length > 1) {
                    Document doc = XmlUtils.newDocument();
                    parentNode = doc;
                    for (int i = 0; i < paths.length; i++) {
                        parentNode = XmlUtils.createChildNode(parentNode, paths[i]);
                    }
                }
                rowNodeList = XmlUtils.newNodeList();
            }
        } catch (Exception e) {
            throw new PlatformError("BASE_PERSISTENCE_ERROR", e, this.getClass());
        }
    }
    
    /**
     * 保存文件
     * @throws IOException
     */
    public void saveXMLFile() throws IOException  {
        saveXMLFile(xmlFilePath);
    }
    
    /**
     * 保存文件
     * @param xmlFilePath
     * @throws IOException
     */
    public void saveXMLFile(String xmlFilePath) throws IOException  {
        
        // The writer is closed in the finally block even if writing fails; parentNode must be
        // non-null here.
        XmlWriter writer = new XmlWriter(xmlFilePath, "UTF-8");
        try {
            writer.startDocument("UTF-8", true);
            writer.writeNode(parentNode.getOwnerDocument());
        } finally {
            writer.close();
        }
    }
    
    /**
     * 获取主键
     * @return
     */
    public String[] getPrimeKeys() {
        // getPrimeKeyObjects, setNodeValue, getNodeValue and findObjectList(Object) read the
        // lengths of this result and of getColumnPropertyMap, so they need non-null arrays from
        // these two methods.
        return null;
    }

    /**
     * 获取列属性映射
     * @return
     */
    public String[][] getColumnPropertyMap() {
        return null;
    }

    /**
     * 查找匹配的节点
     * @param start
     * @param names
     * @param params
     * @return
     */
    private Node findNode(int start, String[] names, Object[] params) {
        // Returns the first matching row at or after start, or null when none matches.
        int index = findNodeIndex(start, names, params);
        if(index != -1)
            return rowNodeList.item(index);
        else 
            return null;
    }

    /**
     * 查找匹配的节点
     * @param start
     * @param names
     * @param params
     * @return
     */
    private int findNodeIndex(int start, String[] names, Object[] params) {
        int rowListLength = rowNodeList.getLength();
        // With no names every row matches, so the result is start itself when it is in range,
        // otherwise -1.
        if (names == null) {
            if (start < rowListLength && start >= 0)
                return start;
        } else {
            for (int i = start; i < rowListLength; i++) {
                Node nd = rowNodeList.item(i);
                boolean find = true;
                for (int j = 0; j < names.length; j++) {
                    String value = XmlUtils.getAttribute(nd, names[j]);
                    // A non-null value is converted to a String and must equal the attribute
                    // exactly: the value 5 matches id="5" but not id="05". params must have at
                    // least names.length entries.
                    if (params[j] != null) {
                        if (!PropertyFieldUtils.coverTo(params[j], String.class).equals(value)) {
                            find = false;
                            break;
                        }
                    } else {
                        // A null value matches only a missing or empty attribute.
                        if(value != null && value.length() != 0) {
                            find = false;
                            break;
                        }
                    }
                }
                if (find) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获取主键对象值
     * @param prop
     * @return
     * @throws PlatformError
     */
    @SuppressWarnings("all")
    public Object[] getPrimeKeyObjects(PropertyFieldUtils prop)
            throws PlatformError {
        // Key values are collected in column-map order, comparing column names without case: with
        // map {{"ID","id"},{"NAME","name"}} and keys {"id"}, the result holds the value of
        // property "id".
        ArrayList keysList = new ArrayList();
        String[] keys = getPrimeKeys();
        String[][] maps = getColumnPropertyMap();
        for (int i = 0; i < maps.length; i++) {
            for (int j = 0; j < keys.length; j++) {
                if (maps[i][0].compareToIgnoreCase(keys[j]) == 0) {
                    keysList.add(prop.getPropertyField(maps[i][1]));
                }
            }
        }
        return keysList.toArray();
    }

    /**
     * 删除对象
     */
    public void deleteObject(Object valueObject) throws PlatformError {
        PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
        // Only the first row whose key attributes match is removed.
        Node node = findNode(0, getPrimeKeys(), getPrimeKeyObjects(prop));
        if(node != null) {
            node.getParentNode().removeChild(node);
            xmlEditCount ++;
        }
        // Keeps a list-backed rowNodeList in step with the document.
        if(Collection.class.isInstance(rowNodeList)) {
            ((Collection)rowNodeList).remove(node);
        }
    }

    /**
     * 设置节点值
     * @param node
     * @param prop
     * @throws PlatformError
     */
    @SuppressWarnings("unused")
    private void setNodeValue(Node node, PropertyFieldUtils prop)
            throws PlatformError {
        // Each mapped property becomes the attribute named by its column; a null or empty value
        // removes the attribute instead, so an old value does not linger.
        String[][] maps = getColumnPropertyMap();

        for (int i = 0; i < maps.length; i++) {
            Object objValue = prop.getPropertyField(maps[i][1]);
            String value = (String)PropertyFieldUtils.coverTo(objValue, String.class);
            if(value != null && value.length() > 0) {
                XmlUtils.setAttribute(node, maps[i][0], value);
            } else {
                XmlUtils.removeAttribute(node, maps[i][0]);
            }
        }
        xmlEditCount ++;
    }

    /**
     * 取节点值
     * @param node
     * @param prop
     * @throws PlatformError
     */
    private void getNodeValue(Node node, PropertyFieldUtils prop)
            throws PlatformError {
        // Copies every mapped attribute into its property as a string and leaves conversion to
        // PropertyFieldUtils.
        String[][] maps = getColumnPropertyMap();
        for (int i = 0; i < maps.length; i++) {
            String value = XmlUtils.getAttribute(node, maps[i][0]);
            prop.setPropertyField(maps[i][1], value);
        }
    }

    /**
     * 更新对象
     */
    public void updateObject(Object valueObject) throws PlatformError {
        PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
        Node node = findNode(0, getPrimeKeys(), getPrimeKeyObjects(prop));
        // An object whose key matches no row is ignored rather than inserted.
        if (node != null) {
            setNodeValue(node, prop);
        }
    }

    /**
     * 插入对象
     */
    public void insertObject(Object valueObject) throws PlatformError {
        PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
        // No key check is made, so inserting an existing key adds a second row, and key lookups
        // then return the first of the two.
        Node node = XmlUtils.createChildNode(parentNode, nodeName);
        setNodeValue(node, prop);
        if(Collection.class.isInstance(rowNodeList)) {
            ((Collection)rowNodeList).add(node);
        }
    }

    /**
     * 查找对象
     */
    public boolean findObject(Object valueObject) throws PlatformError {
        PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
        // On a match the given object is filled in place from the row; on no match it is left
        // unchanged and false is returned.
        Node node = findNode(0, getPrimeKeys(), getPrimeKeyObjects(prop));
        if (node == null) {
            return false;
        }
        getNodeValue(node, prop);
        return true;
    }

    /**
     * 按条件查找对象集合
     */
    @SuppressWarnings("unused")
    public Object[] findObjects(Class objClass, String filter, Object[] params)
            throws PlatformError {
        return findObjectList(objClass, filter, params).toArray();
    }

    /**
     * 删除对象集合
     */
    public void deleteObjects(String filter, Object[] params)
            throws PlatformError {
        // filter is a comma-separated list of attribute names whose values are given in order in
        // params; a null filter selects every row.
        String[] keys = null;
        if (filter != null)
            keys = filter.split(",");

        int index = 0;
        try {
            // a removed node shifts the following ones down, so the same index is searched again
            while (index != -1) {
                index = findNodeIndex(index, keys, params);
                if(index != -1) {
                    Node node = rowNodeList.item(index);
                    node.getParentNode().removeChild(node);
                    if(Collection.class.isInstance(rowNodeList)) {
                        ((Collection)rowNodeList).remove(node);
                    }
                    xmlEditCount ++;
                }
            }
        } catch (Exception e) {
            throw new PlatformError("BASE_PERSISTENCE_ERROR", e, this.getClass());
        }
    }
    
    /**
     * 布尔值转换为字符串
     * @param b
     * @return
     */
    public String booleanToString(boolean b) {
        // Gives "true" or "false".
        return Boolean.valueOf(b).toString();
    }
    
    /**
     * 查找对象集合
     */
    @SuppressWarnings("unused")
    public List findObjectList(Class objClass, String filter, Object[] params)
            throws PlatformError {
        ArrayList list = new ArrayList();
        String[] keys = null;
        if (filter != null)
            keys = filter.split(",");

        int index = 0;
        // One PropertyFieldUtils is reused and pointed at each new instance through setInstance.
        PropertyFieldUtils prop = new PropertyFieldUtils(objClass);
        try {
            while (index != -1) {
                index = findNodeIndex(index, keys, params);
                if(index != -1) {
                    // Needs an accessible no-argument constructor; any failure is wrapped as
                    // BASE_PERSISTENCE_ERROR.
                    Object obj = objClass.newInstance();
                    prop.setInstance(obj);
                    getNodeValue(rowNodeList.item(index), prop);
                    list.add(obj);
                    // Continues the search after the row just matched.
                    index++;
                }
            }
            return list;
        } catch (Exception e) {
            throw new PlatformError("BASE_PERSISTENCE_ERROR", e, this.getClass());
        }
    }

    /**
     * 查找对象集合（基于实例）
     */
    public List findObjectList(Object valueObject) throws PlatformError {
        PropertyFieldUtils prop = new PropertyFieldUtils(valueObject);
        ArrayList values = new ArrayList();
        StringBuffer buf = new StringBuffer();
        String[][] columnNames = getColumnPropertyMap();

        // Only non-null properties become filter terms: with id=5, name=null and type="A", the
        // filter is "ID,TYPE" and the params are {5, "A"}.
        for (int i = 0; i < columnNames.length; i++) {
            Object v = prop.getPropertyField(columnNames[i][1]);
            if (v != null) {
                if (!values.isEmpty()) {
                    buf.append(",");
                }
                buf.append(columnNames[i][0]);
                values.add(v);
            }
        }
        return findObjectList(buf.toString(), values.toArray());
    }

    /**
     * 查找对象集合
     */
    public List findObjectList(String filter, Object[] params) {
        // setValueObjectClass must be called first, since the class field starts out null.
        return findObjectList(getValueObjectClass(), filter, params);
    }

	@SuppressWarnings("rawtypes")
    public void setValueObjectClass(Class valueObjectClass) {
		this.valueObjectClass = valueObjectClass;
	}

	@SuppressWarnings("rawtypes")
    public Class getValueObjectClass() {
		return valueObjectClass;
	}
}
