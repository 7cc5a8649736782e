/*
 * Shows the profile list straight from the static VarStorage.profileList, so its count and rows
 * follow every change to that list once the activity calls notifyDataSetChanged. Each row is
 * inflated with the item layout of the current theme, and its views are cached in a holder kept in
 * the view's tag for reuse. The description line is built from the profile's WAN and LAN addresses
 * for direct profiles, or from the cloud server address otherwise.
 */
package it.csystem.android.pess.elios;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PessProfileAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    public PessProfileAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count is the shared list's count, so item positions match the indices the
        // activity passes to getItem.
        return VarStorage.profileList.getCnt();
    }

    @Override
    public Object getItem(int position) {
        return VarStorage.profileList.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions; they are not stable across deletions.
        return position;
    }

    /**
     * Caches the three row views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView profileItemName = null;
        TextView profileItemDesc = null;
        ImageView profileItemImg = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // The theme is read only when a new row is inflated; recycled rows keep the layout they
        // were created with.
        if (convertView == null) {
            int inflatedId = R.layout.white_profile_new_item;
            if (VarStorage.configLayoudId == 1)
                inflatedId = R.layout.black_profile_new_item;
            vi = inflater.inflate(inflatedId, parent, false);
            holder = new ViewHolder();
            holder.profileItemName = vi.findViewById(R.id.profileItemName);
            holder.profileItemDesc = vi.findViewById(R.id.profileItemDesc);
            holder.profileItemImg = vi.findViewById(R.id.profileItemImg);
            vi.setTag(holder);
        } else holder = (ViewHolder) vi.getTag();
        ProfileList.Profile profile = VarStorage.profileList.getItem(position);
        // Unknown entries show "???" in both text fields.
        if (profile == null) {
            holder.profileItemName.setText("???");
            holder.profileItemDesc.setText("???");
        } else {
            if(profile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_DIRECT)
                holder.profileItemImg.setImageDrawable(vi.getResources().getDrawable(R.drawable.profile_direct));
            else
                holder.profileItemImg.setImageDrawable(vi.getResources().getDrawable(R.drawable.profile_cloud));

             String description = "";
             holder.profileItemName.setText(profile.getName());
             // Ports of 0 or less leave that address out. Example: WAN h:80 with LAN port 0 gives
             // "WAN: h:80"; adding LAN l:81 gives "WAN: h:80 - LAN: l:81"; both ports 0 give an
             // empty description, while cloud profiles always show "CLOUD: host:port".
             if (profile.getProfileType() == ProfileList.Profile.PROFILE_TYPE_DIRECT) {
                 if (profile.getWanAddrPort() > 0) {
                     description += "WAN: ";
                     description += profile.getWanAddrHost();
                     description += ":";
                     description += profile.getWanAddrPort();
                 }
                 if (profile.getLanAddrPort() > 0) {
                     if (description.length() > 0) {
                         description += " - ";
                     }
                     description += "LAN: ";
                     description += profile.getLanAddrHost();
                     description += ":";
                     description += profile.getLanAddrPort();
                 }
             } else {
                 description += "CLOUD: ";
                 description += profile.getCloudServerHost();
                 description += ":";
                 description += profile.getCloudServerPort();
             }
             holder.profileItemDesc.setText(description);
        }
        return vi;
    }
}
