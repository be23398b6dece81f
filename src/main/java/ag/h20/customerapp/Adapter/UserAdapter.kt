/*
 * Lists Cognito groups in a RecyclerView, one client_card row per group showing its description,
 * and reports row taps by adapter position to an optional listener. Each holder captures the
 * listener when it is created, so setOnItemClickListener must be called before rows are first
 * created; holders built earlier keep the listener they had, possibly null.
 */
package ag.h20.customerapp.Adapter

import ag.h20.customerapp.R

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.services.cognitoidentityprovider.model.GroupType

class UserAdapter(context: Context, private val list: List<GroupType>) :
    RecyclerView.Adapter<UserAdapter.MyViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until setOnItemClickListener is called; while null, row taps do nothing.
     */
    private var clickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class MyViewHolder(itemView: View, listener: OnItemClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        private val textUserName: TextView

        fun setData(current: String) {
            textUserName.text = current
        }

        init {
            textUserName = itemView.findViewById(R.id.textUserName)
            itemView.setOnClickListener {
                if (listener != null) {
                    val pos = adapterPosition
                    // adapterPosition is NO_POSITION while the row is removed or a layout is
                    // pending, so such taps are dropped.
                    if (pos != RecyclerView.NO_POSITION) {
                        listener.onItemClick(pos)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view: View = inflater.inflate(R.layout.client_card, parent, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val current: String = list[position].description
        holder.setData(current)
    }


}
