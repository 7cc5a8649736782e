/*
 * Binds the current profile's alarms to rows with a name, a background and an enable toggle.
 * Count, items and rows are read from the shared profile state in VarStorage on every call, so the
 * adapter keeps no copy of the data. updateState queues an alarm state read and a central state
 * read, and the list is redrawn only when the central read reports success. Tapping a toggle
 * stores the new enable state, sends an alarm state write, then re-reads.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStRdCmd;
import it.csystem.android.pess.elios.pdu.alarm.PduAlarmStWrCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;

public class PessAlarmAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ListView listView = null;

	public PessAlarmAdapter( Activity activity, ListView lv)
	{
		listView = lv;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starts a read at construction, so data is already on its way before the activity's first
		// refresh tick.
		updateState();
	}

	// ======================================================================
	@Override
	public int getCount()
	{
		// Reports zero rows while not authenticated, which empties the list even if old alarm data
		// is still held.
		if (TcpWorker.getInstance().isAuth())
			return VarStorage.profileList.getCurrentProfile().getCenState().getAlarmCnt();
		else
			return 0;	
	}

	@Override
	public Object getItem(int i)
	{
		return VarStorage.profileList.getCurrentProfile().getCenState().getAlarm(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The row position doubles as the id.
		return i;
	}

	// ======================================================================
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if (view == null)
		{
			int layout = VarStorage.configLayoudId == 1 ? R.layout.black_alarm_item: R.layout.white_alarm_item;

			view = inflater.inflate( layout, null);
			holder = new ViewHolder();

			holder.alarmItemBackground = view.findViewById(R.id.alarmItemBackground);
			holder.alarmItemName = view.findViewById( R.id.alarmItemName);
			holder.alarmItemStatusAllarme = view.findViewById( R.id.alarmItemStatusAllarme);
			holder.alarmItemButtonEna = view.findViewById( R.id.alarmItemButtonEna);
			// The listener is attached once per inflated view and kept when the view is recycled.
			// It therefore takes the row index from the tag instead of capturing position.
			holder.alarmItemButtonEna.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position;
					// A missing or non-numeric tag only triggers a re-read, without writing
					// anything.
					try{ position = Integer.parseInt( v.getTag().toString());}
					catch( Exception e ) { updateState(); return; }

					CenState.CenStateAlarm alarm = VarStorage.profileList.getCurrentProfile().getCenState().getAlarm( position);
					ToggleButton tb = (ToggleButton) v;
					// Both enaFlg and uiExe (ON or OFF, matching the toggle) are set before the
					// write is queued.
					alarm.enaFlg = tb.isChecked();
					
					if( tb.isChecked() )
						VarStorage.profileList.getCurrentProfile().getCenState().getAlarm( position).uiExe = CenState.eUiExe.ON;
					else
						VarStorage.profileList.getCurrentProfile().getCenState().getAlarm( position).uiExe = CenState.eUiExe.OFF;
					
					// The write has no listener. The updateState that follows is what redraws the
					// row.
					VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduAlarmStWrCmd.class, null);
					
					updateState();
				}
			});

			view.setTag(holder);
		} else
		{
			holder = (ViewHolder) view.getTag();
		}

		CenState.CenStateAlarm alarm = VarStorage.profileList.getCurrentProfile().getCenState().getAlarm( position);
		// Set on every bind because recycled views change rows. For example, a view first shown at
		// row 0 and reused for row 5 gets the tag "5", so its toggle then writes alarm 5.
		holder.alarmItemButtonEna.setTag( "" + position);

		if (alarm == null)
		{
			// A null entry shows "???" with the toggle cleared and disabled, so it cannot send a
			// write.
			holder.alarmItemName.setText( "???");
			holder.alarmItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
			holder.alarmItemButtonEna.setEnabled( false);
			holder.alarmItemButtonEna.setChecked( false);
			holder.alarmItemStatusAllarme.setVisibility( View.INVISIBLE);
		} else
		{
			holder.alarmItemName.setText( alarm.cfgLabel);
			holder.alarmItemStatusAllarme.setVisibility( View.INVISIBLE);
			holder.alarmItemButtonEna.setChecked( alarm.enaFlg);
			//si imposta il background di default...
			holder.alarmItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
			if(alarm.alarmFlg)
				// ...salvo che si trovi in allarme: in tal caso si sovrascrive al colore allarme
				holder.alarmItemBackground.setBackgroundResource(R.color.COLOR_ALARM);

			// The toggle can be edited only when the central state allows inputs to be managed.
			if (VarStorage.profileList.getCurrentProfile().getCenState().CanManageInputs())
				holder.alarmItemButtonEna.setEnabled(true);
			else
				holder.alarmItemButtonEna.setEnabled(false);
		}

		return view;
	}

	// ======================================================================
	public void updateState()
	{
		CenState.putPduListener lis = new CenState.putPduListener()	{
			public void onRes(boolean okFlg)
			{
				if (okFlg)
				{
					// Only the central state read reports back here. The alarm state read queued
					// before it has no listener.
					notifyDataSetChanged();
					listView.invalidate();
				}
			}
		};
		VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduAlarmStRdCmd.class, null);
		VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduCenStRdCmd.class, lis);
	}

	private class ViewHolder
	{
		RelativeLayout alarmItemBackground;
		TextView alarmItemName;
		TextView alarmItemStatusAllarme;
		ToggleButton alarmItemButtonEna;
	}
}
