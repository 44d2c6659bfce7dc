/*
 * Base for upgrade steps: execute opens a new transaction and, when a subclass names a table in
 * statusTableName, first copies tax-file status onto that table. It then runs the subclass's
 * doExecute, and on any exception it marks the handle for rollback and rethrows. Subclasses can
 * also run plain SQL statements one at a time through executeSqlWithoutParams, each timed by the
 * shared effectLogger.
 */
package kd.sit.itc.business.task.impl;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.itc.business.api.TaxFileAndDataUpgrade221128Service;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.model.EffectLogger;

/**
 * 抽象类
 */
public abstract class AbstractUpgradeService implements TaxFileAndDataUpgrade221128Service {

	private static final Log LOGGER = LogFactory.getLog(AbstractUpgradeService.class);

	/**
	 * Each log point is tagged with the concrete subclass name and the creating thread's id, and
	 * start and end calls pair up by the point string.
	 */
	protected final EffectLogger effectLogger = new EffectLogger(
			"TaxFileAndDataUpgrade221128Service." + getClass().getSimpleName(),
			Thread.currentThread().getId() + "",
			AbstractUpgradeService.LOGGER
	);

	/**
	 * 按档案状态更新子表数据状态的sql（不含表名）
	 */
	protected static final String STATUS_UPDATE_SQL = " a set fstatus = (select fstatus from t_itc_taxfile b where a.ftaxfileid = b.fid) where a.fstatus != 'E' and exists (select 1 from t_itc_taxfile b where a.ftaxfileid = b.fid) and exists (select 1 from t_itc_dataupgrade b where a.ftaxfileid = b.fdataid and b.ftablename = 't_itc_taxfile' and b.fbatchkey like '20221128%')";

	@Override
	public void execute() {
		TXHandle handle = TX.requiresNew();
		try {
			String point = getClass().getSimpleName() + ".execute";
			effectLogger.start(point);
			// Status sync runs before doExecute, so subclass work sees child rows already carrying
			// their tax file's status; end is logged only when both steps succeed.
			updateStatus();
			doExecute();
			effectLogger.end(point);
		} catch (Exception e) {
			handle.markRollback();
			throw e;
		} finally {
			handle.close();
		}
	}

	/**
	 * 更新数据的状态
	 */
	private void updateStatus() {
		String tableName = statusTableName();
		if (StringUtils.isEmpty(tableName)) {
			return;
		}
		TXHandle handle = TX.requiresNew();
		try {
			// The table name is prefixed onto the shared fragment aliased as a. Rows with status E
			// keep their status, and so do rows whose tax file is absent or not listed in the
			// upgrade log under the batch key prefix.
			HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, "UPDATE " + tableName + STATUS_UPDATE_SQL, new Object[0]);
		} catch (Exception e) {
			handle.markRollback();
			throw e;
		} finally {
			handle.close();
		}
	}

	/**
	 * 子类维护状态的表名
	 *
	 * @return null 不做状态更新
	 */
	protected String statusTableName() {
		return null;
	}

	protected abstract void doExecute();

	/**
	 * 执行无参sql
	 */
	protected void executeSqlWithoutParams(String... sql) {
		for (String str : sql) {
			effectLogger.start(str);
			// Each statement gets its own handle, so a failure marks only that statement for
			// rollback, rethrows, and stops the remaining statements.
			TXHandle handle = TX.requiresNew();
			try {
				HRDBUtil.execute(SITBaseConstants.DB_ROUTE_SIT, str, new Object[0]);
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			} finally {
				handle.close();
			}
			effectLogger.end(str);
		}
	}
}
