/*
 * Adapter for the function list. At construction it takes from the current profile's CenState the
 * functions with manageFlg set, and each row shows a label with a lock toggle and an enable
 * toggle. A tap on either toggle finds the matching CenState function by cfgId and writes the new
 * flag into it. It then sends a write command through doAction and calls updateState. updateState
 * sends a state-read command, and its listener, on success, copies enaFlg and lockFlg into the row
 * entries and redraws the list. The row count is zero whenever TcpWorker is not authenticated.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.csystem.android.pess.elios.pdu.common.PduCenLockWrCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStRdCmd;
import it.csystem.android.pess.elios.pdu.common.PduCenStWrCmd;

import java.util.ArrayList;

public class PessFuncAdapter extends BaseAdapter
{

    /**
     * Functions shown, in CenState order, filtered by manageFlg. Row positions index this list,
     * and updateState refreshes its flags by cfgId.
     */
    private ArrayList<CenState.CenStateFunc> m_lstFunctions = new ArrayList<CenState.CenStateFunc>();

    private LayoutInflater inflater = null;
    private ListView listView;

    /**
     * Caches a row's views, so findViewById runs only when a row view is first inflated.
     */
    static private class ViewHolder
    {
      RelativeLayout funcItemBackground;
      TextView funcItemName;
      ToggleButton funcItemButtonLock;
      ToggleButton funcItemButtonEna;
    };
    
    public PessFuncAdapter(Activity activity,ListView listView)
    {
        // Null entries and those without manageFlg are skipped, so row positions differ from
        // CenState indices. For example, if function 0 is unmanaged and function 1 is managed, row
        // 0 shows function 1.
        for(int i=0;i<VarStorage.profileList.getCurrentProfile().getCenState().getFuncCnt();i++)
        {
            CenState.CenStateFunc func = VarStorage.profileList.getCurrentProfile().getCenState().getFunc(i);
            if (func!=null && func.manageFlg) m_lstFunctions.add(func);
        }
        this.listView = listView;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The first state read is sent straight from construction.
        updateState();
    }
    
    public int getCount()
    {
        // Hides every row while not authenticated, even though the list itself keeps its entries.
        if (TcpWorker.getInstance().isAuth()) return m_lstFunctions.size();
        else return 0;
    }

    public Object getItem(int position)
    {
        return m_lstFunctions.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder;

        // Listeners are attached only when a row view is created. They find their row through the
        // position tag set on each bind, so reused views stay correct.
        if (convertView == null)
        {
            vi = inflater.inflate(VarStorage.configLayoudId == 1 ? R.layout.black_func_item : R.layout.white_func_item, null);
            holder = new ViewHolder();
            holder.funcItemBackground = vi.findViewById(R.id.funcItemBackground);
            holder.funcItemName = vi.findViewById(R.id.funcItemName);
            holder.funcItemButtonLock = vi.findViewById(R.id.funcItemButtonLock); 
            holder.funcItemButtonEna = vi.findViewById(R.id.funcItemButtonEna);
            holder.funcItemButtonLock.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                int position=0;
                try
                {
                  // The tag holds the row position as a string. If it is missing or unparsable,
                  // the click is dropped and a fresh read resets the toggles from CenState.
                  position = Integer.parseInt(v.getTag().toString());  
                }
                catch(Exception e)
                {
                  updateState();  
                  return;
                }
      
                CenState.CenStateFunc rowFunc = m_lstFunctions.get(position);  
                CenState.CenStateFunc func;
               
                // The flag is written to the CenState entry with the same cfgId, not to the row
                // entry. The row entry is only refreshed by updateState.
                func = VarStorage.profileList.getCurrentProfile().getCenState().searchFunction(rowFunc.cfgId);
                if (func!=null)
                {
                  ToggleButton button = (ToggleButton)v;
                  func.lockFlg = button.isChecked();
                }

                // The lock write is sent even if no function matched cfgId. A null listener means
                // no result is awaited here.
                VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenLockWrCmd.class,null);
                updateState();
              }
            });
            holder.funcItemButtonEna.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View v)
              {
                int position=0;
                try
                {
                  position = Integer.parseInt(v.getTag().toString());  
                }
                catch(Exception e)
                {
                  updateState();  
                  return;
                }
      
                boolean completeOperation=true;
      
                // With CanManageOnlyON, switching a function off is refused: the toggle is set
                // back to checked and nothing is sent, only a refresh. For example, if the user
                // unchecks, isChecked is false, completeOperation becomes false and the button is
                // rechecked.
                if (VarStorage.profileList.getCurrentProfile().getCenState().CanManageOnlyON())
                {
                  ToggleButton button = (ToggleButton)v;
                  if (!button.isChecked())
                  {
                    completeOperation=false; 
                    button.setChecked(true); 
                  }
                }
                
                if (completeOperation)
                {
                  CenState.CenStateFunc rowFunc = m_lstFunctions.get(position);  
                  CenState.CenStateFunc func;
                  func = VarStorage.profileList.getCurrentProfile().getCenState().searchFunction(rowFunc.cfgId);
                  if (func!=null)
                  {
                      ToggleButton button = (ToggleButton)v;
                      // enaFlg follows the toggle, and uiExe records the request as ON or OFF to
                      // match.
                      func.enaFlg = button.isChecked();
                      if (button.isChecked())
                      {
                          func.uiExe = CenState.eUiExe.ON;
                      }
                      else
                      {
                          func.uiExe = CenState.eUiExe.OFF;
                      }
                  }
                  VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStWrCmd.class,null);
                }
                updateState();
              }
            });
            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) vi.getTag();
        }
      
        //individuo la funzione corrente
        CenState.CenStateFunc func = m_lstFunctions.get(position);
        //specifico l'ID del bottone per poterlo ritrovare in fase di click
        holder.funcItemButtonLock.setTag(""+position);
        holder.funcItemButtonEna.setTag(""+position);
        // A null entry shows a placeholder with both toggles disabled and unchecked.
        if (func==null)
        {
            holder.funcItemName.setText("???");
            holder.funcItemButtonLock.setEnabled(false);
            holder.funcItemButtonLock.setChecked(false);
            holder.funcItemButtonEna.setEnabled(false);
            holder.funcItemButtonEna.setChecked(false);
        }
        else
        {
            holder.funcItemName.setText(func.cfgLabel);
            holder.funcItemButtonLock.setChecked(func.lockFlg);
            // The lock toggle is editable only with ManageAccess. The enable toggle is editable
            // when locks are ignored or the function is unlocked. For example, lockFlg true with
            // IgnoreLocks false disables it.
            if (VarStorage.profileList.getCurrentProfile().getCenState().ManageAccess())
                holder.funcItemButtonLock.setEnabled(true);
            else
                holder.funcItemButtonLock.setEnabled(false);
            if (VarStorage.profileList.getCurrentProfile().getCenState().IgnoreLocks() || !func.lockFlg)
              holder.funcItemButtonEna.setEnabled(true);
            else
              holder.funcItemButtonEna.setEnabled(false);
            holder.funcItemButtonEna.setChecked(func.enaFlg);
        
            // Enabled functions get the enabled color, and all others get a transparent
            // background.
            if (func.enaFlg)  holder.funcItemBackground.setBackgroundResource(R.color.COLOR_ENABLED);
            else holder.funcItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
        }
        
        return vi;
    }

    public void updateState()
    {
        // Runs when the read completes. On a false result, the rows and view are left unchanged.
        CenState.putPduListener listener = new CenState.putPduListener()
        {
            public void onRes(boolean res)
            {
              if (res)
              {
                  CenState.CenStateFunc rowFunc;
                  CenState.CenStateFunc func;
                  int i;

                  for(i = 0 ; i < m_lstFunctions.size() ; i++)
                  {
                      rowFunc = m_lstFunctions.get(i);

                      // Rows with no function matching their cfgId keep their previous flags.
                      func = VarStorage.profileList.getCurrentProfile().getCenState().searchFunction(rowFunc.cfgId);
                      if (func!=null)
                      {
                          rowFunc.enaFlg=func.enaFlg;
                          rowFunc.lockFlg=func.lockFlg;
                      }
                  }
                    
                  notifyDataSetChanged();
                  // notifyDataSetChanged makes the ListView rebind its rows with the copied flags.
                  listView.invalidate(); 
              }
            }
        };
    
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStRdCmd.class,listener);
    }

} // class
