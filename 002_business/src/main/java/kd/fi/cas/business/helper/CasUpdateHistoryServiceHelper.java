/*
 * Backfills empty payment and receiving type columns on cashier bill entry tables by copying the
 * type held on the joined parent row, one table after another, under a cluster-wide mutex. Each of
 * the eight migrations keeps its progress in its own row of t_cas_updatehistorydate, keyed by
 * fupdatetype, holding the highest entry id already processed and a status of upgrading or
 * success. A migration walks entries in ascending fentryid in batches of up to 2000. For each
 * batch it opens one new transaction that writes the entry updates and advances the progress row,
 * so an interrupted run resumes after the last committed batch. The progress write succeeds only
 * when the stored id still matches the one this run last saw; a mismatch throws, which stops the
 * remaining migrations.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.MutexServiceHelper;

/**
 * Holds only static members, and updateHistoryDate is its only non-private method, so every
 * migration is reached through it.
 */
public class CasUpdateHistoryServiceHelper {
	private static final Log logger = LogFactory.getLog(RecPayerIdServieHelper.class);

	/**
	 * Runs the eight migrations in a fixed order while holding the mutex named
	 * casupdatehistorydate. A migration already marked success returns at once, so calling this
	 * again only redoes unfinished work.
	 */
	public static void updateHistoryDate() {
		boolean getLock = MutexServiceHelper.request("casupdatehistorydate", "cas_updatehistorydate", "updatecashistorydate");

		// When the mutex cannot be obtained, nothing is migrated and the method returns after
		// logging. No release is attempted in that case, because the try/finally is only entered
		// once the lock is held.
		if(!getLock) {
			logger.error("出纳历史数据升级获取网络互斥失败，加锁失败。 锁：{}", "casupdatehistorydate");
			return;
		}

		// The steps run in sequence under a single catch, so the first exception skips every later
		// step. Steps that finished before it keep their success status and are skipped on the
		// next call.
		try {
			updatePaymentDate();
			updateReceDate();
			updateClaimRecDate();
			updateClaimPayDate();
			updateNoticeRecDate();
			updateNoticePayDate();
			updateChangeRecAfterDate();
			updateChangeRecBeforeDate();
		} catch (Exception exception) {
			// Failures, including the KDBizException from a stale progress row, are logged and
			// swallowed here, so the caller never sees them. The failed batch was rolled back, so
			// its progress row still holds the last committed id for the next run.
			logger.error(exception);
		} finally {
			// Released in finally so the mutex is freed after both normal completion and a caught
			// failure, using the same three identifiers that were passed to request.
			boolean releaseLock = MutexServiceHelper.release("casupdatehistorydate", "cas_updatehistorydate", "updatecashistorydate");
			if(!releaseLock) {
				logger.error("出纳历史数据升级释放网络互斥失败，释放锁失败。 锁：{}", "casupdatehistorydate");
			}
		}
	}

	/**
	 * Migration receivingtype_update, stored as step 2. It copies FReceivingTypeID from each
	 * T_CAS_ReceivingBill header onto those of its T_CAS_ReceivingBillEntry rows whose
	 * freceivingtypeid is 0. The seven other migrations repeat these steps and differ only in
	 * progress key, step number, query and update statement.
	 */
	private static void updateReceDate() {
		logger.info("update receEntry fpaymenttypeid strat");
		// Reads this migration's progress row; only the first row returned is used, so one row per
		// fupdatetype is expected.
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'receivingtype_update' ";
		DataSet updateinfo = DB.queryDataSet("updatereceiving", DBRouteConst.cas, sql);
		// First run: no progress row exists yet, so one is created with fnowid 0 and status
		// upgrading, then read back so the code below always has a row to read.
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    // The insert runs in its own new transaction, which ends when this block closes,
		    // before the row is queried again.
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "receivingtype_update", 2,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updatereceiving", DBRouteConst.cas, sql);
		}
		// maxId is the entry-id cursor. Starting it from the stored fnowid lets a resumed run skip
		// entries handled by committed batches; for example, a stored fnowid of 5000 makes the
		// first query ask for fentryid > 5000.
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		// lastid holds the fnowid value the progress row is expected to contain and serves as the
		// guard in executeBatchHistory.
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			// Each batch runs in its own new transaction, so the entry updates and the progress
			// advance commit or roll back together.
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					DataSet rows = queryReceivingDataSet(maxId);
					// Collects {typeId, fentryid} pairs for this batch only; the list is recreated
					// on every pass of the loop.
					List<Object[]> batchParam = new ArrayList<>(4);
					// No remaining qualifying entries above the cursor ends the loop; leaving the
					// try-with-resources closes this batch transaction with nothing written.
					if (!rows.hasNext())
					{
						break;
					}
					// Rows arrive ordered by fentryid, so maxId ends as the last entry id of the
					// batch; a batch holding ids 5001 to 7000 leaves maxId at 7000.
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long freceivingtypeid = row.getLong("FReceivingTypeID");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ freceivingtypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						// Entry updates are written before the progress row, in the same
						// transaction. lastid then moves to maxId so the next guard matches what
						// was just stored; for example, FNOWID goes from 5000 to 7000 only if it
						// still reads 5000, and lastid becomes 7000.
						executeBatchReceivingEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","receivingtype_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					// Marks the batch transaction for rollback so neither the entry updates nor
					// the progress advance persist, then rethrows so updateHistoryDate stops all
					// later migrations.
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		// Marks success outside any batch transaction. By now lastid equals maxId, or both still
		// equal the stored fnowid when no batch ran, so the guard matches unless another process
		// moved the row.
		executeBatchHistory(maxId, "success","receivingtype_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update receEntry freceivingtypeid end");
	}

	/**
	 * Migration paymenttype_update, stored as step 1 and run first. It fills
	 * T_CAS_PaymentBillEntry.fpaymenttypeid from the T_CAS_PaymentBill header, using the same
	 * progress and batching scheme as updateReceDate.
	 */
	private static void updatePaymentDate() {
		logger.info("update pamentEntry fpaymenttypeid strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'paymenttype_update' ";
		DataSet updateinfo = DB.queryDataSet("updatepaymenttype", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "paymenttype_update", 1,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updatepaymenttype", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			// Same per-batch transaction as in updateReceDate: the payment entry updates and the
			// paymenttype_update progress row commit together or not at all.
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryPaymentDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("fpaymenttypeid");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchPaymentEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","paymenttype_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		// Reached only after a query finds no qualifying payment entry above the cursor.
		executeBatchHistory(maxId, "success","paymenttype_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update pamentEntry fpaymenttypeid end");
	}

	/**
	 * Migration claimRec_update, stored as step 3. It takes frecpaytype from t_cas_claimbill and
	 * writes it into freceivingtypeid of t_cas_claimdetailentry rows where that column is 0.
	 */
	private static void updateClaimRecDate() {
		logger.info("update claimRecEntry freceivingtypeid strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'claimRec_update' ";
		DataSet updateinfo = DB.queryDataSet("updateClaimRec", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "claimRec_update", 3,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateClaimRec", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			// A failure inside this block rolls back only the current claim batch; batches
			// committed earlier stay written, and their progress is kept in fnowid.
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryClaimRecDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("frecpaytype");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchClaimRecEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","claimRec_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		executeBatchHistory(maxId, "success","claimRec_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update claimRecEntry freceivingtypeid end");
	}

	/**
	 * Migration claimPay_update, stored as step 4. It copies fpaytype from t_cas_claimbill into
	 * fpaymenttypeid of t_cas_claimpayentry rows where that column is 0.
	 */
	private static void updateClaimPayDate() {
		logger.info("update claimPayEntry fpaymenttypeid strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'claimPay_update' ";
		DataSet updateinfo = DB.queryDataSet("updateClaimPay", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "claimPay_update", 4,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateClaimPay", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryClaimPayDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("fpaytype");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchClaimPayEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","claimPay_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		// Reached only after a query returns no qualifying claim payment entries; a guard mismatch
		// here throws and leaves the status at upgrading.
		executeBatchHistory(maxId, "success","claimPay_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update claimPayEntry fpaymenttypeid end");
	}
	
	/**
	 * Migration noticeRec_update, stored as step 5. It copies frecpaytype from
	 * t_cas_claimnoticebill into freceivingtypeid of t_cas_claimnoticebill_e rows where that
	 * column is 0.
	 */
	private static void updateNoticeRecDate() {
		logger.info("update noticeRecEntry freceivingtypeid strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'noticeRec_update' ";
		DataSet updateinfo = DB.queryDataSet("updateNoticeRec", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "noticeRec_update", 5,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateNoticeRec", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryNoticeRecDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("frecpaytype");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchNoticeRecEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","noticeRec_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		executeBatchHistory(maxId, "success","noticeRec_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update noticeRecEntry freceivingtypeid end");
	}
	
	/**
	 * Migration noticePay_update, stored as step 6. It copies fpaytype from t_cas_claimnoticebill
	 * into fpaymenttypeid of t_cas_claimnoticebillp_e rows where that column is 0.
	 */
	private static void updateNoticePayDate() {
		logger.info("update noticePayEntry fpaymenttypeid strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'noticePay_update' ";
		DataSet updateinfo = DB.queryDataSet("updateNoticePay", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "noticePay_update", 6,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateNoticePay", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			// Each notice payment batch runs in its own transaction, committed when this block
			// closes normally.
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryNoticePayDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("fpaytype");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchNoticePayEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","noticePay_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		executeBatchHistory(maxId, "success","noticePay_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update noticePayEntry fpaymenttypeid end");
	}
	
	//出纳收款单收款类型变更---变更后
	private static void updateChangeRecAfterDate() {
		// Progress key changeRec_update, stored as step 7. It copies FReceivingTypeID from
		// t_cas_recbillchang onto t_cas_recbillchangentry rows whose freceivingtypeid is 0.
		logger.info("update changeRecEntry FReceivingTypeID strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'changeRec_update' ";
		DataSet updateinfo = DB.queryDataSet("updateChangeRec", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "changeRec_update", 7,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateChangeRec", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryChangeRecDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("FReceivingTypeID");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchRecChangeRecEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","changeRec_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		executeBatchHistory(maxId, "success","changeRec_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update changeRecEntry FReceivingTypeID end");
	}
	
	//出纳收款单收款类型变更---变更前
	private static void updateChangeRecBeforeDate() {
		// Progress key changeRecBefore_update, stored as step 8 and run last. The source value
		// comes from fbreceivingtype of the t_cas_recbillchang_e row with the same fid, and the
		// target is fbreceivingtype of t_cas_recbillchangbentry.
		logger.info("update ecBillChangBEntry FbreceivingType strat");
		String sql = "select fid,fnowid,fnowstatus from t_cas_updatehistorydate where fupdatetype = 'changeRecBefore_update' ";
		DataSet updateinfo = DB.queryDataSet("updateChangeRecBefore", DBRouteConst.cas, sql);
		if (!updateinfo.hasNext()) {
			Long id = DBServiceHelper.genGlobalLongId();
		    String insertSQL = "insert into t_cas_updatehistorydate(fid,fupdatetype,fnowstep,fnowid,fnowstatus) values(?, ?, ?, ?, ?)";
		    try (TXHandle tx = TX.requiresNew()){
		    	DB.execute(DBRouteConst.cas, insertSQL, new Object[]{id, "changeRecBefore_update", 8,0L, "upgrading"});
		    }
			updateinfo = DB.queryDataSet("updateChangeRecBefore", DBRouteConst.cas, sql);
		}
		Long maxId = 0L;
		Row next = updateinfo.next();
		Long nowid = next.getLong("fnowid");
		maxId = Math.max(maxId, nowid);
		Long lastid = nowid;
		String fnowstatus = next.getString("fnowstatus");
		Long updateinfoid = next.getLong("fid");
		if ("success".equals(fnowstatus)) {
			return;
		}

		while (true)
		{
			try(TXHandle tx1 = TX.requiresNew()){
				try {
					List<Object[]> batchParam = new ArrayList<>(4);
					DataSet rows = queryChangeRecBeforeDataSet(maxId);
					if (!rows.hasNext()) {
						break;
					}
					while (rows.hasNext())
					{
						Row row = rows.next();
						Long fpaymenttypeid = row.getLong("fbreceivingtype");
						Long fentryid = row.getLong("fentryid");
						maxId = Math.max(maxId, fentryid);
						batchParam.add(new Object[]
								{ fpaymenttypeid, fentryid });
					}
					if (batchParam != null && batchParam.size() > 0)
					{
						executeBatchRecChangeRecBeforeEntryInfo(batchParam);
						executeBatchHistory(maxId, "upgrading","changeRecBefore_update",updateinfoid,lastid);
						lastid=maxId;
					}
					rows.close();
				}catch (Exception e) {
					tx1.markRollback();
					logger.error("update cashistorydate has error:" + ExceptionUtils.getExceptionStackTraceMessage(e));
					throw e;
				}
			}
		}

		// Runs only if all seven earlier migrations completed without an exception in this call.
		executeBatchHistory(maxId, "success","changeRecBefore_update",updateinfoid,lastid);
		updateinfo.close();
		logger.info("update ecBillChangBEntry FbreceivingType end");
	}


	/**
	 * Selects at most 2000 payment entries above the cursor whose own type is 0 and whose header
	 * type is nonzero, also excluding one further fixed header type id. The header value becomes
	 * the entry's new value.
	 */
	private static DataSet queryPaymentDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.fpaymenttypeid,b.fentryid from  T_CAS_PaymentBill a inner join  T_CAS_PaymentBillEntry b on a.fid = b.fid where b.FPaymentTypeID =0 and a.fpaymenttypeid != 0 and  a.fpaymenttypeid != 1503663013709008896 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryPaymetBillInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	/**
	 * An entry qualifies when its freceivingtypeid is 0 and its header's is not. Updated entries
	 * stop matching the first condition, and the fentryid > ? cursor keeps each batch moving
	 * forward.
	 */
	private static DataSet queryReceivingDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.FReceivingTypeID,b.fentryid from  T_CAS_ReceivingBill a inner join  T_CAS_ReceivingBillEntry b on a.fid = b.fid where b.freceivingtypeid =0 and a.FReceivingTypeID != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryReceivingBillInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	/**
	 * Both claim queries read t_cas_claimbill: this one serves receipt detail entries through
	 * frecpaytype, and queryClaimPayDataSet serves payment entries through fpaytype.
	 */
	private static DataSet queryClaimRecDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.frecpaytype,b.fentryid from  t_cas_claimbill a inner join  t_cas_claimdetailentry b on a.fid = b.fid where b.freceivingtypeid =0 and a.frecpaytype != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryClaimRecInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	private static DataSet queryClaimPayDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.fpaytype,b.fentryid from  t_cas_claimbill a inner join  t_cas_claimpayentry b on a.fid = b.fid where b.fpaymenttypeid =0 and a.fpaytype != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryClaimPayInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}
	
	/**
	 * The notice queries mirror the claim ones on t_cas_claimnoticebill, using the _e table for
	 * receiving entries and the p_e table for paying entries.
	 */
	private static DataSet queryNoticeRecDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.frecpaytype,b.fentryid from  t_cas_claimnoticebill a inner join  t_cas_claimnoticebill_e b on a.fid = b.fid where b.freceivingtypeid =0 and a.frecpaytype != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryNoticeRecInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}
	
	private static DataSet queryNoticePayDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.fpaytype,b.fentryid from  t_cas_claimnoticebill a inner join  t_cas_claimnoticebillp_e b on a.fid = b.fid where b.fpaymenttypeid =0 and a.fpaytype != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryNoticePayInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	private static DataSet queryChangeRecDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.FReceivingTypeID,b.fentryid from  t_cas_recbillchang a inner join  t_cas_recbillchangentry b on a.fid = b.fid where b.freceivingtypeid =0 and a.FReceivingTypeID != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryChangeAfterInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	/**
	 * Here both the filter and the copied value use fbreceivingtype, read from the joined
	 * t_cas_recbillchang_e row and checked on the t_cas_recbillchangbentry entry.
	 */
	private static DataSet queryChangeRecBeforeDataSet(Long maxId) {
		String queryDateSql = "select top 2000 a.fbreceivingtype,b.fentryid from  t_cas_recbillchang_e a inner join  t_cas_recbillchangbentry b on a.fid = b.fid where b.fbreceivingtype =0 and a.fbreceivingtype != 0 and b.fentryid > ? order by b.fentryid ";

		return DB.queryDataSet("queryChangeBeforeInfo", DBRouteConst.cas, queryDateSql, new Object[]
				{ maxId });
	}

	/**
	 * Each parameter array is {newTypeId, fentryid}, matching the two placeholders in order; every
	 * executeBatch helper below uses the same layout.
	 */
	private static void executeBatchPaymentEntryInfo(List<Object[]> batchParam) {
		String sql = "update T_CAS_PaymentBillEntry SET fpaymenttypeid = ? where  fentryid = ? ";

		// Called only from inside a batch's tx1 scope, just before the progress row is advanced.
		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}

	private static void executeBatchReceivingEntryInfo(List<Object[]> batchParam) {
		String sql = "update T_CAS_ReceivingBillEntry SET freceivingtypeid = ? where  fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}

	private static void executeBatchClaimRecEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_claimdetailentry SET freceivingtypeid = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}

	private static void executeBatchClaimPayEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_claimpayentry SET fpaymenttypeid = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}
	
	private static void executeBatchNoticeRecEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_claimnoticebill_e SET freceivingtypeid = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}
	
	private static void executeBatchNoticePayEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_claimnoticebillp_e SET fpaymenttypeid = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}
	
	private static void executeBatchRecChangeRecEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_recbillchangentry SET freceivingtypeid = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}

	private static void executeBatchRecChangeRecBeforeEntryInfo(List<Object[]> batchParam) {
		String sql = "update t_cas_recbillchangbentry SET fbreceivingtype = ? where fentryid = ? ";

		DB.executeBatch(DBRouteConst.cas, sql, batchParam);
	}

	// only advances the progress row if it still holds the expected previous id
	private static void executeBatchHistory(Long maxId,String nowstatus,String updatetype,Long updateinfoid,Long lastid) {
		// Matches on FUPDATETYPE, fid and the previous fnowid together. If another run has already
		// advanced this row, or the row is gone, no row matches and the count is 0.
		String sql = "update T_CAS_UPDATEHISTORYDATE SET FNOWID = ? ,FNOWSTATUS = ?  where FUPDATETYPE=? and fid = ? and fnowid = ?";

		int result = DB.update(DBRouteConst.cas, sql, new Object[]
				{ maxId,nowstatus,updatetype,updateinfoid,lastid});
		// Zero affected rows raises KDBizException. Inside a batch this rolls back that batch's
		// entry updates; at the final success step it leaves the status at upgrading.
		if(result < 1) {
			logger.error("update t_cas_updatehistorydate sql fail,billId:" + updateinfoid + "");
			throw new KDBizException(String.format(ResManager.loadKDString("出纳历史数据升级更新表t_cas_updatehistorydate出现问题！对应的升级表id为：[%s]", "CasUpdateHistoryServiceHelper_1",
					"fi-cas-business", new Object[]{updateinfoid})));
		}
	}

}
