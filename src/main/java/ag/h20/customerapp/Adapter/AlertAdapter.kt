/*
 * Shows a list of Alert items in a RecyclerView, one card_alerts card per alert showing its title
 * and its type's title. onCreateViewHolder inflates the card and hands the current click listener
 * to the new holder. onBindViewHolder fills the holder from the list by position. A tap reports
 * the position and the card's three views to that listener.
 */
package ag.h20.customerapp.Adapter

import ag.h20.customerapp.R
import ag.h20.customerapp.`object`.Alert
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AlertAdapter(
    context: Context,
    private val list: List<Alert>
) : RecyclerView.Adapter<AlertAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var clickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Each holder takes the listener in its constructor, so only holders created after this call
     * receive it.
     */
    fun setOnItemClickListener(listener: OnItemClickListener){
        this.clickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): AlertAdapter.MyViewHolder {
        val view: View = inflater.inflate(R.layout.card_alerts, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: AlertAdapter.MyViewHolder, position: Int) {
        myViewHolder.setData(list[position])
    }

    class MyViewHolder(itemView: View, listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView){
        private val icAlert: ImageView = itemView.findViewById(R.id.icAlert)
        private val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        private val txtType: TextView = itemView.findViewById(R.id.txtType)

        init {
            itemView.setOnClickListener {
                listener?.apply {
                    val position = adapterPosition
                    // adapterPosition is NO_POSITION while the item is being removed or is not yet
                    // laid out, so such taps are dropped.
                    if(position != RecyclerView.NO_POSITION) {
                        this.onItemClick(position, icAlert, txtTitle, txtType)
                    }
                }
            }
        }

        fun setData(current: Alert){
            txtTitle.text = current.title
            txtType.text = current.type.title
        }
    }

    interface OnItemClickListener{
        fun onItemClick(position: Int, img: ImageView, txtTitle: TextView, txtType: TextView)
    }
}
