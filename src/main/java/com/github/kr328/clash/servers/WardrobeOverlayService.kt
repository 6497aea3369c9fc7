/*
 * Runs a foreground service that shows a draggable floating panel for browsing cosmetic items,
 * weapons and vehicles, and for applying an item. On creation it loads the bundled wardrobe data,
 * builds the views, adds the overlay window if overlay permission is granted, and opens the first
 * tab. Tab and sidebar buttons set tab, category, weaponId and query. Each change runs filter(),
 * which launches applyFilter on the main scope with a snapshot of that state, and ItemsAdapter
 * draws the list shown as a three-column grid. Tapping a tile sends a request through the client
 * and then marks the tile selected; favorites are an in-memory set written back to preferences.
 */
package com.github.kr328.clash.servers

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.app.Dialog
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.LruCache
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.app.NotificationCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import com.github.kr328.clash.common.util.LegendaryMeleeGlobalSelectionState
import com.github.kr328.clash.common.util.LegendaryPistolSelectionState
import com.github.kr328.clash.common.util.LocalLegendaryMeleeCatalog
import com.github.kr328.clash.common.util.LocalLegendaryPistolCatalog
import com.github.kr328.clash.common.util.LocalVehicleCatalog
import com.github.kr328.clash.common.util.ManagedRuleBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import kotlin.math.abs

/**
 * Returns an empty string when the id has no entry, so callers never get null.
 */
internal fun Map<Int, String>.nameFor(id: Int) = this[id] ?: ""

/**
 * Each lazy dependency below is built by invoking WardrobeOverlayServiceLambda with its own index
 * and casting the result, so none exists until first used.
 */
@Suppress("UNCHECKED_CAST")
class WardrobeOverlayService : Service() {
    internal val client by lazy { WardrobeOverlayServiceLambda(this, 0)() as CosmeticClient }
    private val gameOverlay by lazy { WardrobeOverlayServiceLambda(this, 1)() as GameOverlayController }
    internal val legendaryMeleeCatalog: LocalLegendaryMeleeCatalog by lazy { WardrobeOverlayServiceLambda(this, 2)() as LocalLegendaryMeleeCatalog }
    internal val legendaryMeleeState: LegendaryMeleeGlobalSelectionState by lazy { WardrobeOverlayServiceLambda(this, 3)() as LegendaryMeleeGlobalSelectionState }
    internal val legendaryPistolCatalog: LocalLegendaryPistolCatalog by lazy { WardrobeOverlayServiceLambda(this, 4)() as LocalLegendaryPistolCatalog }
    internal val legendaryPistolState: LegendaryPistolSelectionState by lazy { WardrobeOverlayServiceLambda(this, 5)() as LegendaryPistolSelectionState }
    val prefs by lazy { WardrobeOverlayServiceLambda(this, 6)() as SharedPreferences }
    /**
     * This set is edited in place by the star buttons and saved only when writeFavorites is
     * called.
     */
    val favorites by lazy { WardrobeOverlayServiceLambda(this, 7)() as LinkedHashSet<String> }
    val windowManager by lazy { WardrobeOverlayServiceLambda(this, 8)() as WindowManager }
    /**
     * Coroutines in this scope run on the main thread, and onDestroy cancels all of them.
     */
    val scope = MainScope()
    internal val drawing by lazy { DrawingController(this) }
    var drawingStatus: TextView? = null
    var drawingFrameBox: CheckBox? = null; var drawingRadarBox: CheckBox? = null
    var updatingDrawingControls = false
    var profilePage: PersonalProfilePage? = null
    var profileSaveJob: Job? = null
    var logos: List<Pair<Int, String>> = emptyList()
    var upgradeCounterView: View? = null
    var settingsDialog: Dialog? = null
    val ink = Color.rgb(32, 33, 36); val blue = Color.rgb(26, 115, 232); val selected = Color.rgb(232, 240, 254); val container = Color.rgb(241, 243, 244)
    var all: List<Item> = emptyList(); var shown: List<Item> = emptyList(); var weapons: List<Weapon> = emptyList()
    var vehicleModels: List<LocalVehicleCatalog.Model> = emptyList()
    val weaponButtons = HashMap<Int, LinearLayout>(); val vehicleButtons = HashMap<Int, LinearLayout>()
    /**
     * LruCache counts entries here, because sizeOf is not overridden, so at most 64 decoded icons
     * are kept.
     */
    val cache = LruCache<String, Bitmap>(64)
    val adapter = ItemsAdapter()
    var window: FrameLayout? = null; var panel: View? = null; var side: LinearLayout? = null; var grid: RecyclerView? = null; var footer: TextView? = null
    /**
     * Throws if read before buildViews has created the grid.
     */
    val roster get() = grid!!
    /**
     * The setter is renamed so it does not clash on the JVM with the setCollapsed(Boolean)
     * function below.
     */
    @set:JvmName("collapsedState") var collapsed = false
    var expandedX = 0; var expandedY = 0
    /**
     * The category is a sidebar section name, "枪械", "收藏", "全部" or "vehicle:<id>", and filter()
     * reads it in that form.
     */
    var tab = "人物"; var category = "衣服"; var cardLoaded: String? = null
    var status = "就绪"; private set
    /**
     * A pendingId of 0 means no request is in flight.
     */
    var weaponId = 0; var selectedId = 0; var pendingId = 0
    private var query = ""; private var filterJob: Job? = null; private var params: WindowManager.LayoutParams? = null; private var favButton: TextView? = null
    private lateinit var root: FrameLayout; private lateinit var bubble: TextView; private lateinit var searchBox: EditText
    private lateinit var body: View; private lateinit var pageScroll: ScrollView; private lateinit var page: LinearLayout
    private val tabButtons = LinkedHashMap<String, TextView>()
    /**
     * This order sets the order of the buttons in the 人物 sidebar.
     */
    private val sections = listOf("衣服", "裤子", "鞋子", "套装", "头发", "脸部", "面罩", "眼镜", "头盔", "头饰", "背包", "背包挂件", "降落伞", "其他", "收藏")

    companion object {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // On O and later the channel must exist before startForeground uses the "panel" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel("panel", "外观面板", NotificationManager.IMPORTANCE_LOW))
        startForeground(2, NotificationCompat.Builder(this, "panel").setSmallIcon(android.R.drawable.ic_menu_gallery).setContentTitle("外观面板运行中").setOngoing(true).build())
        expandedX = dp(16); expandedY = dp(72)
        // switchTab must run after buildViews, because it touches the lateinit body, searchBox,
        // pageScroll and page.
        loadLogos(); loadAll(); buildViews()
        // -2 is WRAP_CONTENT. Without overlay permission, no window is added and the game overlay
        // is not started.
        if (Settings.canDrawOverlays(this)) { addWindow(-2, -2, expandedX, expandedY); gameOverlay.start() }
        switchTab("人物")
    }

    /**
     * The window and game overlay are removed before the scope is cancelled.
     */
    override fun onDestroy() { releaseOverlayResources(); scope.cancel(); super.onDestroy() }

    /**
     * Adding .5 rounds to the nearest pixel: 7dp at density 2.625 gives 18.375 + .5 = 18.875,
     * which becomes 18.
     */
    fun dp(v: Int) = (v * resources.displayMetrics.density + .5f).toInt()
    fun rounded(color: Int, radiusDp: Int): Drawable = GradientDrawable().apply { setColor(color); cornerRadius = dp(radiusDp).toFloat() }
    fun label(text: String, size: Float) = TextView(this).apply { this.text = text; textSize = size; setTextColor(ink); gravity = Gravity.CENTER }
    fun button(text: String, onClick: () -> Unit) = label(text, 13f).apply { setPadding(dp(10), dp(4), dp(10), dp(4)); background = rounded(container, 14); isClickable = true; setOnClickListener { onClick() } }
    fun setStatus(text: String) { status = text; footer?.text = text }
    /**
     * Returns the index of the first prefix the category starts with, else 99. Example:
     * "helmet_03" gives 9, "coat_x" gives 1 and "hat" gives 99. "head" is tested before "helmet_",
     * so "headband" ranks 8.
     */
    fun typeRank(category: String) = listOf("suit", "coat", "pants", "shoes", "hair", "face", "mask", "glasses", "head", "helmet_", "backpack_", "parachute", "weapon_", "vehicle_").indexOfFirst { category.startsWith(it) }.let { if (it < 0) 99 else it }

    fun loadAll() {
        val panel = ManagedRuleBundle.panel(this, null, "wardrobe.json")
        val rows = panel.getJSONArray("items")
        // Each row is a positional array [id, name, category, quality, icon, weaponIds]; a
        // malformed row throws JSONException and loadAll stops.
        all = (0 until rows.length()).map { rows.getJSONArray(it) }.map { r -> val w = r.getJSONArray(5); Item(r.getInt(0), r.getString(1), r.getString(2), r.getInt(3), r.getString(4), (0 until w.length()).map(w::getInt).toSet()) }
        val models = panel.getJSONArray("weapons")
        weapons = (0 until models.length()).map { models.getJSONArray(it) }.map { Weapon(it.getInt(0), it.getString(1), it.getString(2)) }
        vehicleModels = LocalVehicleCatalog(ManagedRuleBundle.panel(this, null, "fwq/vehicle-catalog.json")).models
        // Keeps weaponId pointing at a loaded weapon, falling back to the first one, or 0 when the
        // list is empty.
        if (weapons.none { it.id == weaponId }) weaponId = weapons.firstOrNull()?.id ?: 0
    }

    /**
     * A cache hit returns at once. A miss decodes on the IO dispatcher and caches only a non-null
     * bitmap, so a failed decode is tried again next time.
     */
    suspend fun loadIcon(path: String): Bitmap? = cache[path] ?: withContext(Dispatchers.IO) { decodeIcon(path) }?.also { cache.put(path, it) }

    /**
     * A fresh copy is stored, so later edits to favorites do not change the set handed to the
     * editor.
     */
    fun writeFavorites() = prefs.edit().putStringSet("favorites", LinkedHashSet(favorites)).apply()

    /**
     * Builds one root FrameLayout holding the 380x460dp panel and the 52dp bubble; applyMorph
     * switches between them. The panel stacks a header, the search box, the sidebar-plus-grid
     * body, a page area for the drawing and profile tabs, and the status footer.
     */
    private fun buildViews() {
        val tabs = LinearLayout(this)
        // TabAndCategoryAction with mode 0 switches tabs; the sidebar uses mode 1 for categories.
        listOf("人物", "枪械", "载具", "收藏", "绘制", "资料").forEach { t -> tabs.addView(button(t, TabAndCategoryAction(this, t, 0)).also { tabButtons[t] = it }, LinearLayout.LayoutParams(-2, dp(34)).apply { marginEnd = dp(4) }) }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The drag handle passes no tap action, so a plain tap on it does nothing.
            addView(label("✥", 18f).apply { setOnTouchListener(dragger(null)); contentDescription = "拖动面板" }, LinearLayout.LayoutParams(dp(32), dp(34)))
            addView(HorizontalScrollView(this@WardrobeOverlayService).apply { addView(tabs) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button("⚙") { WardrobeOverlayServiceLambda(this@WardrobeOverlayService, 9)() }.apply { contentDescription = "设置" })
            addView(button("—") { WardrobeOverlayServiceLambda(this@WardrobeOverlayService, 10)() }.apply { contentDescription = "收起面板" })
        }
        // Every edit re-runs search, and filter() cancels the previous job, so only the latest
        // query is applied.
        searchBox = EditText(this).apply { hint = "搜索外观（空格分隔多个词）"; textSize = 13f; isSingleLine = true; doAfterTextChanged { search() } }
        val s = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { side = it }
        val g = RecyclerView(this).apply { layoutManager = GridLayoutManager(this@WardrobeOverlayService, 3); adapter = this@WardrobeOverlayService.adapter }.also { grid = it }
        // The sidebar column is a fixed 84dp wide, and the grid takes the rest of the width.
        body = LinearLayout(this).apply { addView(ScrollView(this@WardrobeOverlayService).apply { addView(s) }, LinearLayout.LayoutParams(dp(84), -1)); addView(g, LinearLayout.LayoutParams(0, -1, 1f)) }
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pageScroll = ScrollView(this).apply { addView(page); visibility = View.GONE }
        val f = label(status, 12f).apply { gravity = Gravity.START; setPadding(dp(4), dp(4), dp(4), 0) }.also { footer = it }
        val p = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; background = rounded(Color.WHITE, 18); setPadding(dp(8), dp(8), dp(8), dp(8))
            addView(header); addView(searchBox)
            addView(body, LinearLayout.LayoutParams(-1, 0, 1f)); addView(pageScroll, LinearLayout.LayoutParams(-1, 0, 1f)); addView(f)
        }.also { panel = it }
        // Dragging the bubble moves the window, and a tap on it expands the panel.
        bubble = label("衣", 20f).apply { setTextColor(Color.WHITE); background = rounded(blue, 26); visibility = View.GONE; contentDescription = "展开面板"; setOnTouchListener(dragger { setCollapsed(false) }) }
        root = FrameLayout(this).apply { addView(p, FrameLayout.LayoutParams(dp(380), dp(460))); addView(bubble, FrameLayout.LayoutParams(dp(52), dp(52))) }
    }

    // Drags the window; a touch that does not move counts as a tap.
    private fun dragger(onTap: (() -> Unit)?): View.OnTouchListener {
        // Each listener keeps its own drag state: the touch-down point, the window position at
        // touch-down, and whether the threshold was passed.
        var sx = 0f; var sy = 0f; var px = 0; var py = 0; var moved = false
        return View.OnTouchListener { _, e ->
            val p = params ?: return@OnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; px = p.x; py = p.y; moved = false }
                // The threshold uses the sum of the x and y offsets: dx 4dp plus dy 3dp is 7dp,
                // which is above 6 and starts a drag. After that, every move follows the finger
                // until the next touch-down.
                MotionEvent.ACTION_MOVE -> if (moved || abs(e.rawX - sx) + abs(e.rawY - sy) > dp(6)) {
                    moved = true; p.x = px + (e.rawX - sx).toInt(); p.y = py + (e.rawY - sy).toInt(); window?.let { windowManager.updateViewLayout(it, p) }
                }
                MotionEvent.ACTION_UP -> if (!moved) onTap?.invoke()
            }
            // Consuming ACTION_DOWN is what makes the later MOVE and UP events reach this
            // listener.
            true
        }
    }

    /**
     * Adds the root view as an overlay, or updates its layout if it is already attached. The
     * window flags come from the current collapsed value.
     */
    fun addWindow(w: Int, h: Int, x: Int, y: Int, animateFromCenter: Boolean = false) {
        @Suppress("DEPRECATION") val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        // Only the expanded panel takes focus, so its search field can be typed in.
        val p = WindowManager.LayoutParams(w, h, type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or if (collapsed) WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE else 0, PixelFormat.TRANSLUCENT)
            .apply { gravity = Gravity.TOP or Gravity.START; this.x = x; this.y = y }
        if (root.parent != null) windowManager.updateViewLayout(root, p) else windowManager.addView(root, p)
        // Later drags and collapse animations change these stored params.
        window = root; params = p
        if (animateFromCenter) root.apply { scaleX = .9f; scaleY = .9f; animate().scaleX(1f).scaleY(1f).setDuration(150).start() }
    }

    /**
     * f runs from 0, panel only, to 1, bubble only; values in between cross-fade. Example: f = 0.4
     * gives panel alpha 0.6 and bubble alpha 0.4, with both visible.
     */
    fun applyMorph(f: Float) {
        panel?.visibility = if (f < 1f) View.VISIBLE else View.GONE; panel?.alpha = 1f - f
        bubble.visibility = if (f > 0f) View.VISIBLE else View.GONE; bubble.alpha = f
    }

    fun setCollapsed(collapsing: Boolean) {
        val w = window ?: return; val p = params ?: return
        // When expanding, the saved expanded position is restored before the animation runs.
        if (!collapsing) { p.x = expandedX; p.y = expandedY }
        // The runnable gets the start time, so it can compute its progress from elapsed uptime.
        w.post(CollapseRunnable(this, w, collapsing, p, SystemClock.uptimeMillis()))
    }

    fun restoreOverlaysAfterTmgForeground() {
        val w = window ?: return; val p = params ?: return
        // Removes and re-adds the window with the same size and position, and the flags are
        // rebuilt from the current collapsed value.
        windowManager.removeViewImmediate(w); addWindow(p.width, p.height, p.x, p.y)
    }

    fun releaseOverlayResources() {
        gameOverlay.stop()
        window?.let { windowManager.removeViewImmediate(it) }; window = null
        releaseSettingsOverlays()
    }

    fun switchTab(name: String) {
        // Only the 收藏 tab sets cardLoaded to "stickers". The star handler checks this to reload
        // everything rather than just re-filter.
        tab = name; cardLoaded = if (name == "收藏") "stickers" else name
        tabButtons.forEach { (t, b) -> b.background = rounded(if (t == name) selected else container, 14); b.setTextColor(if (t == name) blue else ink) }
        val isPage = name == "绘制" || name == "资料"
        body.visibility = if (isPage) View.GONE else View.VISIBLE; searchBox.visibility = body.visibility; pageScroll.visibility = if (isPage) View.VISIBLE else View.GONE
        // The drawing and profile pages are rebuilt from scratch on each visit, and the return
        // skips the item board.
        if (isPage) { page.removeAllViews(); if (name == "绘制") showDrawingPage(page) else showProfilePage(page); return }
        // With no vehicle models this gives "vehicle:null", which filter() turns into a null
        // vehicle through toIntOrNull.
        category = when (name) { "人物" -> "衣服"; "载具" -> "vehicle:${vehicleModels.firstOrNull()?.id}"; "收藏" -> "全部"; else -> "枪械" }
        refreshBoard()
    }

    fun refreshBoard() { sidebar(); filter() }

    fun sidebar() {
        val s = side ?: return
        // The button maps are cleared, so refreshModelSidebarSelection only marks buttons added
        // during this rebuild.
        s.removeAllViews(); weaponButtons.clear(); vehicleButtons.clear(); favButton = null
        // Adds a full-width 收藏 button whose action is the lambda with the given index, and
        // remembers it for highlighting.
        val fav = { id: Int -> s.addView(button("收藏") { WardrobeOverlayServiceLambda(this, id)() }.also { favButton = it }, LinearLayout.LayoutParams(-1, dp(36)).apply { bottomMargin = dp(4); marginEnd = dp(6) }) }
        when (tab) {
            "人物" -> sections.forEach { n -> s.addView(button(n, TabAndCategoryAction(this, n, 1)).apply { if (n == category) { background = rounded(selected, 14); setTextColor(blue) } }, LinearLayout.LayoutParams(-1, dp(36)).apply { bottomMargin = dp(4); marginEnd = dp(6) }) }
            "枪械" -> { fav(11); WeaponSidebarBuilder(weapons, this).build(scope) }
            "载具" -> { fav(12); VehicleSidebarBuilder(this).build(scope) }
        }
        refreshModelSidebarSelection()
    }

    fun refreshModelSidebarSelection() {
        // Expects child 1 of each model button to be its TextView label.
        val mark = { b: LinearLayout, on: Boolean -> b.background = rounded(if (on) selected else Color.TRANSPARENT, 16); (b.getChildAt(1) as TextView).setTextColor(if (on) blue else ink) }
        // A weapon button is highlighted only while the favorites view of that tab is not active.
        weaponButtons.forEach { (id, b) -> mark(b, category != "收藏" && weaponId == id) }
        vehicleButtons.forEach { (id, b) -> mark(b, category == "vehicle:$id") }
        favButton?.apply { background = rounded(if (category == "收藏") selected else container, 14); setTextColor(if (category == "收藏") blue else ink) }
    }

    fun selectWeapon(weapon: Weapon) { weaponId = weapon.id; category = "枪械"; refreshModelSidebarSelection(); filter() }
    fun selectVehicle(vehicle: LocalVehicleCatalog.Model) { category = "vehicle:${vehicle.id}"; refreshModelSidebarSelection(); filter() }

    fun search() { query = searchBox.text.toString().trim(); filter() }

    fun filter() {
        filterJob?.cancel()
        val vehicle = if (category.startsWith("vehicle:")) category.substringAfter(':').toIntOrNull() else null
        // Splitting on whitespace and dropping empty parts turns "  red  hat " into ["red",
        // "hat"], and an empty query into no terms.
        val terms = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Maps each item id to the vehicle model that lists it; if an item appears in several
        // models, the last one wins.
        val membership = vehicleModels.flatMap { m -> m.items.map { it to m.id } }.toMap()
        // The favorites set is copied, so star edits made during the job do not change its input.
        filterJob = scope.launch { applyFilter(query, category, tab, all, favorites.toSet(), terms, weaponId, vehicle, weapons.associate { it.id to it.name }, membership) }
    }

    // Shows the item as pending, hands it to the engine, then marks it selected with the engine's answer.
    fun select(item: Item) {
        // The "state" payload rebinds only the labels and backgrounds, not the icons.
        pendingId = item.id; adapter.notifyItemRangeChanged(0, shown.size, "state"); setStatus("应用中 · ${item.name}")
        scope.launch {
            // A thrown exception becomes an ok=false answer, so the status and tiles are still
            // updated.
            val answer = try { client.request(JSONObject().put("op", "wardrobe-select").put("id", item.id).put("requestId", UUID.randomUUID().toString())) } catch (e: Exception) { JSONObject().put("ok", false).put("error", e.message ?: "请求失败") }
            // Clears pendingId only if no newer selection has replaced it in the meantime.
            if (pendingId == item.id) pendingId = 0
            if (answer.optBoolean("ok")) { selectedId = item.id; setStatus("✓ ${item.name} · 引擎：${answer.optString("state")}，${if (answer.optBoolean("applied")) "已生效" else "尚未在局内生效"}") }
            else setStatus("应用失败：${answer.optString("error")}")
            adapter.notifyItemRangeChanged(0, shown.size, "state")
        }
    }


data class Weapon(val id:Int, val name:String, val icon:String)

/**
 * Ids in twinForms are matched against selectedId and pendingId, so every form of an item shows
 * the same mark.
 */
data class Item(
    val id: Int,
    val name: String,
    val category: String,
    val quality: Int,
    val icon: String,
    val weapons: Set<Int>,
    val available: Boolean = true,
    val displayId: Int? = null,
    val twinForms: List<Int> = emptyList()
)

data class ChoiceTile(val card: MaterialCardView, val title: TextView, val mark: RadioButton) {
    /**
     * A disabled tile is dimmed to 60% opacity.
     */
    fun setEnabled(enabled: Boolean) {
        card.isEnabled=enabled
        card.alpha=if (enabled) 1f else .6f
    }
}

/**
 * Stable ids come from item ids, so the list shown is expected not to repeat an id.
 */
inner class ItemsAdapter:RecyclerView.Adapter<Holder>(){
    init{setHasStableIds(true)}
    override fun getItemId(position:Int)=shown[position].id.toLong()
    override fun getItemCount()=shown.size
    // A payload made only of "state" markers refreshes the selection state; anything else rebinds fully
    override fun onBindViewHolder(holder:Holder,position:Int,payloads:MutableList<Any>){if(payloads.isNotEmpty()&&payloads.all{it=="state"})bindState(holder,shown[position]) else onBindViewHolder(holder,position)}
    fun bindState(holder:Holder,item:Item){
        val selectedMatch=item.id==selectedId||item.twinForms.contains(selectedId)
        val pendingMatch=item.id==pendingId||item.twinForms.contains(pendingId)
        // A pending request takes priority over the selected mark in the title prefix.
        holder.title.text=when{pendingMatch->"应用中 · ";selectedMatch->"✓ ";else->""}+item.name
        holder.root.background=rounded(if(selectedMatch) selected else Color.WHITE,20)
        holder.title.setTextColor(if(selectedMatch) blue else ink)
    }

    override fun onCreateViewHolder(parent:ViewGroup,viewType:Int)=Holder(LinearLayout(this@WardrobeOverlayService))
    /**
     * Cancels any icon load still running and clears boundIcon, so the next bind always loads
     * again.
     */
    override fun onViewRecycled(holder:Holder){
        holder.load?.cancel()
        holder.boundIcon=null
    }
    override fun onBindViewHolder(holder:Holder,position:Int){
        val item=shown[position]
        bindState(holder,item)
        holder.picture.contentDescription=if(item.icon.isEmpty())"包内缺少图标 · ${item.name}" else item.name
        // The icon is reloaded only when the path changes, so state and favorite rebinds do not
        // blank the picture.
        if(holder.boundIcon!=item.icon){
            holder.load?.cancel()
            holder.boundIcon=item.icon
            holder.picture.setImageDrawable(null)
            // An item with no icon gets 24dp of padding and a grey tinted gallery placeholder; a
            // real icon uses no padding or tint.
            holder.picture.setPadding(if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0,if(item.icon.isEmpty())dp(24)else 0)
            holder.picture.imageTintList=if(item.icon.isEmpty())ColorStateList.valueOf(Color.rgb(95,99,104))else null
            // After loading, boundIcon is checked again, because the holder may have been rebound
            // to another item while the icon was decoding.
            if(item.icon.isEmpty())holder.picture.setImageResource(android.R.drawable.ic_menu_gallery)
            else holder.load=scope.launch{val icon=loadIcon(item.icon);if(holder.boundIcon==item.icon)holder.picture.setImageBitmap(icon)}
        }
        holder.picture.setOnClickListener{select(item)}
        holder.title.setOnClickListener{select(item)}
        // Favorites are stored as item ids turned into strings.
        val key=item.id.toString()
        holder.star.text=if(key in favorites)"★" else "☆"
        holder.star.contentDescription="收藏 ${item.name}"
        holder.star.setOnClickListener{if(key in favorites)favorites.remove(key)else favorites.add(key);writeFavorites()
            // In the favorites tab, unstarring must drop the tile, so the data is reloaded and the
            // board rebuilt. Elsewhere the search is re-run and the matching tile, or one of its
            // twin forms, is refreshed.
            if(cardLoaded=="stickers"){loadAll();refreshBoard()}else{search()
                val nowIndex=shown.indexOfFirst{it.id==item.id||it.twinForms.contains(item.id)}
                if(nowIndex>=0)roster.adapter?.notifyItemChanged(nowIndex,"state")}
        }
    }
}

inner class Holder(val root: LinearLayout):RecyclerView.ViewHolder(root){
    /**
     * Each tile is a 76dp picture, a two-line title and a star row. The star's click handler is
     * replaced on every bind.
     */
    val picture=ImageView(this@WardrobeOverlayService).apply{scaleType=ImageView.ScaleType.FIT_CENTER;background=rounded(container,16)};val title=label("",12f).apply{maxLines=2};val star=button("☆"){};var boundIcon:String?=null;var load:Job?=null
    init{
        root.orientation=LinearLayout.VERTICAL
        root.setPadding(dp(7),dp(7),dp(7),dp(7))
        root.addView(picture,LinearLayout.LayoutParams(-1,dp(76)))
        root.addView(title,LinearLayout.LayoutParams(-1,dp(36)))
        root.addView(LinearLayout(this@WardrobeOverlayService).apply{orientation=LinearLayout.HORIZONTAL;addView(star,LinearLayout.LayoutParams(0,dp(28),1f))},LinearLayout.LayoutParams(-1,dp(28)))
    }
}
}
