/*
 * Tracks names of changed properties in a lazily created set. change records a name only while
 * recordChange is true, and isChanged tests membership. clean drops the set, so getChangedSet
 * returns null until the next recorded change.
 */
package com.ls.pf.base.common.persistence.dao;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 各实体及其子类可以通过继承本类，实现记录数据变更。
 * 
 */
public class ChangeData implements Serializable, ChangedCheck
{
    private static final long serialVersionUID = 1L;

    private Set<String> changedSet;

    /**
     * Defaults to true, so changes are recorded unless setRecordChange(false) is called.
     */
    private boolean recordChange = true;

    public void clean()
    {
        if ( changedSet != null )
        {
            changedSet.clear();
            changedSet = null;
        }
    }

    public void change( String name)
    {
        if ( recordChange )
        {
            if ( changedSet == null )
            {
                changedSet = new HashSet<String>();
            }
            changedSet.add( name );
        }
    }

    /**
     * @return the recordChange
     */
    public boolean isRecordChange()
    {
        return recordChange;
    }

    /**
     * @param recordChange the recordChange to set
     */
    public void setRecordChange( boolean recordChange )
    {
        this.recordChange = recordChange;
    }

    /**
     * @return the changedSet
     */
    public Set getChangedSet()
    {
        return changedSet;
    }

    public boolean isChanged( String name )
    {
        // A null set means nothing has been recorded, so every name reports unchanged.
        return changedSet != null && changedSet.contains( name );
    }

    public ChangeData getChanged()
    {
        return this;
    }

}
