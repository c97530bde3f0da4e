package com.belvolio;

/** One row of the wallet's history. */
public class PurchaseHistory {

	String remark;
	String total;
	String date;

	public PurchaseHistory(String remark, String total, String date) {
		this.remark = remark;
		this.total = total;
		this.date = date;
	}
}
