/*
 * Shows one row for each managed alarm area of the current profile, with a lock toggle and an
 * enable toggle, and keeps the rows in step with the control unit's state. The area list is filled
 * once in the constructor. Row listeners either send a lock write at once or stage an enable
 * change for a delayed write. updateState is the shared timing step that sends staged writes,
 * waits after a write, and otherwise polls the unit with a state read. It then copies the enable
 * and lock flags back and refreshes the list and the parent activity.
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

public class PessAreaAdapter extends BaseAdapter
{

    /**
     * Only areas whose manageFlg is set, in the order the current profile's CenState indexes them;
     * a row position is an index into this list.
     */
    private ArrayList<CenState.CenStateArea> m_lstAreas = new ArrayList<>();

    private LayoutInflater inflater;
    private PessAreaActivity parentActivity;
    private ListView listView;

    /**
     * sendTs is when the last enable toggle was staged, sentTs when the staged write went out, and
     * recvTs when the last state read was started; all are in System.currentTimeMillis()
     * milliseconds.
     */
    private long sendTs, recvTs, sentTs;
    /**
     * sendFlg means an enable change is waiting to be written; sentFlg means a write went out
     * recently and polling is held back.
     */
    private boolean sendFlg, sentFlg;


    public PessAreaAdapter(Activity activity, ListView listView)
    {
        // Null entries and areas without manageFlg are skipped, so an area's row position can
        // differ from its index in CenState.
        for (int i = 0; i < VarStorage.profileList.getCurrentProfile().getCenState().getAreaCnt(); i++)
        {
            CenState.CenStateArea area = VarStorage.profileList.getCurrentProfile().getCenState().getArea(i);
            if(area != null && area.manageFlg)
                m_lstAreas.add(area);
        }

        this.listView = listView;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The cast throws ClassCastException unless the activity is a PessAreaActivity; guiRefresh
        // is later called on it after each successful state read.
        parentActivity = (PessAreaActivity)activity;

        // Runs after listView and parentActivity are set, because the read callback started here
        // uses both; with recvTs still 0 this first call always starts a read.
        updateState();

    }

    @Override
    public int getCount()
    {
        // While TcpWorker reports no authentication the list shows no rows, even though m_lstAreas
        // stays filled.
        if(TcpWorker.getInstance().isAuth()) return m_lstAreas.size();
        return 0;
    }

    @Override
    public Object getItem(int i)
    {
        return m_lstAreas.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    private class ViewHolder {
        RelativeLayout areaItemBackground;
        TextView areaItemName;
        ToggleButton areaItemButtonLock;
        ToggleButton areaItemButtonEna;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {

            // configLayoudId 1 picks the black row layout; any other value picks the white one.
            int layout = R.layout.black_area_item;
            if(VarStorage.configLayoudId == 1) layout =  R.layout.black_area_item;
            else layout = R.layout.white_area_item;

            view = inflater.inflate(layout, null);

            holder = new ViewHolder();
            holder.areaItemBackground = view.findViewById(R.id.areaItemBackground);
            holder.areaItemName = view.findViewById(R.id.areaItemName);
            holder.areaItemButtonLock = view.findViewById(R.id.areaItemButtonLock);
            holder.areaItemButtonEna = view.findViewById(R.id.areaItemButtonEna);

            // Listeners are attached only when a row view is first inflated and are reused as the
            // view is recycled, so they must not use the getView position they were created with.
            holder.areaItemButtonLock.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int i;
                    try
                    {
                        // The position comes from the tag that getView refreshes on every bind, so
                        // a recycled row acts on the area it now shows.
                        i = Integer.parseInt(view.getTag().toString());
                    }
                    catch (Exception ex)
                    {
                        // An unreadable tag drops the click and only runs the usual timing step.
                        updateState();
                        return;
                    }

                    CenState.CenStateArea area = m_lstAreas.get(i);
                    CenState.CenStateArea cenArea =  VarStorage.profileList.getCurrentProfile().getCenState().searchArea(area.cfgId);
                    // The flag is written into the CenState entry with the same cfgId, which is
                    // the state doAction sends next.
                    if(cenArea != null) cenArea.lockFlg = ((ToggleButton) view).isChecked();

                    // Lock changes go out at once with no delay, unlike enable changes, and
                    // updateState then carries on the polling cycle.
                    VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenLockWrCmd.class, null);
                    updateState();
                }
            });

            holder.areaItemButtonEna.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    int i;
                    try
                    {
                        i = Integer.parseInt(view.getTag().toString());
                    }
                    catch (Exception ex)
                    {
                        updateState();
                        return;
                    }

                    // when only switching on is allowed, an area cannot be switched off
                    boolean allowed = true;
                    if(VarStorage.profileList.getCurrentProfile().getCenState().CanManageOnlyON())
                    {
                        if(((ToggleButton) view).isChecked() == false)
                        {
                            // Forcing the toggle back on undoes the tap on screen, and no state is
                            // changed or staged.
                            allowed = false;
                            ((ToggleButton) view).setChecked(true);
                        }
                    }

                    if(allowed)
                    {
                        CenState.CenStateArea area = m_lstAreas.get(i);
                        CenState.CenStateArea cenArea = VarStorage.profileList.getCurrentProfile().getCenState().searchArea(area.cfgId);
                        if (cenArea != null)
                        {
                            cenArea.enaFlg = ((ToggleButton) view).isChecked();
                            // uiExe records the requested direction next to enaFlg for the pending
                            // write.
                            if (((ToggleButton) view).isChecked()) cenArea.uiExe = CenState.eUiExe.ON;
                            else cenArea.uiExe = CenState.eUiExe.OFF;
                        }

                        // Nothing is sent here: updateState writes only once 500 ms pass with no
                        // further toggle, so quick taps on several areas are merged into one
                        // write.
                        sendTs = System.currentTimeMillis();
                        sendFlg = true;
                    }
                }
            });

            view.setTag(holder);
        } else  {
            holder = (ViewHolder) view.getTag();
        }



        CenState.CenStateArea area = m_lstAreas.get(i);
        // Tags hold the position as text and are reset on every bind so the shared click listeners
        // read the current row.
        holder.areaItemButtonLock.setTag(""+i);
        holder.areaItemButtonEna.setTag(""+i);

        // A null area leaves both toggles unchecked and disabled, so a click cannot reach the
        // listeners.
        if(area == null) {
            holder.areaItemName.setText("???");
            holder.areaItemButtonLock.setEnabled(false);
            holder.areaItemButtonLock.setChecked(false);
            holder.areaItemButtonEna.setEnabled(false);
            holder.areaItemButtonEna.setChecked(false);
        } else {

            holder.areaItemName.setText(area.cfgLabel);

            // Areas the profile may not manage get both toggles disabled; otherwise locking also
            // needs ManageAccess.
            if (VarStorage.profileList.getCurrentProfile().getCenState().CanManageArea(area.cfgId)) {
                if (VarStorage.profileList.getCurrentProfile().getCenState().ManageAccess()) {
                    holder.areaItemButtonLock.setEnabled(true);
                } else {
                    holder.areaItemButtonLock.setEnabled(false);
                }

                boolean enaButtonEnabled = false;

                // Enabling is blocked while getSurvEna is true, and also when the area is locked
                // unless IgnoreLocks is set.
                if (!VarStorage.profileList.getCurrentProfile().getCenState().getSurvEna())
                {
                    if(VarStorage.profileList.getCurrentProfile().getCenState().IgnoreLocks() || !area.lockFlg) enaButtonEnabled = true;
                }

                holder.areaItemButtonEna.setEnabled(enaButtonEnabled);
            } else {
                holder.areaItemButtonLock.setEnabled(false);
                holder.areaItemButtonEna.setEnabled(false);
            }


            holder.areaItemButtonLock.setChecked(area.lockFlg);
            holder.areaItemButtonEna.setChecked(area.enaFlg);

            // An enabled area gets the enabled colour; a disabled area that is not insRdyFlg gets
            // yellow, the darker shade in layout 1; any other area is transparent.
            if (area.enaFlg) holder.areaItemBackground.setBackgroundResource(R.color.COLOR_ENABLED);
            else if (!area.insRdyFlg)
            {
                if(VarStorage.configLayoudId == 1)
                    holder.areaItemBackground.setBackgroundResource(R.color.COLOR_YELLOW_DARK);
                else
                    holder.areaItemBackground.setBackgroundResource(R.color.COLOR_YELLOW);
            }
            else holder.areaItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
        }

        return view;
    }


    /**
     * Only one branch runs per call. A staged write waits 500 ms, a sent write holds polling for
     * 800 ms, and otherwise a read starts at most every 1500 ms. For example, toggles at 0 and 300
     * ms set sendTs to 300. A call at 700 ms sends nothing, since 400 ms is not over 500. A call
     * at 900 ms writes and sets sentTs, and polling starts again on the first call after 1700 ms.
     */
    public void updateState()
    {
        if(sendFlg)
        {
            // sentFlg is cleared while a write is pending, so an older write's hold period ends as
            // soon as a newer write is staged.
            sentFlg = false;
            if((System.currentTimeMillis() - sendTs) > 500) //invia a 500mS dopo l'ultimo che ho impostato
            {
                VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStWrCmd.class, null);
                sentTs = System.currentTimeMillis();
                sentFlg = true;
                sendFlg = false;
            }
        }
        else if(sentFlg)
        {
            if((System.currentTimeMillis() - sentTs) > 800) //aggiorna a 800mS dopo l'ultimo che ho impostato
            {
                sentFlg = false;
            }
        }
        else
        {
            if((System.currentTimeMillis() - recvTs) > 1500)
            {
                // recvTs is set before the asynchronous read returns, so calls during the next
                // 1500 ms start no second read, whether or not this one succeeds.
                recvTs = System.currentTimeMillis();

                CenState.putPduListener pduListener = new CenState.putPduListener()
                {
                    @Override
                    public void onRes(boolean result)
                    {
                        // A failed read changes nothing and the next read waits for the normal
                        // interval.
                        if (result)
                        {
                            // Each listed area is matched to CenState by cfgId, not by index,
                            // because the filtered list and CenState index areas differently; only
                            // enaFlg and lockFlg are copied.
                            for (int i = 0; i < m_lstAreas.size(); i++)
                            {
                                CenState.CenStateArea area = m_lstAreas.get(i);
                                for (int j = 0; j < VarStorage.profileList.getCurrentProfile().getCenState().getAreaCnt(); j++)
                                {
                                    CenState.CenStateArea cenArea = VarStorage.profileList.getCurrentProfile().getCenState().getArea(j);
                                    if (cenArea != null && cenArea.cfgId == area.cfgId)
                                    {
                                        area.enaFlg = cenArea.enaFlg;
                                        area.lockFlg = cenArea.lockFlg;
                                        break;
                                    }
                                }
                            }

                            // getView then redraws every row from the updated flags, and the
                            // activity refreshes its own controls.
                            notifyDataSetChanged();
                            listView.invalidate();
                            parentActivity.guiRefresh();
                        }
                    }
                };

                VarStorage.profileList.getCurrentProfile().getCenState().doAction(PduCenStRdCmd.class, pduListener);
            }
        }
    }

}
