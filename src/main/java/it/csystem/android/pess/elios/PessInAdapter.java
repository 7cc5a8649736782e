/*
 * Backs the inputs list. Rows come from the current profile's non-null inputs with manageFlg set,
 * which are copied into m_lstInputs and into a filtered list; rows, getItem and getCount read the
 * filtered list, and the label filter replaces it. updateState has the central state run
 * PduInStRdCmd and, on success, copies status flags into the listed inputs by cfgId before
 * redrawing. In normal mode a tap opens PessInDetailActivity for the input. In link mode each
 * row's toggle asks GVCommandsManager to add or remove the camera's association with zone cfgId +
 * 1, and AssociationAddHandler or AssociationRemoveHandler then updates m_linked or reverts the
 * toggle.
 */
package it.csystem.android.pess.elios;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.csystem.android.pess.elios.CenState.CenStateIn;
import it.csystem.android.pess.elios.pdu.in.PduInStRdCmd;
import it.csystem.android.pess.pessVideoverifica.CommandsManagerFactory;
import it.csystem.android.pess.pessVideoverifica.GVCommandsManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class PessInAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = PessInAdapter.class.getName();

    /**
     * Intent extra key under which a tapped input's cfgId goes to PessInDetailActivity, as a
     * decimal string.
     */
    public static final String EXTRA_MESSAGE = "it.csystem.android.pess.MESSAGE";

    private ListView listView;

    PessInAdapter(PessInternalActivity context, ListView listView) {
        // Field initializers run before this body, so m_lstInputs already exists even though it is
        // declared below. Null inputs and inputs without manageFlg are left out.
        for (int i = 0; i < VarStorage.profileList.getCurrentProfile().getCenState().getInCnt(); i++) {
            CenState.CenStateIn in = VarStorage.profileList.getCurrentProfile().getCenState().getIn(i);

            if (in != null && in.manageFlg) {
                m_lstInputs.add(in);
            }
        }
        // A separate list that holds the same input objects, so flags copied by updateState show
        // in both lists.
        m_lstInputsFilter = new ArrayList<>();
        m_lstInputsFilter.addAll(m_lstInputs);
        m_context = context;
        this.listView = listView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This also runs in link mode, before the linking constructor sets m_isLinkMode,
        // m_cameraId and m_linked; updateState reads none of them.
        updateState();
    }

    PessInAdapter(PessInternalActivity context, ListView listView, List<Integer> linked, int cameraId) {
        this(context, listView);
        // The caller's list becomes m_linked itself, so the association handlers' adds and removes
        // change that same list.
        m_isLinkMode = true;
        m_cameraId = cameraId;
        m_linked = linked;
    }

    public PessInternalActivity m_context;
    private ArrayList<CenStateIn> m_lstInputs = new ArrayList<CenState.CenStateIn>();
    ArrayList<CenStateIn> m_lstInputsFilter;
    private LayoutInflater inflater;
    private int m_cameraId;
    private boolean m_isLinkMode;
    /**
     * Zone ids, each one above an input's cfgId: input 4 is linked when this list holds 5. It
     * stays empty unless link mode replaces it.
     */
    List<Integer> m_linked = new ArrayList<>();

    @Override
    public int getCount() {
        // While TcpWorker is not authenticated the list shows no rows, even though both lists keep
        // their inputs.
        if (TcpWorker.getInstance().isAuth())
            return m_lstInputsFilter.size();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return m_lstInputsFilter.get(position);
    }

    public void updateState() {
        // On success, each shown input takes its alarm, enable, exclusion, memory and state values
        // from the profile input with the same cfgId, and the first match wins. A shown input with
        // no match keeps its old values. A failed read changes and redraws nothing.
        CenState.putPduListener listener = new CenState.putPduListener() {
            @Override
            public void onRes(boolean success) {
                if (success) {
                    for (int i = 0; i < m_lstInputsFilter.size(); i++) {
                        final CenStateIn in = m_lstInputsFilter.get(i);

                        for (int j = 0; j < VarStorage.profileList.getCurrentProfile().getCenState().getInCnt(); j++) {
                            CenStateIn cenIn = VarStorage.profileList.getCurrentProfile().getCenState().getIn(j);
                            //search for the same id among the current profile's inputs
                            if (cenIn != null && cenIn.cfgId == in.cfgId) {
                                in.alarmFiredFlg = cenIn.alarmFiredFlg;
                                in.enaFlg = cenIn.enaFlg;
                                in.esclFlg = cenIn.esclFlg;
                                in.memFlg = cenIn.memFlg;
                                in.st = cenIn.st;
                                break;
                            }
                        }
                    }
                    notifyDataSetChanged();
                    listView.invalidate();
                }
            }
        };
        VarStorage.profileList.getCurrentProfile().getCenState().doAction(
                PduInStRdCmd.class, listener);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final CenStateIn inStateClick = m_lstInputsFilter.get(position);

        // A fresh view gets its click listener, holder and link-mode visibility once; a reused
        // view only has its holder fetched from the tag.
        if (convertView == null) {
            int resourceId = VarStorage.configLayoudId == 1 ? R.layout.black_in_item : R.layout.white_in_item;
            convertView = inflater.inflate(resourceId, null);

            if (!m_isLinkMode) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    // Reads the position from the holder at tap time, not when the listener was
                    // made, so a reused view opens the input it now shows.
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();

                        Intent intent = new Intent(m_context, PessInDetailActivity.class);
                        // The cfgId as text: 7 becomes "7".
                        String message = "" + m_lstInputsFilter.get(holder.position).cfgId;
                        intent.putExtra(EXTRA_MESSAGE, message);
                        m_context.startActivity(intent);
                        m_context.overridePendingTransition(R.anim.effect_next_enter, R.anim.effect_next_exit);
                    }
                });

            }

            holder = new ViewHolder();
            holder.inItemBackground = convertView.findViewById(R.id.inItemBackground);
            holder.inItemName = convertView.findViewById(R.id.inItemName);
            holder.inItemId = convertView.findViewById(R.id.inItemId);
            holder.inItemStatusMemoria = convertView.findViewById(R.id.inItemStatusMemoria);
            holder.inItemStatusAllarme = convertView.findViewById(R.id.inItemStatusAllarme);
            holder.inItemStatusTamper = convertView.findViewById(R.id.inItemStatusTamper);
            holder.inItemStatusMascheramento = convertView.findViewById(R.id.inItemStatusMascheramento);
            holder.inItemStatusEscluso = convertView.findViewById(R.id.inItemStatusEscluso);
            holder.inItemLink = convertView.findViewById(R.id.linkToCamera);
            holder.inNext = convertView.findViewById(R.id.imageView);

            // Link mode shows the toggle and hides the arrow. This is set only on inflation, since
            // m_isLinkMode is assigned only in the constructor.
            if (m_isLinkMode) {
                holder.inItemLink.setVisibility(View.VISIBLE);
                holder.inNext.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stored on every bind so that the row's click listener opens the right input after reuse.
        holder.position = position;

        if (inStateClick == null) {
            holder.inItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
            holder.inItemName.setText("???");
            holder.inItemId.setText("???");
            holder.inItemStatusMemoria.setVisibility(View.INVISIBLE);
            holder.inItemStatusAllarme.setVisibility(View.INVISIBLE);
            holder.inItemStatusTamper.setVisibility(View.INVISIBLE);
            holder.inItemStatusMascheramento.setVisibility(View.INVISIBLE);
            holder.inItemStatusEscluso.setVisibility(View.INVISIBLE);
        }
        else {
            holder.inItemName.setText(inStateClick.cfgLabel);
            // Every marker is hidden first because views are reused; the checks below show only
            // the ones that apply.
            holder.inItemStatusMemoria.setVisibility(View.INVISIBLE);
            holder.inItemStatusAllarme.setVisibility(View.INVISIBLE);
            holder.inItemStatusTamper.setVisibility(View.INVISIBLE);
            holder.inItemStatusMascheramento.setVisibility(View.INVISIBLE);
            holder.inItemStatusEscluso.setVisibility(View.INVISIBLE);

            if (inStateClick.memFlg) {
                holder.inItemStatusMemoria.setVisibility(View.VISIBLE);
            }

            // 0: no state, 1: alarm, 2: tamper, otherwise masking
            if (inStateClick.st != CenStateIn.IN_ST_RIPOSO_ID) {
                if (inStateClick.st == CenStateIn.IN_ST_ALLARME_ID) {
                    holder.inItemStatusAllarme.setVisibility(View.VISIBLE);
                }
                else if (inStateClick.st == CenStateIn.IN_ST_SABOTAGGIO_ID) {
                    holder.inItemStatusTamper.setVisibility(View.VISIBLE);
                }
                else {
                    holder.inItemStatusMascheramento.setVisibility(View.VISIBLE);
                }
            }

            if (inStateClick.esclFlg) {
                holder.inItemStatusEscluso.setVisibility(View.VISIBLE);
            }

            // Both branches set the background so that a reused view does not keep a previous
            // input's color.
            if (!inStateClick.enaFlg) {
                holder.inItemBackground.setBackgroundResource(R.color.COLOR_DISABLED);
            }
            else {
                holder.inItemBackground.setBackgroundResource(R.color.COLOR_TRANSPARENT);
            }

            // Removed before setChecked, which would otherwise call the previous listener and send
            // a request just for redrawing.
            holder.inItemLink.setOnCheckedChangeListener(null);

            if (m_isLinkMode) {
                // The tag carries the input to the listener, which reads it from the button rather
                // than from the captured variable. For cfgId 4, the toggle is checked when
                // m_linked holds 5.
                holder.inItemLink.setTag(inStateClick);
                if (m_linked.contains(inStateClick.cfgId + 1)) {
                    holder.inItemLink.setChecked(true);
                }
                else {
                    holder.inItemLink.setChecked(false);
                }
            }

            // Checking sends addCameraAssociation and unchecking sends removeCameraAssociation for
            // zone cfgId + 1. The row position captured here goes to the handler, which reads the
            // input's label from the filtered list at that index on an I/O failure.
            holder.inItemLink.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> {
                CenStateIn taggedIn = (CenStateIn) button.getTag();

                GVCommandsManager manager = (GVCommandsManager) CommandsManagerFactory.getInstance(m_context.getString(R.string.gv_commands_manager_name));

                if (manager == null) {
                    ConnectionManager.exitFromVideoverifica();
                }
                else {
                    try {
                        if (isChecked) {
                            manager.addCameraAssociation(m_context, m_cameraId, taggedIn.cfgId + 1, new AssociationAddHandler(PessInAdapter.this, taggedIn, button, position), m_context.iSeeCloudServiceConnection);
                        }
                        else {
                            manager.removeCameraAssociation(m_context, m_cameraId, taggedIn.cfgId + 1, new AssociationRemoveHandler(PessInAdapter.this, taggedIn, button, position), m_context.iSeeCloudServiceConnection);
                        }
                    } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException | KeyManagementException | ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                        // No request went out: redrawing sets the toggle back from m_linked.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        TextView inItemName;
        ConstraintLayout inItemBackground;
        TextView inItemId;
        TextView inItemStatusMemoria;
        TextView inItemStatusAllarme;
        TextView inItemStatusTamper;
        TextView inItemStatusMascheramento;
        TextView inItemStatusEscluso;
        ToggleButton inItemLink;
        ImageView inNext;
        /**
         * -1 until getView first binds the holder.
         */
        int position = -1;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call; the activity asks for one on every change of the search text.
        return new Filter() {
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // The rows shown are swapped here, on the UI thread. An empty result invalidates
                // the data set; otherwise the rows are redrawn.
                m_lstInputsFilter = (ArrayList<CenStateIn>) results.values;
                // For example, the text "zz" with no label starting that way gives count 0.
                if (results.count == 0)
                    notifyDataSetInvalidated();
                else
                    notifyDataSetChanged();
            }
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Built in a new list, because the one shown is read by the UI thread meanwhile.
                ArrayList<CenStateIn> filtered = new ArrayList<>();
                // Empty text restores every managed input.
                if (constraint.length() == 0) {
                    filtered.addAll(m_lstInputs);
                }
                else {
                    for (int i = 0; i < m_lstInputs.size(); i++) {
                        CenStateIn inStateClick = m_lstInputs.get(i);
                        if (inStateClick != null) {
                            // Case-insensitive prefix match in the default locale: "Kit" matches
                            // "Kitchen door" but not "Back kitchen".
                            if (inStateClick.cfgLabel.toLowerCase(Locale.getDefault()).
                                    startsWith(constraint.toString().toLowerCase(Locale.getDefault()))) {
                                filtered.add(inStateClick);
                            }
                        }
                    }
                }
                // The count decides, in publishResults, between invalidating the data set and
                // redrawing the rows.
                results.count = filtered.size();
                results.values = filtered;
                return results;
            }
        };
    }
}
