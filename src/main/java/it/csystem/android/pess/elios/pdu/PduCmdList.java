/*
 * Ordered, serializable holder of command PDUs backed by an ArrayList.
 */
package it.csystem.android.pess.elios.pdu;

import java.io.Serializable;
import java.util.ArrayList;

public class PduCmdList implements Serializable 
{
	private static final long serialVersionUID = 103400675402689033L;

	private ArrayList<PduCmd> itemList;
	
	public PduCmdList()
	{
		itemList = new ArrayList<PduCmd>();
	}
	
	public int getCount()
	{
		return itemList.size();
	}
	
	/**
	 * Unlike PduAnswList.getItem, an out-of-range index throws IndexOutOfBoundsException rather
	 * than returning null.
	 */
	public PduCmd getItem(int i)
	{
		return itemList.get(i);
	}
	
	public void addItem(PduCmd pdu)
	{
		itemList.add(pdu);
	}
	
	public void removeItem(int pos)
	{
		itemList.remove(pos);
	}
	
	public void removeItem(PduCmd pdu)
	{
		itemList.remove(pdu);
	}
	
	public void clear()
	{
		itemList.clear();
	}
	
	/**
	 * A null argument leaves the list as is; otherwise the list is replaced with the same PduCmd
	 * references in the same order.
	 */
	public void copyFrom(PduCmdList newList)
	{
		if(newList != null)
		{
			clear();
			int listCount = newList.getCount();
			for(int i = 0; i < listCount; i++)
				addItem(newList.getItem(i));
		}
	}

	
}
