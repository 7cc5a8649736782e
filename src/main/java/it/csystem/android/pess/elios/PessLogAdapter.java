/*
 * Feeds a ListView with event-log entries fetched in batches through TcpWorker. A background
 * thread sends one read command per event index, waits for the matching answer and stores each
 * valid label in a fixed array. It then posts a UI-thread task that publishes the new row count
 * and removes the loading footer. Loading starts in the constructor and again whenever the list is
 * scrolled to its last row while no batch is running, with loadThreadFlg keeping a second loader
 * from starting. Each row splits its stored label on "-" into date, event name and description.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.csystem.android.pess.elios.pdu.log.PduLogRdAnsw;
import it.csystem.android.pess.elios.pdu.log.PduLogRdCmd;

public class PessLogAdapter extends BaseAdapter {
    /**
     * Event indices requested per batch; invalid events still use up an index, so a batch can add
     * fewer rows than this.
     */
    private static final int LOG_STEP_N = 20;

    /**
     * Held statically, so every instance uses the most recently constructed adapter's activity for
     * window flags and UI-thread posting.
     */
    private static Activity context;
    private LayoutInflater inflater;
    /**
     * Row count reported to the list; written only on the UI thread by loadItemsGuiRefresh.
     */
    private int logItemCnt;
    /**
     * Count reached by the loader thread, waiting to be copied into logItemCnt.
     */
    private int m_nLoadedItemCnt;

    /**
     * Sized once in the constructor from the current profile's configuration and filled from index
     * 0 upward without gaps.
     */
    LogItem[] logItemList;

    private View loadView;
    private ListView listView;
    private boolean loadThreadFlg;
    /**
     * Next event index to request; it is kept between batches, so each batch continues where the
     * previous one stopped.
     */
    private int m_nEventLogIndex;

    private Runnable loadItemsGuiRefresh = new Runnable() {

        @Override
        public void run() {
            // The batch's count is published here on the UI thread, together with the
            // notification, so a layout pass never sees a count the list was not told of.
            logItemCnt = m_nLoadedItemCnt;
            notifyDataSetChanged();
            listView.removeFooterView(loadView);
            loadThreadFlg = false;
            PessLogAdapter.context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private Runnable loadItems = new Runnable() {

        @Override
        public void run() {
            loadThreadFlg = true;
            PduLogRdCmd logCmd;
            PduLogRdAnsw logAnsw = null;
            int logItemCntTemp = logItemCnt;
            // For example, with the index at 40 this batch requests indices 40 to 59.
            int endEventLog = m_nEventLogIndex + LOG_STEP_N;

            while (loadThreadFlg && TcpWorker.getInstance().isAuth() && m_nEventLogIndex < endEventLog) {
                logCmd = new PduLogRdCmd(m_nEventLogIndex);
                TcpWorker.getInstance().putPduCmd(logCmd);

                logAnsw = null;
                // Busy-polls for an answer of this type until one arrives or authentication is
                // lost; in that case logAnsw stays null and nothing is stored for this index.
                while (TcpWorker.getInstance().isAuth()) {
                    logAnsw = (PduLogRdAnsw) TcpWorker.getInstance().getPduAnsw(PduLogRdAnsw.class);
                    if (logAnsw != null)
                        break;
                }
                if (logAnsw != null) {
                    if(logAnsw.isValidEvent()) {
                        logItemList[logItemCntTemp] = new LogItem(logAnsw.getLabel());
                        logItemCntTemp++;
                    }
                    else{
                        Log.i("PessLogAdapter", "Event not valid - ID: " + m_nEventLogIndex + " - Data: " + logAnsw.getLabel());
                    }
                }

                // Advances even for invalid or missing answers, so that index is never requested
                // again.
                m_nEventLogIndex++;
            }

            // Becomes visible to the list only when loadItemsGuiRefresh copies it on the UI
            // thread.
            m_nLoadedItemCnt = logItemCntTemp;

            if(loadThreadFlg) {
                context.runOnUiThread(loadItemsGuiRefresh);
            }
        }
    };

    public PessLogAdapter(Activity context, ListView listView) {
        PessLogAdapter.context = context;
        this.listView = listView;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        logItemList = new LogItem[VarStorage.profileList.getCurrentProfile().getCenState().getCenConfig().getLOG_N()];
        logItemCnt = 0;
        m_nEventLogIndex = 0;

        // A configLayoudId of 1 selects the black layouts and any other value the white ones;
        // getView follows the same rule.
        int loadId = (VarStorage.configLayoudId == 1) ? R.layout.black_log_load_item : R.layout.white_log_load_item;
        loadView = inflater.inflate(loadId, null);

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The totalItemCount check keeps an empty list from triggering a load.
                if((firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount != 0) && !loadThreadFlg) {
                    // The screen stays on until the batch is shown (loadItemsGuiRefresh).
                    PessLogAdapter.context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    PessLogAdapter.this.listView.addFooterView(loadView);
                    loadThreadFlg = true;   // set before the start, so a second callback starts no second loader
                    new Thread(null, loadItems).start();
                }
            }
        });

        // The first batch starts at once, with the flag set before the thread starts, as in
        // onScroll.
        this.listView.addFooterView(loadView);
        loadThreadFlg = true;
        new Thread(null, loadItems).start();
    }

    @Override
    public int getCount() {
        // While not authenticated the list shows nothing, but loaded items stay in the array.
        if(TcpWorker.getInstance().isAuth()) {
            return logItemCnt;
        }
        else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns a 1-based label rather than the stored item, so position 0 gives "Log 1".
        return "Log " + (position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        String[] logInfo = null;

        // New rows are inflated once and their child views cached in a ViewHolder tag; recycled
        // rows reuse that tag.
        if(convertView==null) {
            int layoutId = (VarStorage.configLayoudId == 1) ? R.layout.black_log_item : R.layout.white_log_item;
            convertView = inflater.inflate(layoutId, null);

            holder=new ViewHolder();
            holder.logItemName = convertView.findViewById(R.id.logItemName);
            holder.logItemDesc = convertView.findViewById(R.id.logItemDesc);
            holder.logItemDate = convertView.findViewById(R.id.logItemDate);
            holder.logItemImg = convertView.findViewById(R.id.logItemImg);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean isLogDataValid = (logItemList[position] != null);
        if(isLogDataValid) {
            // For example, "A - B - C - D" gives date "A", name "B" and description " C D"; each
            // description part gets a leading space.
            logInfo = logItemList[position].getLabel().split("-");
            // A label with fewer than two parts is shown as a parse error.
            isLogDataValid = (logInfo.length >= 2);
        }

        if(isLogDataValid) {
            /*Date - Event - description parts*/

            holder.logItemDate.setText(logInfo[0].trim());
            holder.logItemName.setText(logInfo[1].trim());

            String descLabel = "";
            for(int labelPart = 2; labelPart < logInfo.length; labelPart ++ ){
                descLabel = descLabel + " " + logInfo[labelPart].trim();
            }
            holder.logItemDesc.setText(descLabel);

            holder.logItemImg.setImageResource(R.drawable.ic_icone_pess_eventi);
        }
        else{
            holder.logItemName.setText("");
            holder.logItemDesc.setText("Error Parsing LOG");
            holder.logItemImg.setImageResource(R.drawable.ic_icone_pess_anomalie);
        }

        return convertView;
    }

    private class ViewHolder{
        ImageView logItemImg;
        TextView logItemDate;
        TextView logItemName;
        TextView logItemDesc;
    }

    /**
     * Holds one raw label string exactly as received from the answer.
     */
    private class LogItem{
        String mLabel;
        public LogItem(String label){
            this.mLabel = label;
        }

        public String getLabel() {
            return this.mLabel;
        }
    }
}
