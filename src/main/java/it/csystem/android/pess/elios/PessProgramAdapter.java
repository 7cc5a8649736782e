/*
 * Feeds the program list from the current profile's central state. The item count and each row are
 * read directly from that state, and only an authenticated connection shows any rows. updateState
 * sends a state read command and refreshes the list when it succeeds. The execute toggle in each
 * row flags its program for execution and sends an execute command. The result listener then reads
 * the central's last execution result and shows the matching toast.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;
import it.csystem.android.pess.elios.pdu.program.PduProgramExeWrAnsw;
import it.csystem.android.pess.elios.pdu.program.PduProgramExeWrCmd;

public class PessProgramAdapter extends BaseAdapter
{

	/**
	 * Shared callback for every execute command; it reads the result code that the central state
	 * stored for the last program execution.
	 */
	private CenState.putPduListener mPduExeProgramListener;

	private LayoutInflater inflater;
	private Context mContext;
	private ListView listView;

	public PessProgramAdapter(Activity context, ListView listView)
	{
		mContext = context;
		this.listView = listView;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        mPduExeProgramListener = new CenState.putPduListener() {
            @Override
            public void onRes(boolean isPositive) {
                Log.i("PessProgramAdapter", "Execute res: " + isPositive);
                if (isPositive == true) {
                    // Result codes: 0 executed, 1 not enabled, 2 not abortable
                    switch (VarStorage.profileList.getCurrentProfile().getCenState().getLastProgramExeResult()) {
                        case PduProgramExeWrAnsw.RESPONSE_OK:
                            Toast.makeText(mContext, mContext.getString(R.string.command_executed), Toast.LENGTH_LONG).show();
                            break;
                        case PduProgramExeWrAnsw.RESPONSE_KO_PASSWORD_NOT_ENABLED:
                            Toast.makeText(mContext, mContext.getString(R.string.command_not_enabled), Toast.LENGTH_LONG).show();
                            break;
                        case PduProgramExeWrAnsw.RESPONSE_KO_PROGRAM_NOT_ABORTABLE:
                            Toast.makeText(mContext, mContext.getString(R.string.program_not_abortable), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            // Any other result code shows a toast with empty text.
                            Toast.makeText(mContext, "", Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    Log.i("PessProgramAdapter", "execute program command failed");
                }
            }
        };

		// Called last, after listView is set, because the success callback uses it to invalidate
		// the list.
		updateState();
	}

	@Override
	public int getCount()
	{
		// With no authenticated connection the list reports zero rows, so getView is not asked for
		// programs from a stale state.
		return TcpWorker.getInstance().isAuth()
                ? VarStorage.profileList.getCurrentProfile().getCenState().getProgramCnt() : 0; //Only if we are authorized we have a state to be seen;
	}

	@Override
	public Object getItem(int position)
	{
		// Read live from the current profile on every call, so the row contents follow whatever
		// the last state read stored.
		return VarStorage.profileList.getCurrentProfile().getCenState().getProgram(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Rows are identified only by position, and the program at a position can change between
		// refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			int layoutId = (VarStorage.configLayoudId == 1 ? R.layout.black_program_item : R.layout.white_program_item);
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();

			holder.programItemBackground = convertView.findViewById(R.id.programItemBackground);
			holder.programItemName = convertView.findViewById(R.id.programItemName);
			holder.programItemButtonExecute = convertView.findViewById(R.id.programItemButtonExecute);

			holder.programItemButtonExecute.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					int position;
					try
                    {
						// The row position is stored as a string tag on the button; if it is
						// missing or unparseable the click only triggers a state refresh.
						position = Integer.parseInt(view.getTag().toString());
					} catch (Exception ex)
                    {
						updateState();
						return;
					}

					// isChecked here is the toggle's state after the click, so only switching a
					// row on sets requestExecute on its program.
					boolean isEnabled = ((ToggleButton) view).isChecked();
					if (isEnabled)
                    {
                        VarStorage.profileList.getCurrentProfile().getCenState().getProgram(position).requestExecute = true;
					}

					// The execute command is sent on every valid click, even when switching off
					// flagged no program; a state read follows to resync the toggles.
					VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduProgramExeWrCmd.class, mPduExeProgramListener);
					updateState();
				}
			});

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

        CenState.CenStateProgram program = VarStorage.profileList.getCurrentProfile().getCenState().getProgram(position);
		holder.programItemButtonExecute.setTag("" + position);   //Need to be updated due the recycling nature of the listview
		if (program == null)
		{
			holder.programItemName.setText("???");
			holder.programItemButtonExecute.setEnabled(false);
			holder.programItemButtonExecute.setChecked(false);
		}
		else
        {
			holder.programItemName.setText(program.cfgLabel);

			// While any program is executing, only that program's row stays enabled. When none is
			// running, every row is enabled.
			if (VarStorage.profileList.getCurrentProfile().getCenState().IsExecutingProgram())
			{
				if (program.exeFlg)
				{
					holder.programItemButtonExecute.setEnabled(true);
				}
				else
				{
					holder.programItemButtonExecute.setEnabled(false);
				}
			}
			else
				holder.programItemButtonExecute.setEnabled(true);

			// Checked state and background both follow exeFlg, so a row is highlighted exactly
			// while its program executes.
			holder.programItemButtonExecute.setChecked(program.exeFlg);

			if (program.exeFlg)
			{
				holder.programItemBackground.setBackgroundResource(R.color.COLOR_ENABLED); //Program is exe
			}
			else
			{
				holder.programItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT); //Program is not exe
			}
		}

		return convertView;
	}

	public void updateState()
    {
        // A new listener is made on each call; the list is redrawn only when the read succeeds,
        // and a failed read leaves the old rows shown.
        CenState.putPduListener listener = new CenState.putPduListener() {
            @Override
            public void onRes(boolean isOperationPositive) {
                if (isOperationPositive == true) {
                    notifyDataSetChanged();
                    listView.invalidate();
                }
            }
        };

        // Used by the constructor, by every 2-second poll from the activity and after every
        // execute click.
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStRdCmd.class, listener);


	}

	/**
	 * Caches the row's views in the recycled convertView's tag, so findViewById runs only when a
	 * row is first inflated.
	 */
	private class ViewHolder
	{
		RelativeLayout programItemBackground;
		TextView programItemName;
		ToggleButton programItemButtonExecute;
	}
}
