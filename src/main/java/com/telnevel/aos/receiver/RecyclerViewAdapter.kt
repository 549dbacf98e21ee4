/*
 * Shows Bluetooth devices as rows of name and address, read straight from the constructor's list.
 * When mListener is set, tapping a row reports its view and bound position to it.
 */
package com.telnevel.aos.receiver

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telnevel.aos.R
import com.telnevel.aos.databinding.RecyclerviewItemBinding

class RecyclerViewAdapter (private val myDataset: ArrayList<BluetoothDevice>) :
    RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>() {

    /**
     * Callback that receives the tapped row view and its adapter position.
     */
    interface OnItemClickListener {
        fun onClick(view: View, position: Int)
    }

    /**
     * Set this before rows are bound, because rows bound while it is null get no click handler.
     */
    var mListener: OnItemClickListener? = null

    class MyViewHolder(val linearView: LinearLayout) : RecyclerView.ViewHolder(linearView)

    private lateinit var _b: RecyclerviewItemBinding
    /**
     * The row layout's root must be a LinearLayout, or the cast throws.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerViewAdapter.MyViewHolder {
        // create a new view
        val linearView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item, parent, false) as LinearLayout
        return MyViewHolder(linearView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val nameView: TextView = holder.linearView.findViewById(R.id.item_name)
        val addressView: TextView = holder.linearView.findViewById(R.id.item_address)

        nameView.text = myDataset[position].name
        addressView.text = myDataset[position].address

        if(mListener != null) {
            holder.itemView.setOnClickListener {
                // The position is captured at bind time, so it can be stale if the list changes
                // without a rebind.
                mListener?.onClick(it, position)
            }
        }
    }

    override fun getItemCount() = myDataset.size
}
