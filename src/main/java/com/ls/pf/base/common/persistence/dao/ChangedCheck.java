/*
 * Gives access to an object's ChangeData; ChangeData itself returns this.
 */
package com.ls.pf.base.common.persistence.dao;

/**
 * 需要进行变动校验的VO
 * 
 */
public interface ChangedCheck
{
    public ChangeData getChanged();

}
