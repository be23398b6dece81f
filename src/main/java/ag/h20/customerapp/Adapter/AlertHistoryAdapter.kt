/*
 * Lists AlertHistory entries, each card showing a dd/MM/yyyy date, a Sim/Não fired marker and a
 * nested list of conditions loaded from the API. Each bind starts an io-thread request for that
 * entry's condition group, and the main-thread result installs an AlertHistoryConditionsAdapter in
 * the card's inner RecyclerView. The adapter counts answered requests in childDataLoadingCount.
 * When the count reaches the list size, it tells the HierarchyDataLoading owner that all data has
 * loaded. MyViewHolder is inner so it can reach that counter, the list and the callback.
 */
package ag.h20.customerapp.Adapter

import ag.h20.customerapp.R
import ag.h20.customerapp.`object`.Alert
import ag.h20.customerapp.`object`.AlertHistory
import ag.h20.customerapp.`object`.ConditionEmbedded
import ag.h20.customerapp.rest.H20ApiClient
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AlertHistoryAdapter(private val context: Context, private val list: List<AlertHistory>, private val alert: Alert, var hierarchyDataLoading: AlertHistoryAdapter.HierarchyDataLoading)
    : RecyclerView.Adapter<AlertHistoryAdapter.MyViewHolder>(){

    /**
     * Incremented only on a successful conditions response, so a failed request leaves it
     * unchanged and the finished callback then does not fire.
     */
    var childDataLoadingCount = 0;
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var clickListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return list.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        this.clickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.alert_history_card, viewGroup, false)
        return MyViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.setData(list[position], alert, position, context)
    }

    inner class MyViewHolder(itemView: View, listener: OnItemClickListener?) : RecyclerView.ViewHolder(itemView){
        private val dateTxtView: TextView = itemView.findViewById(R.id.dataValue)
        private val imgFired: ImageView = itemView.findViewById(R.id.imgFired)
        private val isFired: TextView = itemView.findViewById(R.id.txtFired)
        private val conditionsConstraint: ConstraintLayout = itemView.findViewById(R.id.conditionsConstraint)
        private val recyclerViewConditions: RecyclerView = itemView.findViewById(R.id.recyclerViewConditions)
        /** The conditions request of the entry this holder shows; a rebind drops the earlier one's answer. */
        private var conditionsRequest: Disposable? = null

        init {
            itemView.setOnClickListener {
                listener?.apply {
                    val position = adapterPosition
                    if(position != RecyclerView.NO_POSITION) {
                        this.onItemClick(position, itemView)
                    }
                }
            }
        }

        fun setData(current: AlertHistory, alert: Alert, position: Int, context: Context) {
            // The date here, and the request id below, come from alert.histories at the bound
            // position rather than from current, so alert.histories needs at least as many entries
            // as list.
            dateTxtView.text = dataConfig(alert.histories[position].date)

            if(current.fired){
                isFired.text = "Sim"
                imgFired.visibility = View.VISIBLE
            } else{
                isFired.text = "Não"
                // INVISIBLE still reserves the icon's space in the layout, unlike GONE.
                imgFired.visibility = View.INVISIBLE
            }

            // The lazy client is built at its first use in the request below, so each bind creates
            // a new H20ApiClient.
            val client : H20ApiClient by lazy {
                H20ApiClient.create(context)
            }
            conditionsRequest?.dispose()
            conditionsRequest = client.getConditionAlertHistoryGroupById(alert.histories[position].id_)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ConditionEmbedded> {
                    // Counts this response. With three history entries, the third successful
                    // response makes the count equal list.size and triggers
                    // finishedLoadingAllData.
                    childDataLoadingCount += 1

                    recyclerViewConditions.adapter = AlertHistoryConditionsAdapter(context, it.list)
                    // A fresh adapter and layout manager replace whatever a recycled holder showed
                    // before.
                    recyclerViewConditions.layoutManager = LinearLayoutManager(context)
                    // notify once every history item has loaded its conditions
                    if (childDataLoadingCount == list.size){
                        hierarchyDataLoading.finishedLoadingAllData()
                    }
                },
                    Consumer<Throwable> {
                        // Errors are only printed and leave the nested list as it was.
                        System.out.print(it)
                    })

        }

        // turns "yyyy-MM-ddT..." into "dd/MM/yyyy"
        fun dataConfig(date: String): String{
            var newData = date.split("T")[0]
            // A date part with fewer than three '-'-separated pieces makes index [2] throw
            // IndexOutOfBoundsException.
            newData = newData.split("-")[2] + "/" + newData.split("-")[1] + "/" + newData.split("-")[0]


            return newData
        }
    }

    interface OnItemClickListener{
        fun onItemClick(position: Int, view: View)
    }

    interface HierarchyDataLoading{
        fun finishedLoadingAllData()
    }
}
