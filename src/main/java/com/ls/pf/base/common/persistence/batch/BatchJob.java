package com.ls.pf.base.common.persistence.batch;

/**
 * 批处理任务
 * 
 * <li>实现此接口的类，放到队列中按key分组批量执行。
 * 
 */
public interface BatchJob
{

    /**
     * 获取批量执行的key，同一key的任务一起批量执行。
     */
    public Object getBatchKey();
}
