/*
 * Upgrades tax-file bank cards in two phases. First, updateBankCardField links cards that lack a
 * personnel bank card reference to current-version rows in t_hrpi_perbankcard on the hr route,
 * matched by person, bank and card number. For cards with no match, it creates a current row and a
 * history row there and links the cards to them. Then doExecute repeatedly selects up to 3000
 * cards with no fboid, passes each batch to SubCardUpdateServiceHelper, and writes the resulting
 * update and insert rows in one transaction per batch.
 */
package kd.sit.itc.business.task.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.common.update.BankcardDO;
import kd.sit.itc.common.update.SubCardUpdateServiceHelper;
import kd.sit.sitbp.common.constants.SITConstants;
import kd.sit.sitbp.common.util.SITDbUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行卡
 */
public class BankCardUpgradeService extends AbstractUpgradeService {
	private static final Log LOGGER = LogFactory.getLog(BankCardUpgradeService.class);

	private static final String ALL_COLUMNS = "t1.fid,t1.fnumber,t1.fcreatorid,t1.fcreatetime,t1.fmodifierid,t1.fmodifytime,t1.fenable,t1.findex,t1.fstatus,"
			+ "t1.fdisablerid,t1.fbankcardstatus,t1.fdisabledate,t1.fissyspreset,t1.fmasterid,t1.fbsed,t1.fbsled,t1.fname,t1.fsimplename,t1.fdescription,t1.fbebankid,"
			+ "t1.fprovinceid,t1.ftaxfileid,t1.fboid,t1.fiscurrentversion,t1.fdatastatus,t1.fsourcevid,t1.fhisversion,t1.fchangedescription,"
			+ "t1.fperbankcardid,t1.fperbankcardboid,t1.fismodify";

	/**
	 * Shared by the helper call and the insert statement; these 21 columns plus the 10 appended in
	 * the insert make up its 31 placeholders.
	 */
	private static final String COLUMNS = "fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fenable,findex,fdisablerid,fdisabledate,fissyspreset,fbsed,fbsled,fname,"
			+ "fsimplename,fdescription,fbebankid,fprovinceid,fbankcardstatus,ftaxfileid,fperbankcardid,fperbankcardboid";

	@Override
	public int order() {
		return 80;
	}

	@Override
	protected String statusTableName() {
		return "T_ITC_BANKCARD";
	}

	@Override
	public void doExecute() {
		//先处理相关字段
		this.updateBankCardField();
		// Selects rows whose fboid is null or 0 and reruns the same query after each batch, so the
		// loop ends only when no such rows remain, which depends on each batch's writes filling
		// fboid.
		StringBuilder sb = new StringBuilder();
		sb.append(" select top 3000 ").append(ALL_COLUMNS);
		sb.append(" from ").append("t_itc_bankcard").append(" t1 ");
		sb.append(" where t1.fboid is null ");
		sb.append(" or t1.fboid = 0");
		String selectSql = sb.toString();

		DataSet dataSet = null;
		try {
			// 每批处理后重新查询剩余未处理的数据
			for (dataSet = queryData(SITConstants.SIT_ROUTE, selectSql, null); dataSet.hasNext();
					dataSet = queryData(SITConstants.SIT_ROUTE, selectSql, null)) {
				List<Object[]> updateParams = new ArrayList<>(3000);
				List<Object[]> insertParams = new ArrayList<>(3000);
				// Update rows must bind fboid, fiscurrentversion, fdatastatus, fsourcevid,
				// fhisversion, fismodify, fchangedescription and fstatus, then fid, in the order
				// of the update statement below.
				SubCardUpdateServiceHelper.geneInsertParams(dataSet, updateParams, insertParams, "t_itc_bankcard", COLUMNS);
				TXHandle tx = TX.requiresNew();
				try {
					if (!CollectionUtils.isEmpty(updateParams)) {
						LOGGER.info("BankcardUpdateService update t_itc_bankcard old not histime size {}", updateParams.size());
						String updateSql = "UPDATE t_itc_bankcard SET "
								+ " fboid = ? ,fiscurrentversion = ?, fdatastatus = ?,fsourcevid = ?,fhisversion = ?,fismodify = ?,fchangedescription = ?,fstatus = ? "
								+ " WHERE fid = ? ";
						SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql, updateParams);
					}
					if (!CollectionUtils.isEmpty(insertParams)) {
						LOGGER.info("BankcardUpdateService insert t_itc_bankcard new not histime  size {}", insertParams.size());
						String insertSql = " insert into t_itc_bankcard"
								+ "  ( " + COLUMNS
								+ "  ,fid,fstatus,fmasterid,fboid,fiscurrentversion"
								+ ",fdatastatus,fsourcevid,fchangedescription,fhisversion,fismodify"
								+ " )  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
						SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, insertSql, insertParams);
					}
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				} finally {
					tx.close();
				}
				// Closed here before the next query replaces the reference; the finally block
				// closes whichever set is current when the loop exits or throws.
				dataSet.close();
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

	}

	/**
	 * Only cards with null or zero fperbankcardid and fperbankcardboid and a non-zero bank are
	 * read, with their zh_CN name from t_itc_bankcard_l; rows with a zero person or a blank number
	 * are dropped, and numbers are trimmed.
	 */
	private void updateBankCardField() {
		List<BankcardDO> itcList = null;
		//查出itcbankcard
		String selectSql = "  select distinct t2.fpersonid,t3.fname,t1.fid,t1.fnumber,t1.fbebankid "
				+ "     from t_itc_bankcard t1,t_itc_taxfile t2,t_itc_bankcard_l t3 "
				+ " where t1.ftaxfileid = t2.fid and t1.fid = t3.fid and t3.flocaleid = 'zh_CN' "
				+ "       and (t1.fperbankcardboid is null or t1.fperbankcardboid = 0 ) and (t1.fperbankcardid is null or t1.fperbankcardid = 0)"
				+ "     and t1.fbebankid is not null and t1.fbebankid <> 0 ";

		try (DataSet itcDataSet = SITDbUtil.queryDataSet("ItcBankcard", SITConstants.SIT_ROUTE, selectSql, null)) {
			while (itcDataSet.hasNext()) {
				Row row = itcDataSet.next();
				long fpersonid = row.getLong("fpersonid");
				String fnumber = row.getString("fnumber");
				long fbebankid = row.getLong("fbebankid");
				if (fpersonid != 0 && fbebankid != 0 && StringUtils.isNotBlank(fnumber)) {
					BankcardDO bean = new BankcardDO();
					bean.setFid(row.getLong("fid"));
					bean.setFname(row.getString("fname"));
					bean.setFpersonid(fpersonid);
					bean.setFnumber(fnumber.trim());
					bean.setFbebankid(fbebankid);
					if (itcList == null) {
						itcList = new ArrayList<>(32);
					}
					itcList.add(bean);
				}
			}
		}
		// itcList stays null when nothing qualified, which skips all hr-side work.
		if (itcList != null) {
			//查出 T_hrpi_perbankcard
			List<String> fnumbers = new ArrayList<>(itcList.size());
			List<Long> fpersonids = new ArrayList<>(itcList.size());
			List<Long> fbebankid = new ArrayList<>(itcList.size());
			itcList.stream().forEach(obj -> {
				// 卡号拼入sql字面量，转义单引号
				fnumbers.add(obj.getFnumber().replace("'", "''"));
				fpersonids.add(obj.getFpersonid());
				fbebankid.add(obj.getFbebankid());
			});

			// The three IN lists are independent, so an hr row may combine a person, bank and
			// number taken from different cards; getUpdateParams therefore checks the exact triple
			// again.
			StringBuilder hrpiSql = new StringBuilder();
			hrpiSql.append(" select distinct fboid,fid,fsourcevid,fpersonid,fbankdepositid,fbankcardnum ");
			hrpiSql.append("   from ").append("t_hrpi_perbankcard ");
			hrpiSql.append(" where fpersonid in( ");
			hrpiSql.append(Joiner.on(",").join(fpersonids)).append(')');
			hrpiSql.append("   and fbankdepositid in( ");
			hrpiSql.append(Joiner.on(",").join(fbebankid)).append(')');
			hrpiSql.append("   and fbankcardnum in( '");
			hrpiSql.append(Joiner.on("','").join(fnumbers)).append("')");
			hrpiSql.append("   and fiscurrentversion = '1' ");
			List<BankcardDO> hrpiList = null;
			try (DataSet hrpiDataSet = SITDbUtil.queryDataSet("ItcBankcard", new DBRoute("hr"), hrpiSql.toString(), null)) {
				while (hrpiDataSet.hasNext()) {
					Row row = hrpiDataSet.next();
					BankcardDO bean = new BankcardDO();
					bean.setFid(row.getLong("fid"));
					bean.setFsourcevid(row.getLong("fsourcevid"));
					bean.setFpersonid(row.getLong("fpersonid"));
					bean.setFbankdepositid(row.getLong("fbankdepositid"));
					bean.setFbankcardnum(row.getString("fbankcardnum"));
					if (hrpiList == null) {
						hrpiList = new ArrayList<>(32);
					}
					hrpiList.add(bean);
				}
			}
			// When no current-version hr row matched at all, every collected card goes straight to
			// generation.
			if (hrpiList != null) {
				List<Object[]> updateParams = new ArrayList<>(hrpiList.size());
				getUpdateParams(itcList, hrpiList, updateParams);
				if (!CollectionUtils.isEmpty(updateParams)) {
					TXHandle tx = TX.requiresNew();
					try {
						StringBuilder updateSql = new StringBuilder();
						updateSql.append("UPDATE ").append("t_itc_bankcard ");
						// fperbankcardid takes the hr row's fid and fperbankcardboid its
						// fsourcevid, bound in that order with the card fid last.
						updateSql.append(" SET ").append("fperbankcardid").append(" = ? ").append(',').append("fperbankcardboid").append(" = ? ");
						updateSql.append(" WHERE ").append("fid").append(" = ? ");
						SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
					} catch (Exception ex) {
						tx.markRollback();
						throw ex;
					} finally {
						tx.close();
					}
				}

			} else {
				//生成数据并更新
				geneHrpiDataAndUpdateBank(itcList);
			}
		}
	}

	/**
	 * Compares each card with every hr row on person, bank id and exact number; each match adds
	 * one {hr fid, hr fsourcevid, card fid} row, so a card matching two hr rows yields two. Cards
	 * without any match are collected and sent to geneHrpiDataAndUpdateBank before this returns,
	 * so their links are written before the caller's batch update.
	 */
	private void getUpdateParams(List<BankcardDO> itcList, List<BankcardDO> hrpiList, List<Object[]> updateParams) {
		List<BankcardDO> needGeneList = null;
		for (BankcardDO upObj : itcList) {
			long ufpersonid = upObj.getFpersonid();
			long fbebankid = upObj.getFbebankid();
			String fnumber = upObj.getFnumber();
			Boolean idMatch = Boolean.FALSE;
			for (BankcardDO hrpiObj : hrpiList) {
				long fpersonid = hrpiObj.getFpersonid();
				long fbankdepositid = hrpiObj.getFbankdepositid();
				String fbankcardnum = hrpiObj.getFbankcardnum();
				if (fpersonid == ufpersonid
						&& fbankdepositid == fbebankid
						&& StringUtils.isNotBlank(fnumber)
						&& StringUtils.isNotBlank(fbankcardnum)
						&& fnumber.equals(fbankcardnum)) {
					Object[] param = {hrpiObj.getFid(), hrpiObj.getFsourcevid(), upObj.getFid()};
					updateParams.add(param);
					idMatch = Boolean.TRUE;
				}
			}
			//没有匹配的数据
			if (!idMatch) {
				if (needGeneList == null) {
					needGeneList = new ArrayList<>(8);
				}
				needGeneList.add(upObj);
			}
		}
		if (needGeneList != null) {
			geneHrpiDataAndUpdateBank(needGeneList);
		}
	}

	private void geneHrpiDataAndUpdateBank(List<BankcardDO> selList) {

		// Cards are grouped by person$bank$number, so several cards with the same triple share one
		// generated hr pair; for example, person 5, bank 7 and number 62 form the key 5$7$62.
		HashMap<String, List<BankcardDO>> groupMap = Maps.newHashMapWithExpectedSize(selList.size());
		List<Long> personids = new ArrayList<>(selList.size());

		selList.stream().forEach(obj -> {
			//人员+银行+卡号
			StringBuilder sb = new StringBuilder();
			sb.append(obj.getFpersonid()).append('$').append(obj.getFbebankid()).append('$').append(obj.getFnumber());
			String key = sb.toString();

			if (groupMap.get(key) != null) {
				List<BankcardDO> list = groupMap.get(key);
				list.add(obj);
			} else {
				List<BankcardDO> list = new ArrayList<>(8);
				list.add(obj);
				groupMap.put(key, list);
			}

			personids.add(obj.getFpersonid());
		});
		//查出基本的雇员数据

		StringBuilder sql = new StringBuilder();
		sql.append(" select distinct fid,fpersonid ");
		sql.append("   from ").append("t_hrpi_employee ");
		sql.append(" where fpersonid in( ");
		sql.append(Joiner.on(",").join(personids)).append(')');

		HashMap<Long, Long> perMap = Maps.newHashMapWithExpectedSize(8);
		try (DataSet empDataSet = SITDbUtil.queryDataSet("ItcBankcard", new DBRoute("hr"), sql.toString(), null)) {
			while (empDataSet.hasNext()) {
				Row row = empDataSet.next();
				// A person with several employee rows keeps the fid of the last row read.
				perMap.put(row.getLong("fpersonid"), row.getLong("fid"));
			}
		}
		// Without any employee, nothing is inserted or linked.
		if (perMap.isEmpty()) {
			return;
		}

		long userid = RequestContext.get().getCurrUserId();
		Date timeDate = new Date();

		List<Object[]> updateParams = new ArrayList<>(selList.size());
		List<Object[]> insertParams = new ArrayList<>(groupMap.size() * 2);

		// Two ids per group: ids[index] is the current row's fid, fboid and fmasterid, and
		// ids[index+1] is the history row's fid and the current row's fsourcevid. For example,
		// three groups draw six ids, and the first group uses ids[0] and ids[1]. index advances
		// only for groups with an employee, so ids drawn for skipped groups go unused.
		long[] ids = DB.genLongIds("t_hrpi_perbankcard", groupMap.size() * 2);
		int index = 0;
		for (Map.Entry<String, List<BankcardDO>> entry : groupMap.entrySet()) {
			String key = entry.getKey();
			String[] keys = key.split("[$]");
			List<BankcardDO> upList = entry.getValue();

			//personid
			Long fpersonid = Long.parseLong(keys[0]);

			Long femployeeid = perMap.get(fpersonid);
			LOGGER.info("femployeeid is {}", femployeeid);
			// Groups whose person has no employee, or whose employee id is 0, are skipped, and
			// their cards stay unlinked.
			if (!Objects.isNull(femployeeid) && femployeeid != 0) {
				Long fbebankid = Long.parseLong(keys[1]);
				String fnumber = keys[2];
				// A blank name on the group's first card becomes a single space; this value is
				// bound to fusername, while the fname column receives a space.
				String fname = StringUtils.isBlank(upList.get(0).getFname()) ? " " : upList.get(0).getFname();

				Object[] insertParam = {femployeeid, "1128-" + ids[index], ids[index], "1", "1", ids[index + 1], " ",
						ids[index], ids[index], " ", userid, timeDate, userid, timeDate, fpersonid,
						fbebankid, fnumber, fname, " ", "1", "C", 0, 0, "0", 1010, "0", " ", "0"};

				// The history row has fiscurrentversion 0, fsourcevid 0 and fhisversion V0001, and
				// its fboid points at the current row.
				Object[] insertParam1 = {femployeeid, "1128-" + ids[index], ids[index], "0", "1", 0, "V0001",
						ids[index + 1], ids[index + 1], " ", userid, timeDate, userid, timeDate, fpersonid,
						fbebankid, fnumber, fname, " ", "1", "C", 0, 0, "0", 1010, "0", " ", "0"};
				for (BankcardDO obj : upList) {
					// Each card in the group gets fperbankcardid set to the current row id and
					// fperbankcardboid set to the history row id, matching the pattern used for a
					// matched hr row whose fsourcevid is the history id.
					Object[] upParam = {ids[index], ids[index + 1], obj.getFid()};
					updateParams.add(upParam);
				}

				insertParams.add(insertParam);
				insertParams.add(insertParam1);
				index += 2;
			}
		}
		TXHandle txhrpi = null;
		//数据先新增
		try {
			// The hr inserts run in their own handle, which is closed before the card update opens
			// its own, so a failure in the update marks only the update handle for rollback.
			txhrpi = TX.requiresNew();
			if (!CollectionUtils.isEmpty(insertParams)) {

				StringBuilder insertSql = new StringBuilder();
				insertSql.append(" insert into ").append("t_hrpi_perbankcard ");
				insertSql.append(" ( femployeeid, fnumber,fboid, fiscurrentversion, fdatastatus, fsourcevid, ").
						append(" fhisversion,");
				insertSql.append("   fid, fmasterid, fname, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fpersonid, fbankdepositid, fbankcardnum, fusername, ").
						append("   fdescription, fenable, fstatus, fdisablerid, findex, fissyspreset, faccountrelationid, fisdelete, fchangedescription,fismodify )");
				insertSql.append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");

				SITDbUtil.executeBatch(new DBRoute("hr"), insertSql.toString(), insertParams);
				LOGGER.info("BankcardUpdateService insert into t_hrpi_perbankcard size {}", insertParams.size());
			}
		} catch (Exception ex) {
			if (txhrpi != null) {
				txhrpi.markRollback();
			}
			throw ex;
		} finally {
			if (txhrpi != null) {
				txhrpi.close();
			}
		}

		TXHandle txitc = null;
		//更新
		try {
			txitc = TX.requiresNew();
			if (!CollectionUtils.isEmpty(updateParams)) {
				StringBuilder updateSql = new StringBuilder();
				updateSql.append("UPDATE ").append("t_itc_bankcard ");
				updateSql.append(" SET ").append("fperbankcardid").append(" = ? ").append(',').append("fperbankcardboid").append(" = ? ");
				updateSql.append(" WHERE ").append("fid").append(" = ? ");

				SITDbUtil.executeBatch(SITConstants.SIT_ROUTE, updateSql.toString(), updateParams);
				LOGGER.info("BankcardUpdateService update t_itc_bankcard fperbankcardboid,fperbankcardid size {}", updateParams.size());
			}
		} catch (Exception ex) {
			if (txitc != null) {
				txitc.markRollback();
			}
			throw ex;
		} finally {
			if (txitc != null) {
				txitc.close();
			}
		}
	}

	/**
	 * Thin wrapper that tags every card query with the ItcBankcard name on the given route.
	 */
	private DataSet queryData(DBRoute dbRoute, String querySql, Object[] params) {
		return SITDbUtil.queryDataSet("ItcBankcard", dbRoute, querySql, params);
	}
}
