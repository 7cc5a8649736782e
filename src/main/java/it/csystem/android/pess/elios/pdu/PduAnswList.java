/*
 * Ordered, serializable holder of answer PDUs backed by an ArrayList.
 */
package it.csystem.android.pess.elios.pdu;

import java.io.Serializable;
import java.util.ArrayList;

public class PduAnswList implements Serializable 
{
	private static final long serialVersionUID = 103400675402689033L;

	private ArrayList<PduAnsw> itemList;
	
	public PduAnswList()
	{
		itemList = new ArrayList<PduAnsw>();
	}
	
	public int getCount()
	{
		return itemList.size();
	}
		
	
	/**
	 * Any index outside the list, including a negative one, yields null instead of an exception.
	 */
	public PduAnsw getItem(int pos)
	{
		PduAnsw pduToReturn = null;
		
		try
		{
			pduToReturn = itemList.get(pos);
		}
		catch(Exception ex)
		{
			// Invalid position: return null
		}
		
		return pduToReturn;
	}
	
	public void addItem(PduAnsw pdu)
	{
		itemList.add(pdu);
	}
	
	public void removeItem(int pos)
	{
		itemList.remove(pos);
	}
	
	public void removeItem(PduAnsw pdu)
	{
		itemList.remove(pdu);
	}
	
	public void clear()
	{
		itemList.clear();
	}
	
	/**
	 * A null argument leaves this list untouched. Otherwise this list is emptied and then receives
	 * the same PduAnsw references in the same order, not copies.
	 */
	public void copyFrom(PduAnswList newList)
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
