/*
 * Declares one String-returning getter per kind of generated identifier; DaoUtilService exposes an
 * instance through getSeqProvider.
 */
package com.ls.pf.base.common.persistence.service;

public interface ISeqProvider
{
    public String getSpDefIdSeq();

    public String getSpAppnoSeq();

    public String getSpLogIdSeq();

    public String getSpMsgIdSeq();

    public String getBsDefidSeq();

    public String getBsKernelId();

    public String getCtiRecordingIdSeq();

    public String getCtiStatIdSeq();

    public String getCtiSignalIdSeq();

}
