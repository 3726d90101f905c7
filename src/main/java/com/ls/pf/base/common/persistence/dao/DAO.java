package com.ls.pf.base.common.persistence.dao;

import com.ls.pf.base.exception.PlatformException;

import java.util.List;

/**
 * Persistence operations on value objects. Queries take a JPQL string plus condition values.
 */
public interface DAO {
	// 删除值对象
	public void deleteObject(Object vo) throws PlatformException;

	// 更新值对象
	public void updateObject(Object vo) throws PlatformException;

	// 新增值对象
	public void insertObject(Object vo) throws PlatformException;

	// 装载值对象
	public boolean findObject(Object vo) throws PlatformException;

	// 查询值对象
	public Object[] findObjects(Class listClass, String jql, Object[] condition)
			throws PlatformException;

	// 删除多个对象
	public void deleteObjects(String jql, Object[] condition)
			throws PlatformException;

	// 将逻辑值对象转换为字符
	public String booleanToString(boolean value);

	// 设置持久对象Class
	public void setValueObjectClass(Class voClass);

	// 获取持久对象Class
	public Class getValueObjectClass();

	/**
	 * <p>
	 * 这个方法查询返回一个值对象列表
	 * </p>
	 * 
	 * <p>
	 * 这个方法以列表类对象，jql查询语句，查询条件为参数
	 * </p>
	 * 
	 * @param listClass
	 *            列表类对象
	 * @param jql
	 *            jpa 查询jpql语句
	 * @param condition
	 *            查询条件
	 * @return 比如：List<OrgVO>
	 */
	public List findObjectList(Class listClass, String jql, Object[] condition)
			throws PlatformException;

	/**
	 * Unlike the other finders, this overload declares no checked PlatformException.
	 */
	public List findObjectList(final String jql, final Object[] condition);
	public List findObjectList(Object vo) throws PlatformException;
}
