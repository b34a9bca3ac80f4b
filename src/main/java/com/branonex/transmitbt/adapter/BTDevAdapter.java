/*
 * Feeds a RecyclerView list of Bluetooth device rows, each showing a name, a connected icon and a
 * delete button. setData builds one list with paired entries first, then scan entries not already
 * paired, and records how many leading rows came from the paired list. onBindViewHolder uses that
 * count to decide which rows show delete, and compares each row's address with mCurrentDevAddr to
 * show the icon. Clicks go to OnItemClickListener with the row position and address, so
 * setOnItemClickListener must be called before any row is tapped.
 */
package com.branonex.transmitbt.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branonex.transmitbt.R;
import com.branonex.transmitbt.bean.BTDevNameHolder;

import java.util.ArrayList;
import java.util.List;

public class BTDevAdapter extends RecyclerView.Adapter<BTDevAdapter.MyViewHolder> {

    private Context mContext;
    private List<BTDevNameHolder> mList;
    private String mCurrentDevAddr = "";
    /**
     * Count of leading rows that came from pairList in the last setData call; it is zero after
     * construction, so no row shows delete until setData runs.
     */
    private int mPairListSize = 0;

    /**
     * Copies the given entries into a fresh list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public BTDevAdapter(Context context, List<BTDevNameHolder> list) {
        mContext = context;
        mList = new ArrayList<>();
        mList.addAll(list);
    }

    public void setCurrentDevAddr(String devAddr) {
        mCurrentDevAddr = devAddr;
        Log.d("BTDevAdapter", "setCurrentDevAddr addr = " + devAddr);
        // A full refresh is needed because the old and new connected rows can sit anywhere in the
        // list.
        notifyDataSetChanged();
    }

    /**
     * Paired entries come first, in order. Scan entries follow only if their address is not
     * already in pairList. Example: pair [A,B] and scan [B,C] give [A,B,C] with mPairListSize = 2.
     */
    public void setData(List<BTDevNameHolder> pairList, List<BTDevNameHolder> scanList) {
        mList.clear();
        mList.addAll(pairList);
        mPairListSize = pairList.size();

        for(BTDevNameHolder scanData : scanList) {
            String devAddr = scanData.getBTDevAddr();
            boolean addToPairList = true;

            // Only pairList is searched, so two scan entries sharing a new address are both added;
            // each scan address must be non-null because equals is called on it.
            for(BTDevNameHolder pairData : pairList) {
                if(devAddr.equals(pairData.getBTDevAddr())) {
                    addToPairList = false;
                    break;
                }
            }

            if(addToPairList) {
                mList.add(scanData);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_pair, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Listeners are set again on every bind because holders are reused for other rows; the
     * connected check is an exact string match against mCurrentDevAddr.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        /*add listener*/
        holder.itemView.setOnClickListener(
                v -> mListener.onItemClick(position, mList.get(position).getBTDevAddr()));
        holder.imgConnected.setVisibility(
                (mList.get(position).getBTDevAddr().equals(mCurrentDevAddr)) ? View.VISIBLE : View.GONE);
        holder.tvBtName.setText(mList.get(position).getBTDevName());
        // The delete button is visible only on the first mPairListSize rows, which are the
        // pairList entries from setData.
        holder.btnDelete.setVisibility((position < mPairListSize) ? View.VISIBLE : View.GONE);
        holder.btnDelete.setOnClickListener(
                v -> mListener.onItemClickDelete(position, mList.get(position).getBTDevAddr()));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgConnected;
        public TextView tvBtName;
        public Button btnDelete;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgConnected = itemView.findViewById(R.id.imgConnected);
            tvBtName = itemView.findViewById(R.id.tvBtName);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }

    /**
     * item click listener
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position, String devAddr);
        void onItemClickDelete(int position, String devAddr);
    }
}
