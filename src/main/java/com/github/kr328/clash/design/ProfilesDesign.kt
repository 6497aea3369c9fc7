package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.databinding.DesignProfilesBinding
import com.github.kr328.clash.design.databinding.DesignProfilesBindingImpl
import com.github.kr328.clash.design.ui.Insets
import com.github.kr328.clash.service.data.Imported
import com.lmwd.nt.R
import java.util.UUID

class ProfilesDesign(context: Context) : Design<ProfilesDesign.Request>(context) {
    sealed class Request {
        object Create : Request()
        object UpdateAll : Request()
        class Select(val uuid: UUID) : Request()
    }

    @JvmField
    val binding: DesignProfilesBinding =
        DesignProfilesBindingImpl(LayoutInflater.from(context).inflate(R.layout.design_profiles, null))

    @JvmField
    val rotateAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        .apply { duration = 1000; repeatCount = Animation.INFINITE }

    override val root: View get() = binding.root

    private val status = root.findViewById<TextView>(R.id.profiles_status)!!
    private var rows: List<String> = emptyList()
    private var uuids: List<UUID> = emptyList()

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(48, 32, 48, 32) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]
            holder.itemView.setOnClickListener { requests.trySend(Request.Select(uuids[position])) }
        }
    }

    init {
        binding.mSelf = this
        binding.mainList.recyclerList.layoutManager = LinearLayoutManager(context)
        binding.mainList.recyclerList.adapter = adapter
        binding.executePendingBindings()
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            surface.setInsets(Insets(bars.left, bars.top, bars.right, bars.bottom))
            insets
        }
    }

    // Each row: name, address, and whether it is active or its last update failed.
    fun showProfiles(profiles: List<Imported>, active: UUID?, failures: Map<UUID, String>) {
        rows = profiles.map { p ->
            listOfNotNull(
                if (p.uuid == active) "✓ ${p.name}" else p.name,
                p.url,
                failures[p.uuid]?.let { "更新失败：$it" },
            ).joinToString("\n")
        }
        uuids = profiles.map { it.uuid }
        adapter.notifyDataSetChanged()
    }

    fun showStatus(text: String) {
        status.text = text
    }

    fun stopUpdating() = binding.updateView.clearAnimation()
}
