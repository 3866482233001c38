/*
 * Runs the whole app in one Activity that swaps whole views instead of starting new screens. stack
 * and views hold the screen history in step, and show, root and onBackPressed push, reset and pop
 * them together. boot asks the backend about the device on statusIo. Back on the main thread it
 * either shows activation or calls activate, which stores the direct source and builds home.
 * Section lists load on loadIo into cache, with pending holding one completion callback per
 * section. The grid, series and player screens read that cache, and a PIN gates categories whose
 * name looks adult.
 */
package com.elrivo.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject

/** Única tela do app: checagem do aparelho, início, grade por categoria, série e player. */
class MainActivity : Activity() {
    /**
     * Kinds of screen recorded in stack, each paired with the view kept at the same index in
     * views.
     */
    enum class Scr { BOOT, ACTIVATE, HOME, GRID, SERIE, PLAYER }

    class Cat(val id: String)

    /**
     * Brings worker results back to the UI thread and schedules the delayed recheck.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Single-thread executors. The device check and the update check run one after the other on
     * statusIo. Section and series loads queue in submit order on loadIo, and the two queues never
     * wait on each other.
     */
    val statusIo = Executors.newSingleThreadExecutor()
    private val loadIo = Executors.newSingleThreadExecutor()
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    val RECHECK_MS = 10 * 60 * 1000L
    /**
     * Time of the last boot, which onResume compares against.
     */
    var lastCheck = 0L
    private val recheck = RecheckLoopRunnable(this)

    /**
     * stack and views always grow and shrink together, so one index gives both a screen and its
     * view.
     */
    val stack = ArrayList<Scr>()
    private val views = ArrayList<View>()

    /**
     * Null until activate runs; load does nothing while it is null.
     */
    var direct: DirectSource? = null
    /**
     * Loaded lists by section key ("canais", "filmes", "series").
     */
    val cache = HashMap<String, List<Item>>()
    val countViews = HashMap<String, TextView>()
    /**
     * A key here means a load for that section is running; the value is what runs when the load
     * ends.
     */
    private val pending = HashMap<String, (List<Item>) -> Unit>()

    var gridCat: String? = null
    var gridCatsRv: RecyclerView? = null
    var gridAdapter: Adapter<Item>? = null
    private var gridRv: RecyclerView? = null
    private var gridAll: List<Item> = emptyList()

    /**
     * While this is true, locked reports no category as locked.
     */
    var adultUnlocked = false
    private var player: VideoView? = null

    /**
     * Created once and kept in preferences: 8 random bytes for the id and 16 for the key, which
     * the tests expect as 16 and 32 hex digits.
     */
    val deviceId by lazy { ident("device_id", 8) }
    val deviceKey by lazy { ident("device_key", 16) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        boot()
    }

    override fun onResume() {
        super.onResume()
        // Returning after more than ten minutes runs the recheck at once instead of waiting for
        // its scheduled post.
        if (System.currentTimeMillis() - lastCheck > RECHECK_MS) recheck.run()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the root screen, back leaves the app.
        if (stack.size <= 1) { finish(); return }
        // The player is stopped before its view is dropped, so playback ends along with the
        // screen.
        if (stack.last() == Scr.PLAYER) stopPlayer()
        stack.removeAt(stack.size - 1); views.removeAt(views.size - 1)
        // The earlier view was kept, so the previous screen reappears as it was, with no reload.
        setContentView(views.last())
    }

    private fun show(s: Scr, v: View, replace: Boolean = false) {
        // replace swaps the top screen instead of stacking a new one, so a single PLAYER entry
        // stays while playback moves on. It needs a non-empty stack.
        if (replace) { stack.removeAt(stack.size - 1); views.removeAt(views.size - 1) }
        stack.add(s); views.add(v); setContentView(v)
    }

    private fun root(s: Scr, v: View) {
        // Clears the history, so back from this screen exits the app.
        stack.clear(); views.clear(); show(s, v)
    }

    // ---- checagem do aparelho ----

    private fun ident(name: String, bytes: Int): String {
        val p = getSharedPreferences("ppv", MODE_PRIVATE)
        // Once a value is stored it is reused, so the id stays the same across launches.
        p.getString(name, null)?.let { return it }
        val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        val s = b.joinToString("", transform = ByteHexFormatter())
        // apply writes asynchronously, but the value returned is already the one being stored.
        p.edit().putString(name, s).apply()
        return s
    }

    /**
     * versionName can be null; "" is sent in that case.
     */
    fun versionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun boot() {
        // Set before the request, so onResume does not start a second check right after boot.
        lastCheck = System.currentTimeMillis()
        root(Scr.BOOT, column().apply { addView(text("Conectando…", 4f, true, Color.WHITE)) })
        statusIo.execute {
            // Any exception, such as no connection, becomes a null result.
            val res = try { Api.hello(deviceId, deviceKey, versionName()) } catch (_: Exception) { null }
            main.post {
                val j = res?.json
                // Only a 2xx status together with "status":"active" activates the device; a 200
                // carrying "blocked" still leads to activation. Otherwise the backend's non-empty
                // "message" is shown, and if there is none, a fixed text chosen by whether any
                // response arrived. For example, a 403 with message "Aparelho bloqueado" shows
                // that text.
                if (res != null && res.code in 200..299 && j?.optString("status") == "active") activate(j)
                else activation(j?.optString("message")?.ifEmpty { null }
                    ?: if (res == null) "Sem conexão com o servidor." else "Aparelho não ativado.")
            }
        }
        // Queued on the same executor, so the update check starts only after the hello request has
        // returned.
        statusIo.execute { AppUpdater.check(this) }
    }

    private fun activation(msg: String) {
        val col = column()
        col.addView(text("Ative este aparelho", 4f, true, Color.WHITE))
        // The id and key are shown so the device can be registered. Tentar novamente reruns boot,
        // which replaces this root screen.
        col.addView(text("ID: $deviceId", 3f, false, Color.WHITE))
        col.addView(text("Chave: $deviceKey", 3f, false, Color.WHITE))
        col.addView(text(msg, 3f, false, Color.parseColor("#FFB74D")))
        col.addView(button("Tentar novamente") { boot() })
        root(Scr.ACTIVATE, col)
    }

    /** Aparelho ativo: a resposta do backend traz a fonte direta do cliente. */
    fun activate(j: JSONObject) {
        // Missing and empty fields both become null.
        fun f(k: String) = j.optString(k).ifEmpty { null }
        // live_format defaults to "ts" when absent.
        direct = DirectSource(f("m3u_url"), f("server"), f("username"), f("password"), f("live_format") ?: "ts")
        // Lists from a previous source are dropped, so home loads fresh ones.
        cache.clear()
        home()
    }

    // ---- início ----

    private fun home() {
        val col = column()
        col.addView(text("Elrivo", 5f, true, Color.WHITE))
        val row = LinearLayout(this)
        for ((key, label) in listOf("canais" to "Canais", "filmes" to "Filmes", "series" to "Séries")) {
            val cell = column()
            cell.addView(button(label) { openSection(key) })
            // The label is kept in countViews so that finishSection and failSection can update it
            // later.
            cell.addView(text(countText(key), 2.4f, false, Color.LTGRAY).also { countViews[key] = it })
            row.addView(cell)
            // Starts loads only for sections not yet cached.
            if (cache[key] == null) load(key, StartHomeCallback)
        }
        // Changing the PIN requires entering the current one first.
        row.addView(button("Senha") { checkPin { askPin("Nova senha", PinChangeCallback(this)) } })
        col.addView(row)
        root(Scr.HOME, col)
        // Schedules the recheck one interval later, every time home is built.
        main.postDelayed(recheck, RECHECK_MS)
    }

    /**
     * For example, a list of 1 gives "1 item", lists of 0 or 3 give "0 itens" or "3 itens", and no
     * cached list gives "Carregando…".
     */
    fun countText(section: String): String = cache[section]?.let { if (it.size == 1) "1 item" else "${it.size} itens" } ?: "Carregando…"

    /** Uma carga por seção: outra chamada só troca o que roda ao terminar. */
    private fun load(section: String, then: (List<Item>) -> Unit) {
        val ds = direct ?: return
        // Checked before storing, because storing makes the key present.
        val running = pending.containsKey(section)
        // A second caller replaces the first callback. Home starts "canais" with
        // StartHomeCallback, and clicking Canais before that load ends swaps in the grid opener
        // without sending another request.
        pending[section] = then
        if (!running) loadIo.execute(LoadDirectTask(ds, section, this))
    }

    private fun openSection(section: String) {
        val list = cache[section]
        // With nothing cached yet, the grid opens when the load finishes.
        if (list != null) grid(section, list) else load(section) { grid(section, it) }
    }

    fun finishSection(section: String, list: List<Item>) {
        cache[section] = list
        countViews[section]?.text = countText(section)
        // The callback is removed before it runs, so it runs once, and a later load of the same
        // section starts afresh.
        pending.remove(section)?.invoke(list)
    }

    fun failSection(section: String, msg: String) {
        // The callback is dropped, so a grid waiting on this section never opens.
        pending.remove(section)
        countViews[section]?.text = "Indisponível"
        toast(msg)
    }

    // ---- grade por categoria ----

    private fun grid(section: String, all: List<Item>) {
        gridAll = all
        // Categories follow their first appearance in the list, and the first one starts selected.
        val cats = all.map { it.grupo }.distinct().map { Cat(it) }
        gridCat = cats.firstOrNull()?.id
        val catsRv = RecyclerView(this)
        catsRv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The current category is marked selected, which focusBg paints in its selected colour.
        // Clicking a locked category asks for the PIN, and a right PIN sets adultUnlocked before
        // the category is selected.
        catsRv.adapter = Adapter(cats, StripButtonFactory(this), { v, c, _ ->
            (v as TextView).text = c.id; v.isSelected = c.id == gridCat
        }, { c, _ -> if (locked(c.id)) checkPin { adultUnlocked = true; GridCatAction(this, c)() } else GridCatAction(this, c)() })
        val rv = RecyclerView(this)
        // Five columns.
        rv.layoutManager = GridLayoutManager(this, 5)
        // The grid starts empty; refreshGrid fills it for the selected category.
        gridAdapter = Adapter(emptyList(), ::gridCell, GridItemBinder, GridItemClick(section, this))
        rv.adapter = gridAdapter
        gridCatsRv = catsRv; gridRv = rv
        refreshGrid()
        val col = column()
        col.addView(catsRv)
        // Zero height with weight 1 lets the grid take whatever height the strip leaves.
        col.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        show(Scr.GRID, col)
    }

    private fun gridCell(): View {
        val ll = column().apply {
            isFocusable = true; isClickable = true; background = focusBg(Color.parseColor("#15161C"))
            setPadding(w(0.6f), h(1f), w(0.6f), h(1f))
        }
        // Children carry the tags "img" and "name" so they can be found with findViewWithTag.
        ll.addView(ImageView(this).apply { tag = "img"; scaleType = ImageView.ScaleType.FIT_CENTER },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h(16f)))
        ll.addView(text("", 2.2f, false, Color.WHITE).apply { tag = "name"; maxLines = 2 })
        // RecyclerView needs its own LayoutParams on item views.
        ll.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ll
    }

    fun refreshGrid() {
        val a = gridAdapter ?: return
        // A locked category shows nothing; otherwise only the items whose grupo equals gridCat are
        // shown.
        a.data = if (locked(gridCat)) emptyList() else gridAll.filter { it.grupo == gridCat }
        a.notifyDataSetChanged()
    }

    fun focusGrid(i: Int) { gridRv?.let { focusAt(it, i) } }

    fun focusAt(rv: RecyclerView, i: Int) {
        rv.scrollToPosition(i)
        // The holder for position i may not exist until the scroll has been laid out, so focus is
        // requested on a later pass. If the holder is still missing, nothing gets focus.
        rv.post { rv.findViewHolderForAdapterPosition(i)?.itemView?.requestFocus() }
    }

    // ---- senha e conteúdo adulto ----

    private fun locked(cat: String?) = !adultUnlocked && cat != null && ADULT.containsMatchIn(cat)

    private fun askPin(title: String, then: (String) -> Unit) {
        val e = EditText(this)
        // Numeric keypad with the digits hidden.
        e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        AlertDialog.Builder(this).setTitle(title).setView(e)
            .setPositiveButton("OK") { _, _ -> then(e.text.toString()) }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun checkPin(then: () -> Unit) = askPin("Senha") {
        // With no PIN stored, the default "0000" applies. A wrong entry shows a toast, and then is
        // not run.
        if (it == getSharedPreferences("ppv", MODE_PRIVATE).getString("pin", "0000")) then() else toast("Senha incorreta")
    }

    // ---- série e player ----

    fun openSerie(item: Item) {
        val col = column()
        col.addView(text(item.titulo, 4f, true, Color.WHITE))
        val loading = text("Carregando…", 2.6f, false, Color.LTGRAY)
        val seasons = RecyclerView(this)
        seasons.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val eps = RecyclerView(this)
        eps.layoutManager = LinearLayoutManager(this)
        col.addView(loading); col.addView(seasons)
        col.addView(eps, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        show(Scr.SERIE, col)
        // The screen is pushed first with its loading text; the load then queues on loadIo behind
        // any running section load.
        loadIo.execute(OpenSerieTask(item, this, loading, eps, seasons))
    }

    fun playFull(list: List<Item>, index: Int, replace: Boolean) {
        // Past the end of the list the player closes.
        val item = list.getOrNull(index) ?: run { if (replace) onBackPressed(); return }
        // Any earlier VideoView is stopped before a new one takes its place.
        stopPlayer()
        val v = VideoView(this)
        // Each finished item plays the next with replace, so the stack keeps one PLAYER entry:
        // HOME, GRID, PLAYER stays that way as playback moves on.
        v.setOnCompletionListener { playFull(list, index + 1, true) }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // the screen stays on the failed item.
        v.setOnErrorListener { _, _, _ -> toast("Não foi possível reproduzir: ${item.titulo}"); true }
        v.setVideoURI(Uri.parse(item.url))
        val box = FrameLayout(this)
        box.setBackgroundColor(Color.BLACK)
        box.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        player = v
        show(Scr.PLAYER, box, replace)
        v.start()
    }

    fun stopPlayer() {
        player?.stopPlayback()
        // Cleared so that a second call does nothing.
        player = null
    }

    // ---- ajudantes de interface ----

    fun w(pct: Float): Int = (resources.displayMetrics.widthPixels * pct / 100f).toInt()

    /**
     * Sizes are percentages of the screen. On a screen 1080 pixels tall, h(3f) is 32 px (32.4
     * truncated); w works the same way across the width.
     */
    fun h(pct: Float): Int = (resources.displayMetrics.heightPixels * pct / 100f).toInt()

    fun text(s: String, size: Float, bold: Boolean, color: Int): TextView = TextView(this).apply {
        text = s
        setTextColor(color)
        // The text size is set in pixels from h, so text scales with screen height.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h(size).toFloat())
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun button(s: String, action: () -> Unit): TextView = text(s, 3f, true, Color.WHITE).apply {
        isFocusable = true; isClickable = true
        background = focusBg(Color.parseColor("#263238"))
        setPadding(w(2f), h(1.5f), w(2f), h(1.5f))
        setOnClickListener { action() }
    }

    /** Fundo que muda com o foco (azul) e a seleção (verde). */
    fun focusBg(color: Int): Drawable = StateListDrawable().apply {
        // StateListDrawable uses the first matching state, so focus wins over selection, and the
        // empty state set comes last as the fallback.
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(Color.parseColor("#1E88E5")))
        addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.parseColor("#2E7D32")))
        addState(intArrayOf(), ColorDrawable(color))
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor("#0B0C10"))
        setPadding(w(2f), h(2f), w(2f), h(2f))
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Generic list adapter built from functions: make creates item views, bind fills them, and
     * click receives the item and its position.
     */
    inner class Adapter<T>(
        var data: List<T>,
        val make: () -> View,
        val bind: (View, T, Int) -> Unit,
        val click: (T, Int) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val reset = SelectionReset()

        override fun getItemCount() = data.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder = object : RecyclerView.ViewHolder(make()) {}
            holder.itemView.setOnClickListener {
                // The position is read at click time because it may have changed since binding; a
                // -1 or stale index is ignored.
                val p = holder.bindingAdapterPosition
                if (p in data.indices) click(data[p], p)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bind(holder.itemView, data[position], position)

        // Hands the recycled view and its adapter position to reset.
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) = reset(holder.itemView, holder.bindingAdapterPosition)
    }

    companion object {
        /**
         * Matches anywhere in the name, ignoring case: "Adultos +18" matches, "Abertos" does not.
         */
        private val ADULT = Regex("adult|xxx|\\+18", RegexOption.IGNORE_CASE)
    }
}
