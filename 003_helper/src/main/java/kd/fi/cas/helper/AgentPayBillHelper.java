/*
 * Reads, writes and transforms cas_agentpaybill records, mostly around entry amounts. These are
 * kept both as plain decimals (e_amount, e_localamt) and as encrypted strings (e_encryptamount,
 * e_encryptlocalamt). load and getById fetch the encrypted columns and call decodeAmount, which
 * writes the decrypted values back into the plain fields; encodeAmount produces the encrypted
 * string. Decoding accepts both the Encrypters format and an older Base64 text format. Other
 * helpers test the bill's kind and origin, clear entry amounts, and copy a bill's
 * bankcheckflag_tag onto the bank journal reached through the voucher tracker.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AgentPayBillHelper {

	public static void save(DynamicObject agentPayBill) {
		SaveServiceHelper.save(new DynamicObject[] { agentPayBill });
	}

	/**
	 * Runs raw SQL on the database route configured for the cas_agentpaybill entity, so the
	 * statement reaches the same store as the bill's tables. The boolean comes straight back from
	 * DB.execute.
	 */
	public static boolean execute(String sql, Object[] params) {
		DBRoute dbroute = new DBRoute(MetadataServiceHelper.getDataEntityType("cas_agentpaybill").getDBRouteKey());
		return DB.execute(dbroute, sql, params);
	}

	public static DynamicObject getById(long id) {
		DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "cas_agentpaybill");
		// All fields are loaded, so plain entry amounts are replaced by the decrypted values
		// wherever an encrypted string is present.
		decodeAmount(info);
		return info;
	}

	/**
	 * Whenever a plain amount field is requested, its encrypted counterpart is added to the
	 * selectors so decodeAmount has something to decrypt. Example: "id, entry.e_amount" becomes
	 * "id, entry.e_amount,e_encryptamount", flag turns true, and each loaded bill's e_amount is
	 * then overwritten with the decoded value. Bills are decoded only when at least one amount
	 * field was asked for; names are trimmed, so spaces after commas still match.
	 */
	public static DynamicObject[] load(String selectors, QFilter[] filters) {
		boolean flag = false;
		String[] selectorArray = selectors.split(",");
		String localamtStr = "entry.e_localamt";
		String amountStr = "entry.e_amount";
		StringBuilder selectorsBuilder = new StringBuilder(selectors);
		for (int i = 0; i < selectorArray.length; i++) {
			if (amountStr.equals(selectorArray[i].trim()) || "e_amount".equals(selectorArray[i].trim())) {
				flag = true;
				selectorsBuilder.append(',').append("e_encryptamount");
			}
			if (localamtStr.equals(selectorArray[i].trim()) || "e_localamt".equals(selectorArray[i].trim())) {
				flag = true;
				selectorsBuilder.append(',').append("e_encryptlocalamt");
			}
		}
		selectors = selectorsBuilder.toString();
		DynamicObject[] agentBills = BusinessDataServiceHelper.load("cas_agentpaybill", selectors, filters);
		if (flag) {
			for (int i = 0; i < agentBills.length; i++) {
				decodeAmount(agentBills[i]);
			}
		}
		return agentBills;
	}

	public static DynamicObject loadSingle(Object pk, String selectors) {
		// Filters on id and goes through load, so amounts are decoded the same way; an empty
		// result gives null.
		DynamicObject[] bills = load(selectors, new QFilter[] { new QFilter("id", "=", pk) });
		return bills.length > 0 ? bills[0] : null;
	}

	/**
	 * 先解密
	 */
	public static void decodeAmountForWriteBack(DynamicObject agentBill) {
		// Same entry-by-entry decoding as decodeAmount; the caller's bill is changed in place.
		decodeAmount(agentBill);
	}

	/**
	 * Decrypts each entry row in place. A plain field is overwritten only when the row type has
	 * the encrypted property and the stored string is non-blank, so bills loaded without those
	 * fields, or rows never encrypted, keep their current values. The map lives for one call and
	 * lets getDecodeAmount reuse results across rows that share a ciphertext.
	 */
	public static void decodeAmount(DynamicObject agentBill) {
		DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
		Map<String, BigDecimal> decodeAmount = new HashMap<>(entrys.size());
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			// The property check comes first because which properties an entry row carries depends
			// on the selectors used when the bill was loaded.
			if (entry.getDataEntityType().getProperties().get("e_encryptamount") != null) {
				String encryptAmounrStr = entry.getString("e_encryptamount");
				if (encryptAmounrStr != null && !encryptAmounrStr.trim().isEmpty()) {
					entry.set("e_amount", getDecodeAmount(encryptAmounrStr, decodeAmount));
				}
			}
			if (entry.getDataEntityType().getProperties().get("e_encryptlocalamt") != null) {
				String encryptLocalAmtStr = entry.getString("e_encryptlocalamt");
				if (encryptLocalAmtStr != null && !encryptLocalAmtStr.trim().isEmpty()) {
					entry.set("e_localamt", getDecodeAmount(encryptLocalAmtStr, decodeAmount));
				}
			}
		}
	}

	/**
	 * 按密文缓存解密结果，相同密文只解密一次
	 */
	private static BigDecimal getDecodeAmount(String encryptLocalAmtStr, Map<String, BigDecimal> decodeAmount) {
		// The map key is the ciphertext. A miss decrypts through decodeAmount(String) and stores
		// the result, which is never null, so the final get finds a value.
		BigDecimal amount = decodeAmount.get(encryptLocalAmtStr);
		if (amount == null) {
			decodeAmount.put(encryptLocalAmtStr, decodeAmount(encryptLocalAmtStr));
		}
		return decodeAmount.get(encryptLocalAmtStr);
	}

	/**
	 * 历史加密 base64 逻辑
	 */
	public static BigDecimal decodeAmountOld(String encryptAmount) {
		// Blank or null input gives zero; otherwise the Base64 text is decoded and parsed as a
		// decimal, and text that is not a number throws NumberFormatException.
		if (encryptAmount != null && !encryptAmount.trim().isEmpty()) {
			byte[] decode = Base64.getDecoder().decode(encryptAmount);
			return new BigDecimal(new String(decode));
		} else {
			return BigDecimal.ZERO;
		}
	}

	public static String encodeAmountOld(BigDecimal amount) {
		// Fixes the scale at six decimals before encoding, truncating longer values (1.23456789
		// becomes 1.234567) and padding shorter ones (5 becomes 5.000000).
		BigDecimal amt = amount.setScale(6, RoundingMode.DOWN);
		byte[] toBytes = amt.toString().getBytes();
		return Base64.getEncoder().encodeToString(toBytes);
	}

	public static BigDecimal decodeAmount(String encryptAmount) {
		if (encryptAmount != null && !encryptAmount.trim().isEmpty()) {
			String decode = "";
			// Strings produced by encodeAmount are recognised by Encrypters.isEncrypted; anything
			// else is taken as the older Base64 form, so both kinds of stored data decode.
			if (Encrypters.isEncrypted(encryptAmount)) {
				decode = Encrypters.decode(encryptAmount);
				return new BigDecimal(decode);
			} else {
				return decodeAmountOld(encryptAmount);
			}
		} else {
			return BigDecimal.ZERO;
		}
	}

	public static String encodeAmount(BigDecimal amount) {
		// Same six-decimal truncation as encodeAmountOld, so a value read back after encoding is
		// the truncated one: 10.1234567 decodes as 10.123456.
		BigDecimal amt = amount.setScale(6, RoundingMode.DOWN);
		return Encrypters.encode(amt.toString());
	}

	public static boolean isPaySalary(Long pk) {
		// Loads only billtype, the one field the overload below reads.
		DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pk, "cas_agentpaybill", "billtype");
		return isPaySalary(agentPayBill);
	}

	public static boolean isPaySalary(DynamicObject agentPayBill) {
		DynamicObject billType = agentPayBill.getDynamicObject("billtype");
		if (billType == null) {
			return false;
		}
		// A bill counts here only when its bill type id equals this fixed id; a bill without a
		// bill type returns false.
		long billTypeID = billType.getLong("id");
		return billTypeID == 343121063871251456L;
	}

	/**
	 * 清空分录金额
	 * 
	 * @param agentPayBill
	 */
	public static void wipeEntryAmount(DynamicObject agentPayBill) {
		// Reads the entry row metadata first, so the method returns quietly when the entry has
		// neither amount field, and nulls only the fields that exist. The encrypted columns are
		// left untouched.
		EntityType dataEntityType = (EntityType) agentPayBill.getDataEntityType();
		EntryProp entryProp = (EntryProp) dataEntityType.getProperty("entry");
		if (entryProp == null) {
			return;
		}
		boolean existEntryAmountProp = entryProp._collectionItemPropertyType.getProperty("e_amount") != null;
		boolean existEntryLocalAmountProp = entryProp._collectionItemPropertyType.getProperty("e_localamt") != null;
		if (!existEntryAmountProp && !existEntryLocalAmountProp) {
			return;
		}
		DynamicObjectCollection entry = agentPayBill.getDynamicObjectCollection("entry");
		for (DynamicObject row : entry) {
			if (existEntryAmountProp) {
				row.set("e_amount", null);
			}
			if (existEntryLocalAmountProp) {
				row.set("e_localamt", null);
			}
		}
	}

	public static boolean isDelegAgent(DynamicObject agentPayBill) {
		// True whenever a delegating org is filled in, whatever the bill's source.
		return agentPayBill.get("delegorg") != null;
	}

	/**
	 * 是否委托下拨生单
	 * 
	 * @param agentPayBill
	 * @return
	 */
	public static boolean isDelegPush(DynamicObject agentPayBill) {
		String sourceBillType = agentPayBill.getString("sourcebilltype");
		// Only a sourcebilltype of exactly "repay" counts; null or any other value gives false.
		return !CasHelper.isEmpty(sourceBillType) && "repay".equals(sourceBillType);
	}

	/**
	 * Batch form of saveBankCheckFlag. It applies the same lookup to every bill, gathers the
	 * changed journals, and saves them in one call at the end, or not at all when nothing matched.
	 * Each bill needs org loaded, because the org's pk is cast to Long for the parameter check.
	 */
	public static void saveBankCheckFlags(DynamicObject[] agentPayBills) {
		List<DynamicObject> journalList = new ArrayList<>();
		for(DynamicObject agentPayBill : agentPayBills) {
			DynamicObject org = agentPayBill.getDynamicObject("org");
			String bankcheckflagTag = agentPayBill.getString("bankcheckflag_tag");
			
			long orgId = (Long) org.getPkValue();
			// Only orgs for which SystemParameterHelper.isVoucherBookJournal is true are
			// processed; bills of other orgs are skipped.
			boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
			if (voucherBookJournal) {
				QFilter filter = new QFilter("sourcebillid", "=", agentPayBill.getLong("id"));
				// The tracker links the bill to its voucher. Only the first tracker row's
				// voucherid is used, and the first bank journal whose sourcebillid equals that
				// voucher id is the one updated.
				DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[] { filter });
				if(CasHelper.isNotEmpty(vouchersDaps) && vouchersDaps.size() > 0) {
					Object voucherId = vouchersDaps.get(0).get("voucherid");
					QFilter filter1 = new QFilter("sourcebillid", "=", voucherId);
					DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo", new QFilter[] { filter1 });
					if(CasHelper.isNotEmpty(journals) && journals.length > 0) {
						DynamicObject journal = journals[0];
						// bankcheckflag takes the value CasHelper.subFlag derives from the tag,
						// while bankcheckflag_tag and batchNo both store the full tag.
						journal.set("bankcheckflag", CasHelper.subFlag(bankcheckflagTag));
						journal.set("bankcheckflag_tag", bankcheckflagTag);
						journal.set("batchNo", bankcheckflagTag);
						journalList.add(journal);
					}
				}
			}
		}
		if(journalList.size() > 0) {
			SaveServiceHelper.save(journalList.toArray(new DynamicObject[0]));
		}
	}
	
	/**
	 * Single-bill version: same chain from bill to tracker to voucher to first bank journal, but
	 * the journal is saved at once.
	 */
	public static void saveBankCheckFlag(DynamicObject agentPayBill) {
		DynamicObject org = agentPayBill.getDynamicObject("org");
		String bankcheckflagTag = agentPayBill.getString("bankcheckflag_tag");
		
		long orgId = (Long) org.getPkValue();
		boolean voucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
		if (voucherBookJournal) {
			QFilter filter = new QFilter("sourcebillid", "=", agentPayBill.getLong("id"));
			DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid,billtype", new QFilter[] { filter });
			if(CasHelper.isNotEmpty(vouchersDaps) && vouchersDaps.size() > 0) {
				Object voucherId = vouchersDaps.get(0).get("voucherid");
				QFilter filter1 = new QFilter("sourcebillid", "=", voucherId);
				DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchNo", new QFilter[] { filter1 });
				if(CasHelper.isNotEmpty(journals) && journals.length > 0) {
					DynamicObject journal = journals[0];
					journal.set("bankcheckflag", CasHelper.subFlag(bankcheckflagTag));
					journal.set("bankcheckflag_tag", bankcheckflagTag);
					journal.set("batchNo", bankcheckflagTag);
					SaveServiceHelper.save(new DynamicObject[] { journal });
				}
			}
		}
	}
}
