/*
 * Buffers balance-table inserts and updates in memory, grouped by table name, together with the
 * ids of the balance-log and init-log rows that fed them. saveBalance and updateBalance only queue
 * parameter rows. flush runs the insert batches, then the update batches, then marks the collected
 * log rows as done (fisdo = 1), and clears the buffers only if all of that succeeded. Every step
 * wraps its work in TX.required() and, on any exception, marks the handle for rollback, logs and
 * rethrows.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * 
 * @Description: 持久化数据
 * 
 */
public class PersistBalanceData
{
	private static final Log logger = LogFactory.getLog(PersistBalanceData.class);
	/**
	 * Ids gathered from queued balances and from setBalanceLogIds; duplicates collapse, so each
	 * log row is marked once.
	 */
	private Set<Long> balanceLogIds = new HashSet<Long>(32);
	private Set<Long> initLogIds = new HashSet<Long>(32);

	/**
	 * Pending UPDATE and INSERT work keyed by balance table name: one SQL text per table with a
	 * growing list of parameter rows, run as one batch per table.
	 */
	Map<String, PersistBalanceInfo> updateData = new HashMap<String, PersistBalanceInfo>(32);
	Map<String, PersistBalanceInfo> saveData = new HashMap<String, PersistBalanceInfo>(32);

	public void updateBalance(Balance data) throws Exception
	{
		try (TXHandle tx = TX.required())
		{
			try
			{
				String tableName = data.getBalanceTableName();
				PersistBalanceInfo persistBalanceInfo = updateData.get(tableName);
				// The start date becomes a Timestamp bound to to_date(?) in the WHERE clause,
				// matching rows on org, account, currency and start date.
				Timestamp startTime = new Timestamp(data.getStartDate().getTime());

				// The first row for a table builds the SQL and the list; later rows for that table
				// only append parameters.
				if (persistBalanceInfo == null || EmptyUtil.isEmpty(persistBalanceInfo))
				{
					List<Object[]> batchParam = new ArrayList<Object[]>(16);
					String sql = " UPDATE " + data.getBalanceTableName()
							+ " SET  FMonthStart = ?, FMonthBalance=?, fpayamount=?, frevenueamount=?, fstroke=?, fisreset=?  WHERE forgid=? AND faccountid=? AND FCurrencyID=? AND fstartdate=to_date(?) ";

					// Parameter order must match the placeholders: the six SET values first, then
					// the four WHERE keys.
					batchParam.add(new Object[] { data.getMonthStart(), data.getMonthBalance(), data.getPayAmount(),
							data.getRevenueAmount(), data.getStroke(), data.isReset(), data.getOrgId(), data.getAccountId(),
							data.getCurrencyId(), startTime });

					PersistBalanceInfo pbi = new PersistBalanceInfo(sql, batchParam);
					updateData.put(tableName, pbi);
				} else
				{
					List<Object[]> batchParam = persistBalanceInfo.getParameters();
					batchParam.add(new Object[] { data.getMonthStart(), data.getMonthBalance(), data.getPayAmount(),
							data.getRevenueAmount(), data.getStroke(), data.isReset(), data.getOrgId(), data.getAccountId(),
							data.getCurrencyId(), startTime });
				}

				// Log ids travel with the balance so that flush can mark the logs that produced it
				// as processed.
				if (data.getBalanceLogIds() != null && data.getBalanceLogIds().size() > 0)
				{
					balanceLogIds.addAll(data.getBalanceLogIds());
				}

				if (data.getInitLogIds() != null && data.getInitLogIds().size() > 0)
				{
					initLogIds.addAll(data.getInitLogIds());
				}
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
	}

	public void saveBalance(Balance data) throws Exception
	{
		try(TXHandle tx = TX.required()) 
		{
			try
			{
				String tableName = data.getBalanceTableName();
				PersistBalanceInfo persistBalanceInfo = saveData.get(tableName);
				Timestamp startTime = new Timestamp(data.getStartDate().getTime());
				Timestamp endTime = new Timestamp(data.getEndDate().getTime());

				if (persistBalanceInfo == null || EmptyUtil.isEmpty(persistBalanceInfo))
				{
					// Each queued insert draws its own fid from the generator for that table, one
					// id per call.
					long[] ids = DBServiceHelper.genLongIds(data.getBalanceTableName(), 1);
					String sql = " INSERT INTO "
							+ data.getBalanceTableName()
							+ "(fid, forgid, FCurrencyID, FMonthStart, FMonthBalance, fstartdate, fenddate,  fyear, fmonth, fpayamount, frevenueamount, fstroke, faccountid, fisreset)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

					List<Object[]> batchParam = new ArrayList<Object[]>(16);
					// Values follow the column list order, ending with the account id and the
					// reset flag.
					batchParam.add(new Object[] { ids[0], data.getOrgId(), data.getCurrencyId(), data.getMonthStart(), data.getMonthBalance(),
							startTime, endTime, data.getYear(), data.getMonth(), data.getPayAmount(), data.getRevenueAmount(), data.getStroke(),
							data.getAccountId(), data.getReset() });

					PersistBalanceInfo pbi = new PersistBalanceInfo(sql, batchParam);
					saveData.put(tableName, pbi);
				} else
				{
					List<Object[]> batchParam = persistBalanceInfo.getParameters();
					long[] ids = DBServiceHelper.genLongIds(data.getBalanceTableName(), 1);
					batchParam.add(new Object[] { ids[0], data.getOrgId(), data.getCurrencyId(), data.getMonthStart(), data.getMonthBalance(),
							startTime, endTime, data.getYear(), data.getMonth(), data.getPayAmount(), data.getRevenueAmount(), data.getStroke(),
							data.getAccountId(), data.getReset() });

				}

				if (data.getBalanceLogIds() != null && data.getBalanceLogIds().size() > 0)
				{
					balanceLogIds.addAll(data.getBalanceLogIds());
				}

				if (data.getInitLogIds() != null && data.getInitLogIds().size() > 0)
				{
					initLogIds.addAll(data.getInitLogIds());
				}
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
	}

	public void flush() throws Exception
	{
		try(TXHandle tx = TX.required()){
			try
			{
				persistBalanceData();
				updateBalanceLog();
				updateIniLog();
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
		// Reached only if the transaction block did not throw; after a failure the buffers are
		// kept.
		clear();
	}

	private void persistBalanceData() throws Exception
	{
		try (TXHandle tx = TX.required())
		{
			try
			{
				// Inserts for every table run before any updates, so a flush holding both writes
				// the new rows first.
				if (saveData.size() > 0)
				{
					for (PersistBalanceInfo pbi : saveData.values())
					{
						DB.executeBatch(DBRouteConst.cas, pbi.getSql(), pbi.getParameters());
					}
				}
				if (updateData.size() > 0)
				{
					for (PersistBalanceInfo pbi : updateData.values())
					{
						DB.executeBatch(DBRouteConst.cas, pbi.getSql(), pbi.getParameters());
					}
				}
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
	}

	private void updateBalanceLog() throws Exception
	{
		// An empty set returns early, which keeps an empty IN () list out of the SQL.
		if(balanceLogIds.size() == 0){
			return;
		}
		try(TXHandle tx = TX.required()){
			try
			{
				List<Long> listIds = new ArrayList<Long>(balanceLogIds.size());
				listIds.addAll(balanceLogIds);
				
				// All collected ids are written into a single IN list as text, so one statement
				// marks them all.
				String sql = "UPDATE t_cas_balancelog  SET fisdo = 1  WHERE fid IN(" + TmcBusinessBaseHelper.idListToString(listIds) + ")";
				DB.execute(DBRouteConst.cas, sql );
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
	}
	
	private void updateIniLog() throws Exception
	{
		if(initLogIds.size() == 0){
			return;
		}
		
		try (TXHandle tx = TX.required())
		{
			try
			{
				List<Long> listIds = new ArrayList<Long>(initLogIds.size());
				listIds.addAll(initLogIds);
				
				// Same pattern as the balance log, applied to the init log table.
				String sql = "UPDATE t_cas_balancelog_init  SET fisdo = 1  WHERE fid IN(" + TmcBusinessBaseHelper.idListToString(listIds) + ")";
				DB.execute(DBRouteConst.cas, sql );
			} catch (Exception e)
			{
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		}
	}

	public void clear()
	{
		// Empties all four buffers so the instance can take the next batch.
		saveData.clear();
		updateData.clear();
		balanceLogIds.clear();
		initLogIds.clear();
	}

	/**
	 * Adds to the existing set instead of replacing it, so these ids are marked alongside those
	 * gathered from queued balances.
	 */
	public void setBalanceLogIds(Set<Long> balanceLogIds)
	{
		this.balanceLogIds.addAll(balanceLogIds);
	}
}
