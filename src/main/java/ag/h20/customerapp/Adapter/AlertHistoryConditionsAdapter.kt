/*
 * Shows the conditions of one alert history group in the nested list of an alert history card, one
 * conditions_card per AlertHistoryGroupCondition. Items come from the wrapped ConditionList's
 * inner list. Each holder fills its texts from the condition's own formatting methods and hides
 * the divider on the last row. MyViewHolder is inner because that last-row check reads the
 * adapter's list size.
 */
package ag.h20.customerapp.Adapter

import ag.h20.customerapp.R
import ag.h20.customerapp.`object`.AlertHistoryGroupCondition
import ag.h20.customerapp.`object`.ConditionList
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AlertHistoryConditionsAdapter(context: Context, val list: ConditionList)
    : RecyclerView.Adapter<AlertHistoryConditionsAdapter.MyViewHolder>(){

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var clickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return list.list.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.clickListener = listener
    }

    /**
     * The click listener is captured here, so a listener set later reaches only holders created
     * afterwards.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): AlertHistoryConditionsAdapter.MyViewHolder {
        val view = inflater.inflate(R.layout.conditions_card, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: AlertHistoryConditionsAdapter.MyViewHolder, position: Int) {
        myViewHolder.setData(list.list[position], position)
    }

    inner class MyViewHolder(itemView: View, listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView){
        private val conditionTxt: TextView = itemView.findViewById(R.id.conditionTxt)
        private val executionValue: TextView = itemView.findViewById(R.id.executionValue)
        private val isFired: TextView = itemView.findViewById(R.id.txtFired)
        private val divider: View = itemView.findViewById(R.id.divider)

        init {
            itemView.setOnClickListener {
                listener?.apply {
                    val position = adapterPosition
                    // Taps while the item has no adapter position, such as during removal, are
                    // ignored.
                    if(position != RecyclerView.NO_POSITION) {
                        this.onItemClick(position)
                    }
                }
            }
        }

        fun setData(current: AlertHistoryGroupCondition, position: Int) {
            executionValue.text = current.formattedExecutionValue()
            conditionTxt.text = current.getConditionText()
            isFired.text = current.getIsFiredAsText()
            // no divider below the last condition
            if(position == list.list.size -1){
                divider.visibility = View.INVISIBLE
            } else {
                // Set explicitly because a recycled holder may have hidden it for an earlier last
                // row.
                divider.visibility = View.VISIBLE
            }
        }
    }

    interface OnItemClickListener{
        fun onItemClick(position: Int)
    }
}
