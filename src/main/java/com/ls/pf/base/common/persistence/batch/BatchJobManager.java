/*
 * Groups queued BatchJob items by key and hands each group to the BatchJobListener. addToBatch
 * feeds a blocking queue. run, on the thread created by start, moves jobs into per-key lists and
 * flushes a list once it holds batchCount jobs or is older than checkSpan milliseconds. After
 * stop, the loop continues until the queue and every cached list are flushed. Without a listener,
 * doBatchJobs does nothing and flushed jobs are discarded.
 */
package com.ls.pf.base.common.persistence.batch;

import com.ls.pf.base.utils.log.ILogger;
import com.ls.pf.base.utils.log.LoggerHelper;

import java.util.concurrent.LinkedBlockingQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * 任务队列处理类
 * <li>按key分组缓存任务，达到批量数量或超时后批量执行
 * 
 */
public class BatchJobManager implements Runnable
{
    private static ILogger logger = LoggerHelper.getLogger( BatchJobManager.class );

    /** 批量任务缓存 */
    private LinkedBlockingQueue<BatchJob> batchPool = new LinkedBlockingQueue<BatchJob>();

    /** 最后检测时间 */
    private long lastCheckTime;

    /** 检测时间间隔 */
    private long checkSpan;

    /** 批量数量 */
    private int batchCount;

    /** 批量任务执行线程 */
    private Thread batchJobThread;

    /** 批量任务执行是否激活 */
    private volatile boolean active;

    /** 任务线程名称 */
    private String name;

    /**
     * Shared map key for jobs whose getBatchKey returns null, so they form one group.
     */
    private static Object MAP_NULL_KEY = new Object();

    /**
     * 批量任务执行监听
     */
    private BatchJobListener jobListener;

    public int getPoolSize()
    {
        return batchPool.size();
    }

    /**
     * checkSpan is in milliseconds and serves both as the poll timeout and as the maximum age of a
     * cached group.
     */
    public BatchJobManager( String name, int checkSpan, int batchCount )
    {
        this.name = name;
        this.checkSpan = checkSpan;
        this.batchCount = batchCount;
    }

    /**
     * @return the jobListener
     */
    public BatchJobListener getJobListener()
    {
        return jobListener;
    }

    /**
     * @param jobListener the jobListener to set
     */
    public void setJobListener( BatchJobListener jobListener )
    {
        this.jobListener = jobListener;
    }

    /**
     * 批量任务
     * 
     * @param jobList
     */
    @SuppressWarnings( "rawtypes" )
    public void doBatchJobs( ArrayList jobList )
    {
        if ( jobList.size() > 0 && jobListener != null )
        {
            // 第一个元素为加入时间，跳过
            int jobsCount = jobList.size();
            // Element 0 is the group's Long start time, so a list of the time plus three jobs
            // yields an array of three.
            BatchJob[] jobs = new BatchJob[jobsCount - 1];

            for ( int i = 1; i < jobsCount; i++ )
            {
                jobs[i - 1] = (BatchJob) jobList.get( i );
            }
            // 执行任务
            jobListener.doJobs( jobs );
        }
    }

    public void start()
    {
        this.active = true;
        batchJobThread = new Thread( this, name );
        batchJobThread.start();
    }

    public void stop()
    {
        // Does not interrupt the thread; run sees the flag on its next iteration and then flushes
        // everything left.
        this.active = false;
    }

    public void addToBatch( BatchJob job )
    {
        batchPool.add( job );
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public void run()
    {
        lastCheckTime = System.currentTimeMillis();
        // 批量任务Map
        HashMap<Object, ArrayList> batchJobMap = new HashMap<Object, ArrayList>();
        // 停止后仍执行队列和缓存中剩余的任务
        while ( active || !batchPool.isEmpty() || !batchJobMap.isEmpty() )
        {
            BatchJob job = null;
            // While active, poll waits up to checkSpan ms so the age sweep still runs when no jobs
            // arrive. After stop it returns at once, so a null then means the queue is empty.
            try
            {
                // 从队列获取任务
                job = active ? batchPool.poll( checkSpan, TimeUnit.MILLISECONDS ) : batchPool.poll();
                long currentTimeMillis = System.currentTimeMillis();
                // 已停止且队列已空：缓存的任务全部执行
                boolean draining = !active && job == null;
                if ( job != null )
                {
                    // map key：用于对job按key分类
                    Object batchKey = getBatchKey( job );
                    ArrayList list = batchJobMap.get( batchKey );
                    if ( list == null )
                    {
                        list = new ArrayList();
                        // Index 0 holds the group's creation time; doBatchJobs skips it and the
                        // sweep reads it as the group's age.
                        list.add( System.currentTimeMillis() );
                        batchJobMap.put( batchKey, list );
                    }
                    list.add( job );
                    // The timestamp counts toward size, so with batchCount 3 the flush happens
                    // when the third job makes the size 4.
                    if ( list.size() > batchCount )
                    {
                        // Removed before running so a later job with this key starts a new group
                        // with a fresh timestamp.
                        batchJobMap.remove( batchKey );
                        doBatchJobs( list );
                        list.clear();
                    }
                }
                if ( draining || currentTimeMillis > ( checkSpan + lastCheckTime ) )
                {
                    // 执行超时的批量任务
                    Iterator<ArrayList> iterator = batchJobMap.values().iterator();
                    while ( iterator.hasNext() )
                    {
                        ArrayList list = iterator.next();
                        Long addTime = (Long) list.get( 0 );
                        // A group expires checkSpan ms after creation. With checkSpan 500, a group
                        // created at t=1000 is flushed on the first sweep after t=1500, however
                        // few jobs it holds; when draining, every group is flushed.
                        if ( draining || currentTimeMillis > ( checkSpan + addTime ) )
                        {
                            iterator.remove();
                            doBatchJobs( list );
                            list.clear();
                        }
                    }
                }
            }
            catch ( InterruptedException e )
            {
                // 中断即停止
                active = false;
            }
            catch ( Throwable e )
            {
                // 记录异常，继续处理
                logger.error( "batch jobs of " + name + " failed", e );
            }

        }
    }

    private Object getBatchKey( BatchJob job )
    {
        Object batchKey = job.getBatchKey();
        if ( batchKey == null )
        {
            batchKey = MAP_NULL_KEY;
        }

        return batchKey;
    }

}
