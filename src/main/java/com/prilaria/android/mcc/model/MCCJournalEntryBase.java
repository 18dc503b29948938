/*
 * Holds the sync status and the two journal entry ids with plain accessors, which subclasses such
 * as MCCJournalEntry fill in.
 */
package com.prilaria.android.mcc.model;

public class MCCJournalEntryBase {
	protected int m_syncStatusId;

	public int getSyncStatusId() {
		return m_syncStatusId;
	}
	public void setSyncStatusId(int statusId) {
		m_syncStatusId = statusId;
	}

	protected int m_mJournalEntryId;
	protected int m_sJournalEntryId; 
	
	public int getmJournalEntryId() {
		return m_mJournalEntryId;
	}
	public void setmJournalEntryId(int _id) {
		m_mJournalEntryId = _id;
	}
	
	public int getsJournalEntryId() {
		return m_sJournalEntryId;
	}
	public void setsJournalEntryId(int _id) {
		m_sJournalEntryId = _id;
	}
}
