/*
 * Binds the current profile's anomaly list to single-text rows, reading the count and the items
 * from the shared profile state on every call. updateState requests a central state read and
 * redraws the list only when that read succeeds.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;

public class PessAnomAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ListView listView = null;
	
	public PessAnomAdapter( Activity activity, ListView lv)
	{
		listView = lv;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts a read right away, so the first rows can appear before the activity's refresh
		// loop begins.
		updateState();
	}
	
	//======================================================================
	@Override
	public int getCount() {
		// Zero rows while not authenticated, so the list empties when the link drops.
		if (TcpWorker.getInstance().isAuth())
			return VarStorage.profileList.getCurrentProfile().getCenState().getAnomCnt();
		else 
			return 0;
	}

	@Override
	public Object getItem(int i) {
		return VarStorage.profileList.getCurrentProfile().getCenState().getAnom(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	//======================================================================
	@Override
	public View getView( int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if( view == null ) 
		{
			int layout = VarStorage.configLayoudId == 1 ? R.layout.black_anom_item : R.layout.white_anom_item;

			view = inflater.inflate( layout, null);
			holder = new ViewHolder();
			
			holder.anomItemName = view.findViewById( R.id.anomItemName);
			
			view.setTag( holder);
		}
		else {		
			// A recycled view already carries its holder in the tag, which skips the view lookup.
			holder = (ViewHolder) view.getTag();
		}

		CenState.CenStateAnom anom = VarStorage.profileList.getCurrentProfile().getCenState().getAnom( position);

		if (anom == null) {
			// A missing entry is shown as "???" rather than left blank.
			holder.anomItemName.setText("???");
		} else {
			holder.anomItemName.setText( anom.cfgLabel);
		}

		return view;
	}
	
	//======================================================================
	public void updateState()
	{
		CenState.putPduListener lis = new CenState.putPduListener() 
		{ 
			public void onRes( boolean okFlg) 
			{ 
				if( okFlg)
				{
					// Redrawn only on success. A failed read leaves the previous rows on screen.
					notifyDataSetChanged();
					listView.invalidate();
				}
			} 
		};
		VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduCenStRdCmd.class, lis);
	}

	private class ViewHolder {
		TextView anomItemName = null;
	}
}
