/*
 * Supplies table metadata to the DBDAO base class by delegating all four overrides to a
 * DaoAnnotationDefine, which the constructor gets once from the bean class: the column/property
 * pairs, primary keys, table name and id-generator map.
 */
package com.ls.pf.base.common.persistence.dao;

/**
 * @Description:JPADAO操作
 * @ClassName: JPADAO
 */
public class JPADAO extends DBDAO {

    private DaoAnnotationDefine annotationDefine;

    public JPADAO(Class<?> beansClass) {
        super();
        this.annotationDefine = DaoAnnotationDefine.getAnnotationDefine(beansClass);
    }

    @Override
    public String[][] getColumnPropertyMap() {
        return annotationDefine.getColumnPropertyMap();
    }

    @Override
    public String[] getPrimeKeys() {
        return annotationDefine.getPrimeKeys();
    }

    @Override
    public String getTableName() {
        return annotationDefine.getTableName();
    }

    @Override
    public String[][] getIdGeneratorMap() {
        return annotationDefine.getIdGeneratorMap();
    }
}
