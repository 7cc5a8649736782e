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
import android.widget.Toast;
import android.widget.ToggleButton;

import it.csystem.android.pess.elios.pdu.out.PduOutStRdCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrCmd;
import it.csystem.android.pess.elios.pdu.out.PduOutStWrCmdV2;

/**
 * Reads the current profile's CenState on every call and keeps no copy of it, so a
 * notifyDataSetChanged is enough to show new data. Only used outputs are stored there, so every
 * row is a used output.
 */
public class PessOutAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private ListView listView = null;

	public PessOutAdapter( Activity activity, ListView lv)
	{
		listView = lv;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateState();
	}

	// ======================================================================
	@Override
	public int getCount()
	{
		// While not authenticated the list is empty, so no rows from stale state are shown.
		if (TcpWorker.getInstance().isAuth())
			return VarStorage.profileList.getCurrentProfile().getCenState().getOutCnt();
		else
			return 0;	
	}

	@Override
	public Object getItem(int i)
	{
		// May return null; getView shows a placeholder row for null outputs.
		return VarStorage.profileList.getCurrentProfile().getCenState().getOut(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	// ======================================================================
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if (view == null)
		{
			int layout = VarStorage.configLayoudId == 1 ? R.layout.black_out_item: R.layout.white_out_item;

			view = inflater.inflate( layout, null);
			holder = new ViewHolder();

			holder.outItemBackground = view.findViewById(R.id.outItemBackground);
			holder.outItemName = view.findViewById( R.id.outItemName);
			holder.outItemButtonEna = view.findViewById( R.id.outItemButtonEna);
			// Attached once per inflated view. Recycled views move between positions, so the row
			// is found through the tag rather than a captured position.
			holder.outItemButtonEna.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int position;
					// A missing or non-numeric tag only triggers a state re-read.
					try{ position = Integer.parseInt( v.getTag().toString());}
					catch( Exception e ) { updateState(); return; }

					CenState cenState = VarStorage.profileList.getCurrentProfile().getCenState();
					CenState.CenStateOut out = cenState.getOut( position);
					ToggleButton tb = (ToggleButton) v;
					if (out == null) { updateState(); return; }

					// when only switching on is allowed, an output cannot be switched off: the
					// toggle is put back and nothing is written.
					if (!tb.isChecked() && cenState.CanManageOnlyON())
					{
						tb.setChecked( true);
						Toast.makeText( v.getContext(), R.string.errOperazione, Toast.LENGTH_LONG).show();
						updateState();
						return;
					}

					// The local flag and uiExe are set before the write command is queued.
					out.enaFlg = tb.isChecked();
					
					if( tb.isChecked() )
						out.uiExe = CenState.eUiExe.ON;
					else
						out.uiExe = CenState.eUiExe.OFF;
					
					// Panels with RF outputs take the longer V2 command, which also covers their ids.
					if (cenState.isRfOutEnabled())
						cenState.doAction( PduOutStWrCmdV2.class, null);
					else
						cenState.doAction( PduOutStWrCmd.class, null);
					
					// Re-reading afterwards lets the toggle show the state the device reports.
					updateState();
				}
			});

			view.setTag(holder);
		} else
		{
			holder = (ViewHolder) view.getTag();
		}

		CenState.CenStateOut out = VarStorage.profileList.getCurrentProfile().getCenState().getOut( position);
		// Rewritten on every bind because a recycled view may last have served another position.
		holder.outItemButtonEna.setTag( "" + position);

		// Placeholder row: the toggle is shown off and cannot be pressed.
		if (out == null)
		{
			holder.outItemName.setText( "???");
			holder.outItemButtonEna.setEnabled( false);
			holder.outItemButtonEna.setChecked( false);
			holder.outItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
		} else
		{
			holder.outItemName.setText( out.cfgLabel);
			holder.outItemButtonEna.setChecked( out.enaFlg);
			// Both cases are set, so a recycled row never keeps another row's highlight.
			if (out.enaFlg)
				holder.outItemBackground.setBackgroundResource(R.color.COLOR_ENABLED);
			else
				holder.outItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);

			// The toggle can be pressed only when the profile may manage outputs.
			if (VarStorage.profileList.getCurrentProfile().getCenState().CanManageOutputs())
				holder.outItemButtonEna.setEnabled(true);
			else
				holder.outItemButtonEna.setEnabled(false);
		}

		return view;
	}

	// ======================================================================
	public void updateState()
	{
		// Redraws only on success; on failure the previous rows stay as they are.
		CenState.putPduListener lis = new CenState.putPduListener()	{
			public void onRes(boolean okFlg)
			{
				if (okFlg)
				{
					notifyDataSetChanged();
					listView.invalidate();
				}
			}
		};
		// The output state read carries the listener that redraws the list.
		VarStorage.profileList.getCurrentProfile().getCenState().doAction( PduOutStRdCmd.class, lis);
	}

	private class ViewHolder
	{
		RelativeLayout outItemBackground;
		TextView outItemName;
		ToggleButton outItemButtonEna;
	}
}
