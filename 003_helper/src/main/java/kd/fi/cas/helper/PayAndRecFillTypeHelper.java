/*
 * Derives a bill's header-level business type from the types on its entry rows, or pushes the
 * header type down to the rows. It works the same way for receipt bills and payment bills. Both
 * methods collect the rows' types into a set of distinct values. They then either flag the bill as
 * multi-type, adopt the single row type as the header type, or copy the header type into every row
 * when no row has one.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayAndRecFillTypeHelper 
{

	/**
	 * Does nothing for a null bill. A header type that is already set is never overwritten: it is
	 * filled only when null, from the default record loaded below if the rows carry two or more
	 * distinct types, or from the single row type otherwise.
	 */
	public static void fillReceBillEntryType(DynamicObject receiveBill)
	{
		if (null == receiveBill)
		{
			return;
		}
		boolean ishavenull=false;
		DynamicObject defaultPayMentBillType = BusinessDataServiceHelper
				.loadSingle(1833464176371407872L,"cas_receivingbilltype");
		String srcType = receiveBill.getString("sourcebilltype");
		DynamicObject	receivingtype = receiveBill.getDynamicObject("receivingtype");

		Set<DynamicObject> entryReceTypes = new HashSet<>(4);
		DynamicObjectCollection rows = receiveBill.getDynamicObjectCollection("entry");
		for (DynamicObject row : rows){
			DynamicObject e_paymenttype = row.getDynamicObject("e_receivingtype");
			if (e_paymenttype != null){
				entryReceTypes.add(e_paymenttype);
			}else{
				// A row without a type is remembered, so that a single distinct type among
				// partially filled rows leaves the multi-type flag untouched.
				ishavenull=true;
			}
		}
		if (entryReceTypes != null && entryReceTypes.size() > 0){

			if (entryReceTypes.size() > 1)
			{
				receiveBill.set("multireceivingtype", true);
				if(receivingtype==null)
				{
					receiveBill.set("receivingtype", defaultPayMentBillType);
				}
			}
			else {
				// Example: rows typed A, A and empty give one distinct type plus a null row, so
				// multireceivingtype keeps its previous value while an empty header still takes A.
				if(!ishavenull)
					receiveBill.set("multireceivingtype", false);
				if(receivingtype==null)
				{
					Iterator<DynamicObject> iterator = entryReceTypes.iterator();
					if (iterator.hasNext()) {
						DynamicObject next = iterator.next();
						receiveBill.set("receivingtype", next);
					}
				}

			}
		}
		else if(receivingtype!=null)
		{
			// Reached only when no row has a type and the header has one; with zero rows nothing
			// is written, not even the flag.
			for (DynamicObject row : rows){
				row.set("e_receivingtype", receivingtype);
				receiveBill.set("multireceivingtype",false);
			}
		}
	}

	/**
	 * Payment counterpart of the receipt method, reading e_paymenttype and writing paymenttype and
	 * multipaymenttype under the same rules, with the default record loaded below.
	 */
	public static void fillpayMentBillEntryType(DynamicObject targetBill) 
	{
		if (null == targetBill)
		{
			return;
		}
		boolean ishavenull=false;
		//填充付款业务类型
		DynamicObject defaultPayMentBillType = BusinessDataServiceHelper
				.loadSingle(1503663013709008896L,"cas_paymentbilltype");
		String srcType = targetBill.getString("sourcebilltype");
		DynamicObject	paymenttype = targetBill.getDynamicObject("paymenttype");

		Set<DynamicObject> entryPaymentTypes = new HashSet<>(4);
		DynamicObjectCollection rows = targetBill.getDynamicObjectCollection("entry");
		for (DynamicObject row : rows){
			DynamicObject e_paymenttype = row.getDynamicObject("e_paymenttype");
			if(e_paymenttype != null){
				entryPaymentTypes.add(e_paymenttype);
			}else{
				ishavenull=true;
			}
		}

		if (entryPaymentTypes != null && entryPaymentTypes.size() > 0)
		{
			if (entryPaymentTypes.size() > 1)
			{
				targetBill.set("multipaymenttype", true);
				if(paymenttype==null)
				{
					targetBill.set("paymenttype", defaultPayMentBillType);
				}
			}
			else 
			{
				if(!ishavenull)
					targetBill.set("multipaymenttype", false);
				if(paymenttype==null)
				{
					Iterator<DynamicObject> iterator = entryPaymentTypes.iterator();
					if (iterator.hasNext()) {
						DynamicObject next = iterator.next();
						targetBill.set("paymenttype", next);
					}
				}

			}
		}
		else if(paymenttype!=null)
		{
			for (DynamicObject row : rows){
				row.set("e_paymenttype", paymenttype);
				targetBill.set("multipaymenttype", false);
			}
		}
	}
}
