// Stand-in for es.alesagal's RecyclerAdapter, which no registry serves: a RecyclerView adapter over a
// list that inflates one layout per row and builds each holder from its class's (View) constructor.
package es.alesagal.recycleradapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerAdapter<VH : RecyclerView.ViewHolder>(
    items: Collection<*>,
    @LayoutRes private val layout: Int,
    private val holderClass: Class<VH>
) : RecyclerView.Adapter<VH>() {

    private var items: Collection<*> = items

    /** For adapters that give their layout by overriding getLayout(). */
    constructor(items: Collection<*>, holderClass: Class<VH>) : this(items, 0, holderClass)

    @LayoutRes
    open fun getLayout(): Int = layout

    /** Replaces the rows and redraws them. */
    fun setData(items: Collection<*>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(getLayout(), parent, false)
        return holderClass.getConstructor(android.view.View::class.java).newInstance(view)
    }

    abstract override fun onBindViewHolder(holder: VH, position: Int)
}
