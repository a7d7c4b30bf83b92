/*
 * Binds a fixed list of cities to rows of the nearby_item layout. onCreateViewHolder inflates a
 * row, and its ViewHolder looks up the two text views once. onBindViewHolder fills them from the
 * city at that position. getItemId returns the city's id, so RecyclerView can key rows by city
 * when stable ids are on.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.model.NearbyData

/**
 * One row per city, with its name and data; the city id is the stable item id.
 */
class NearbyAdapter(private val cities: List<NearbyData>) : RecyclerView.Adapter<NearbyAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cityName: TextView = view.findViewById(R.id.cityName)
        val data: TextView = view.findViewById(R.id.data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.nearby_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.cityName.text = cities[position].cityName
        holder.data.text = cities[position].data.toString()
    }

    override fun getItemCount() = cities.size

    override fun getItemId(position: Int) = cities[position].id.toLong()
}
