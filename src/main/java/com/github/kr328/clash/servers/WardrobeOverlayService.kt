package com.github.kr328.clash.servers

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

data class Weapon(val id:Int, val name:String, val icon:String)

data class Item(
    val id: Int,
    val name: String,
    val category: String,
    val quality: Int,
    val icon: String,
    val weapons: Set<Weapon>,
    val available: Boolean = true,
    val twinForms: List<Int> = emptyList()
)

data class ChoiceTile(val card: MaterialCardView, val title: TextView, val mark: RadioButton) {
    fun setEnabled(enabled: Boolean) {
        card.isEnabled=enabled
        card.alpha=if (enabled) 1f else .6f
    }
}

inner class ItemsAdapter:RecyclerView.Adapter<Holder>(){
    init{setHasStableIds(true)}
    /**
     * Stable ids come from item ids, so ids must be unique within shown.
     */
    override fun getItemId(position:Int)=shown[position].id.toLong()
    override fun getItemCount()=shown.size
    // A payload made only of "state" markers refreshes the selection state; anything else rebinds fully
    override fun onBindViewHolder(holder:Holder,position:Int,payloads:MutableList<Any>){if(payloads.isNotEmpty()&&payloads.all{it=="state"})bindState(holder,shown[position]) else onBindViewHolder(holder,position)}
    fun bindState(holder:Holder,item:Item){
        // An item also counts as selected or pending when that id is one of its twin forms.
        val selectedMatch=item.id==selectedId||item.twinForms.contains(selectedId)
        val pendingMatch=item.id==pendingId||item.twinForms.contains(pendingId)
        // The pending prefix takes precedence over the selected mark.
        holder.title.text=when{pendingMatch->"应用中 · ";selectedMatch->"✓ ";else->""}+item.name
        holder.root.background=rounded(if(selectedMatch) selected else Color.WHITE,20)
        holder.title.setTextColor(if(selectedMatch) blue else ink)
    }

    override fun onCreateViewHolder(parent:ViewGroup,viewType:Int)=Holder(LinearLayout(this@WardrobeOverlayService))
    override fun onViewRecycled(holder:Holder){
        holder.load?.cancel()
        // Clearing boundIcon makes the next bind reload, since the cancelled load may never have
        // set the image.
        holder.boundIcon=null
    }
    override fun onBindViewHolder(holder:Holder,position:Int){
        val item=shown[position]
        bindState(holder,item)
        holder.picture.contentDescription=if(item.icon.isEmpty())"包内缺少图标 · ${item.name}" else item.name
        // Icon work runs only when the icon changes, so rebinding the same item keeps its bitmap.
        // Any running load is cancelled first.
        if(holder.boundIcon!=item.icon){
            holder.load?.cancel()
            holder.boundIcon=item.icon
            holder.picture.setImageDrawable(null)
            holder.picture.setPadding(if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0)
            holder.picture.imageTintList=if(item.icon.isEmpty())ColorStateList.valueOf(Color.rgb(95,99,104))else null
            // The load rechecks boundIcon before setting the bitmap, because the holder may have
            // been rebound to another icon while loading. An empty icon gets a tinted placeholder
            // instead.
            if(item.icon.isEmpty())holder.picture.setImageResource(android.R.drawable.ic_menu_gallery)
            else holder.load=scope.launch{val icon=loadIcon(item.icon);if(holder.boundIcon==item.icon)holder.picture.setImageBitmap(icon)}
        }
        holder.picture.setOnClickListener{select(item)}
        holder.title.setOnClickListener{select(item)}
        val key=item.id.toString()
        holder.star.text=if(key in favorites)"★" else "☆"
        holder.star.contentDescription="收藏 ${item.name}"
        holder.star.setOnClickListener{if(key in favorites)favorites.remove(key)else favorites.add(key);writeFavorites()
            if(cardLoaded=="stickers"){loadAll();refreshBoard()}else{search()
                // search() may rebuild shown, so the row is found again by id or twin form and
                // gets only a state refresh if it is still listed.
                val nowIndex=shown.indexOfFirst{it.id==item.id||it.twinForms.contains(item.id)}
                if(nowIndex>=0)roster.adapter?.notifyItemChanged(nowIndex,"state")}
        }
    }
}

inner class Holder(val root: LinearLayout):RecyclerView.ViewHolder(root){
    val picture=ImageView(this@WardrobeOverlayService).apply{scaleType=ImageView.ScaleType.FIT_CENTER;background=rounded(container,16)};val title=label("",12f).apply{maxLines=2};val star=button("☆"){};var boundIcon:String?=null;var load:Job?=null
    init{
        root.orientation=LinearLayout.VERTICAL
        root.setPadding(dp(7),dp(7),dp(7),dp(7))
        root.addView(picture,LinearLayout.LayoutParams(-1,dp(76)))
        root.addView(title,LinearLayout.LayoutParams(-1,dp(36)))
        root.addView(LinearLayout(this@WardrobeOverlayService).apply{orientation=LinearLayout.HORIZONTAL;addView(star,LinearLayout.LayoutParams(0,dp(28),1f))},LinearLayout.LayoutParams(-1,dp(28)))
    }
}
