package com.ls.pf.base.common.persistence.batch;

/**
 * 批处理任务监听，需要批量执行任务实现此接口。
 * 
 */
public interface BatchJobListener
{
    /**
     * 批量执行任务方法
     * 
     * @param jobs
     */
    public void doJobs( BatchJob[] jobs );

}
