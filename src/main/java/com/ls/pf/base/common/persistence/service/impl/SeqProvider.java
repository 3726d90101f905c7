/*
 * Gets string IDs from database sequence functions by selecting one function of the pkg_sp_seq
 * package from DUAL over the default connection. Each public getter only chooses the function
 * name, and the shared helper builds the query, reads the single value and turns it into text.
 */
package com.ls.pf.base.common.persistence.service.impl;

import com.ls.pf.base.common.persistence.service.ISeqProvider;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;

public class SeqProvider implements ISeqProvider{

	private String getSeqByFunctionName(String functionName) {
		// The function name is pasted into the SQL text; for example, f_sp_appno gives SELECT
		// pkg_sp_seq.f_sp_appno seq FROM DUAL.
		String sql = "SELECT pkg_sp_seq." + functionName + " seq FROM DUAL ";
		Object seq = DBUtils.queryForScalar(DBConstant.DEFAULT_CONNECTION_NAME, sql,
				new Object[0], 1);
		// A null scalar would make toString throw NullPointerException.
		return seq.toString();
	}
	
	@Override
	public String getSpDefIdSeq() {
		return getSeqByFunctionName("f_sp_def_id");
	}

	@Override
	public String getSpAppnoSeq() {
		return getSeqByFunctionName("f_sp_appno");
	}

	@Override
	public String getSpLogIdSeq() {
		return getSeqByFunctionName("f_sp_log_id");
	}

	@Override
	public String getSpMsgIdSeq() {
		return getSeqByFunctionName("f_sp_msg_id");
	}

	@Override
	public String getBsDefidSeq() {
		return getSeqByFunctionName("f_bs_defid");
	}

	@Override
	public String getBsKernelId() {
		return getSeqByFunctionName("f_bs_kernel_id");
	}

	@Override
	public String getCtiRecordingIdSeq() {
		return getSeqByFunctionName("f_cti_recording_id");
	}

	@Override
	public String getCtiStatIdSeq() {
		return getSeqByFunctionName("f_cti_stat_id");
	}

	@Override
	public String getCtiSignalIdSeq() {
		return getSeqByFunctionName("f_cti_signal_id");
	}
}
