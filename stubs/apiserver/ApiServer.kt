// Stand-in for the app's JSON API server, which can't be had here: a small working replacement on
// the JDK's HTTP server. It answers each call from data.json beside it (filtering, searching,
// paging, looking up) and keeps what the app changes (accounts, sign-ins, wish lists, ratings,
// subscriptions) in memory. Images come from images/ beside it, whole or scaled; click and
// impression URLs are counted. Start it on its own with main() below.
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class ApiServer(val port: Int = 8765, dataDir: File = File("stubs/apiserver")) {
    private val data = JsonParser.parseString(File(dataDir, "data.json").readText()).asJsonObject
    private val imageDir = File(dataDir, "images")
    private val base = "http://localhost:$port"

    private val categories = data.list("categories")
    private val stores = data.list("stores")
    private val catalogs = data.list("catalogs")
    private val products = data.list("products")
    private val news = data.list("news")
    private val ads = data.list("ads")
    private val users = data.list("users").toMutableList()

    /** Click and impression hits, by path. */
    val hits = ConcurrentHashMap<String, Int>()
    val subscribers = mutableSetOf<String>()
    private val tokens = HashMap<String, JsonObject>()
    private val wishlists = HashMap<Int, MutableList<Pair<Int, Int>>>()
    private val ratings = HashMap<String, Int>()
    private var nextId = 1000

    private var server: HttpServer? = null

    fun start(): ApiServer {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newFixedThreadPool(4)
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    class Failure(val status: Int, message: String) : Exception(message)

    /** One API call: its method, path under /api/, query and form parameters, and signed-in user. */
    inner class Call(val method: String, val path: String, val params: Map<String, String>, val user: JsonObject?) {
        fun param(name: String) = params[name] ?: ""
        fun int(name: String, default: Int) = params[name]?.toIntOrNull() ?: default
        fun signedIn() = user ?: throw Failure(401, "Please sign in.")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                path.startsWith("/api/") -> {
                    val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val params = parse(ex.requestURI.rawQuery) + parse(body)
                    val user = synchronized(this) { tokens[ex.requestHeaders.getFirst("X-Auth-Token") ?: ""] }
                    val answer = synchronized(this) { api(Call(ex.requestMethod, path.removePrefix("/api/"), params, user), ex) }
                    // Only public GET answers may be kept by the app's cache: changes and what a
                    // user sees of their own are answered fresh each time.
                    if (ex.requestMethod != "GET" || user != null) ex.responseHeaders.add("Cache-Control", "no-cache")
                    send(ex, 200, "application/json", answer.toString().toByteArray())
                }
                path.startsWith("/blackfriday/") -> image(ex, path.removePrefix("/blackfriday/"), null)
                path.startsWith("/ai/") -> {
                    val (size, name) = path.removePrefix("/ai/").split("/", limit = 2)
                    val (w, h) = size.split("x").map { it.toInt() }
                    image(ex, name, w to h)
                }
                path.startsWith("/click/") || path.startsWith("/impression/") -> {
                    hits.merge(path, 1, Int::plus)
                    send(ex, 200, "text/plain", ByteArray(0))
                }
                else -> throw Failure(404, "Not found: $path")
            }
        } catch (f: Failure) {
            send(ex, f.status, "application/json", JsonObject().apply { addProperty("message", f.message) }.toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "application/json", JsonObject().apply { addProperty("message", e.toString()) }.toString().toByteArray())
        }
    }

    private fun api(c: Call, ex: HttpExchange): JsonElement {
        val p = c.path.split("/")
        return when {
            c.path == "news" -> results(news.sortedByDescending { it.int("createdTime") }.map { news(it) })
            p[0] == "news" && p.size == 2 -> result(news(find(news, "newsId", p[1])))
            c.path == "categories" -> results(categories)
            c.path == "stores" -> results(stores.map { store(it, c, false) })
            c.path == "store/search" -> results(stores.filter { it.int("featured") > 0 }.sortedBy { it.int("featured") }
                    .take(c.int("limit", stores.size)).map { store(it, c, false) })
            c.path == "store/autoComplete" -> suggest(stores, c.param("q"), "storeId")
            c.path == "product/autoComplete" -> suggest(products, c.param("q"), "productId")
            p[0] == "store" && p.size == 2 -> result(store(find(stores, "storeId", p[1]), c, c.param("includePrimaryCatalog") == "1"))
            p[0] == "store" && p.size == 3 && p[2] == "catalogs" ->
                results(catalogs.filter { it.int("storeId") == find(stores, "storeId", p[1]).int("storeId") }.map { catalog(it) })
            p[0] == "store" && p.size == 3 && p[2] == "rate" -> result(store(rate(c, "store", find(stores, "storeId", p[1])), c, false))
            c.path == "ads" -> results(ads.filter { it.int("storeId") == c.int("storeId", 0) }.take(c.int("limit", ads.size)).map { withImage(it) })
            p[0] == "catalog" && p.size == 2 -> result(catalog(find(catalogs, "catalogId", p[1])))
            p[0] == "catalog" && p.size == 4 && p[2] == "page" -> result(page(find(catalogs, "catalogId", p[1]), p[3].toInt(), c))
            c.path == "product/search" -> search(c)
            p[0] == "product" && p.size == 2 -> result(product(find(products, "productId", p[1]), c))
            p[0] == "product" && p.size == 3 && p[2] == "catalog" -> productCatalog(find(products, "productId", p[1]))
            p[0] == "product" && p.size == 3 && p[2] == "rate" -> result(product(rate(c, "product", find(products, "productId", p[1])), c))
            p[0] == "category" && p.size == 3 && p[2] == "products" -> {
                val excluded = c.param("excludeProductIds").split(",")
                val inCategory = products.filter { it.int("categoryId") == p[1].toInt() && it.str("productId") !in excluded }
                results(page(inCategory, c).map { product(it, c) })
            }
            c.path == "shoppingList" -> wishlist(c)
            c.path == "products/areSaved" -> {
                val ids = c.param("productIds").split(",").mapNotNull { it.toIntOrNull() }
                val saved = wishlists[c.signedIn().int("userId")].orEmpty().map { it.second }
                results(ids.filter { it in saved }.map { product(find(products, "productId", "$it"), c) })
            }
            c.path == "register" -> register(c, ex)
            c.path == "login" -> login(c, ex)
            c.path == "account" -> account(c)
            c.path == "sendResetPassword" -> {
                users.firstOrNull { it.str("email").equals(c.param("email"), true) }
                        ?: throw Failure(404, "No account has that email.")
                result(JsonObject())
            }
            c.path == "email/subscribe" -> {
                if (!c.param("email").contains("@")) throw Failure(400, "Please enter a valid email address.")
                subscribers.add(c.param("email"))
                result(JsonObject())
            }
            else -> throw Failure(404, "Not found: ${c.path}")
        }
    }

    // The answers' shapes

    private fun result(obj: JsonElement) = JsonObject().apply { add("result", obj) }

    private fun results(list: List<JsonElement>) = JsonObject().apply { add("results", JsonArray().apply { list.forEach { add(it) } }) }

    private fun imageUrl(name: String) = JsonObject().apply { addProperty("url", "$base/blackfriday/$name") }

    private fun withImage(obj: JsonObject) = obj.deepCopy().apply { if (has("image")) add("image", imageUrl(str("image"))) }

    private fun slug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun news(n: JsonObject) = withImage(n).apply {
        if (!has("image")) add("image", imageUrl("news.png"))
        addProperty("bfUrl", "https://www.shop-deals.example/news/${n.str("newsId")}")
        addProperty("appUrl", "https://www.deals-app.example/app/news/${n.str("newsId")}")
        addProperty("impressionUrl", "$base/impression/news/${n.str("newsId")}")
    }

    private fun store(s: JsonObject, c: Call, withCatalog: Boolean) = withImage(s).apply {
        remove("featured")
        rating(this, c, "store", s)
        addProperty("bfUrl", "https://www.shop-deals.example/adscan/${s.str("slug")}")
        addProperty("clickUrl", "$base/click/store/${s.str("storeId")}")
        addProperty("impressionUrl", "$base/impression/store/${s.str("storeId")}")
        addProperty("numProducts", products.count { it.int("storeId") == s.int("storeId") })
        if (withCatalog) catalogs.firstOrNull { it.int("storeId") == s.int("storeId") }?.let { add("primaryCatalog", catalog(it)) }
    }

    private fun catalog(cat: JsonObject) = JsonObject().apply {
        listOf("catalogId", "storeId", "slug", "title", "year").forEach { add(it, cat.get(it)) }
        val pages = cat.list("pages")
        add("image", imageUrl(pages.first().str("image")))
        add("pages", JsonArray().apply { pages.indices.forEach { add(pageStub(cat, it + 1)) } })
    }

    private fun pageStub(cat: JsonObject, n: Int) = JsonObject().apply {
        val page = cat.list("pages").getOrNull(n - 1) ?: throw Failure(404, "No page $n in this ad scan.")
        addProperty("pageId", page.int("pageId"))
        addProperty("catalogId", cat.int("catalogId"))
        addProperty("page", n)
        add("image", imageUrl(page.str("image")))
        addProperty("impressionUrl", "$base/impression/page/${page.int("pageId")}")
    }

    /** Page n counted from 1, with its crops and their products, each keyed by id. */
    private fun page(cat: JsonObject, n: Int, c: Call) = pageStub(cat, n).apply {
        val page = cat.list("pages")[n - 1]
        val crops = page.list("crops")
        add("crops", JsonObject().apply {
            crops.forEach { crop -> add(crop.str("cropId"), crop.deepCopy().apply { addProperty("pageId", page.int("pageId")) }) }
        })
        add("products", JsonObject().apply {
            crops.flatMap { it.list("products", JsonElement::getAsInt) }.distinct().forEach { add("$it", product(find(products, "productId", "$it"), c)) }
        })
    }

    private fun pageOf(productId: Int): Pair<JsonObject, Int>? {
        catalogs.forEach { cat ->
            cat.list("pages").forEachIndexed { i, page ->
                if (page.list("crops").any { crop -> productId in crop.list("products", JsonElement::getAsInt) }) return cat to i + 1
            }
        }
        return null
    }

    private fun productCatalog(prod: JsonObject): JsonObject {
        val (cat, n) = pageOf(prod.int("productId")) ?: throw Failure(404, "This product is in no ad scan.")
        return result(catalog(cat).apply { add("currentPage", pageStub(cat, n)) })
    }

    private fun product(prod: JsonObject, c: Call) = withImage(prod).apply {
        if (!has("image")) add("image", imageUrl("product.png"))
        val id = prod.int("productId")
        val store = find(stores, "storeId", prod.str("storeId"))
        rating(this, c, "product", prod)
        pageOf(id)?.let { (cat, n) ->
            addProperty("pageId", cat.list("pages")[n - 1].int("pageId"))
            addProperty("year", cat.int("year"))
        }
        add("store", withImage(store).apply { remove("featured") })
        add("category", find(categories, "categoryId", prod.str("categoryId")))
        addProperty("externalUrl", "${store.str("externalUrl").trimEnd('/')}/product/$id")
        addProperty("clickUrl", "$base/click/product/$id")
        addProperty("impressionUrl", "$base/impression/product/$id")
        addProperty("bfUrl", "https://www.shop-deals.example/ad/${store.str("slug")}/${slug(prod.str("name"))}/$id")
        c.user?.let { user -> wishlists[user.int("userId")]?.firstOrNull { it.second == id }?.let { addProperty("shoppingListId", it.first) } }
    }

    /** The rating from the data with every user's rating added; the signed-in user's own one too. */
    private fun rating(out: JsonObject, c: Call, kind: String, obj: JsonObject) {
        val id = obj.int("${kind}Id")
        val given = ratings.filterKeys { it.startsWith("$kind/$id/") }.values
        val sum = obj.int("ratingSum") + given.sum()
        val count = obj.int("ratingCount") + given.size
        out.addProperty("ratingSum", sum)
        out.addProperty("ratingCount", count)
        out.addProperty("rating", if (count == 0) 0f else sum.toFloat() / count)
        c.user?.let { user -> ratings["$kind/$id/${user.int("userId")}"]?.let { out.addProperty("userRating", it) } }
    }

    private fun rate(c: Call, kind: String, obj: JsonObject): JsonObject {
        val rating = c.param("rating").toIntOrNull()?.takeIf { it in 1..5 } ?: throw Failure(400, "A rating is 1 to 5 stars.")
        ratings["$kind/${obj.int("${kind}Id")}/${c.signedIn().int("userId")}"] = rating
        return obj
    }

    private fun page(list: List<JsonObject>, c: Call): List<JsonObject> {
        val limit = c.int("limit", 25)
        return list.drop((c.int("page", 1) - 1) * limit).take(limit)
    }

    private fun search(c: Call): JsonObject {
        val categoryIds = c.param("categoryIds").split(",").mapNotNull { it.toIntOrNull() }
        val found = products.filter { it.str("name").contains(c.param("q"), true) }
                .filter { categoryIds.isEmpty() || it.int("categoryId") in categoryIds }
        return result(JsonObject().apply {
            add("products", JsonArray().apply { page(found, c).forEach { add(product(it, c)) } })
            addProperty("total", found.size)
            addProperty("numDoorbusters", found.count { it.int("isDoorbuster") > 0 })
            addProperty("numOnline", found.count { it.int("isOnline") > 0 })
        })
    }

    private fun suggest(list: List<JsonObject>, q: String, idKey: String) = result(JsonObject().apply {
        add("suggestions", JsonArray().apply {
            list.filter { q.isNotEmpty() && it.str("name").contains(q, true) }.take(8).forEach { item ->
                add(JsonObject().apply {
                    addProperty("text", item.str("name"))
                    add("payload", JsonObject().apply { addProperty(idKey, item.int(idKey)) })
                })
            }
        })
    })

    private fun wishlist(c: Call): JsonObject {
        val list = wishlists.getOrPut(c.signedIn().int("userId")) { mutableListOf() }
        val productId = c.param("productId").toIntOrNull()
        when (c.method) {
            "POST" -> {
                val prod = find(products, "productId", "$productId")
                if (list.none { it.second == productId }) list.add(nextId++ to prod.int("productId"))
            }
            "DELETE" -> list.removeAll { it.second == productId }
        }
        return results(list.sortedByDescending { it.first }.map { product(find(products, "productId", "${it.second}"), c) })
    }

    private fun signIn(user: JsonObject, ex: HttpExchange): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        ex.responseHeaders.add("X-Auth-Token", token)
        return result(JsonObject().apply {
            addProperty("userId", user.int("userId"))
            addProperty("email", user.str("email"))
        })
    }

    private fun register(c: Call, ex: HttpExchange): JsonObject {
        val email = c.param("email").trim()
        if (email.isEmpty() || c.param("password").isEmpty()) throw Failure(400, "Please enter your email and a password.")
        if (users.any { it.str("email").equals(email, true) }) throw Failure(400, "An account with that email already exists.")
        val user = JsonObject().apply {
            addProperty("userId", nextId++)
            addProperty("email", email)
            addProperty("password", c.param("password"))
        }
        users.add(user)
        return signIn(user, ex)
    }

    private fun login(c: Call, ex: HttpExchange): JsonObject {
        if (c.params.containsKey("facebookToken")) throw Failure(400, "Facebook sign-in is not available here.")
        val user = users.firstOrNull { it.str("email").equals(c.param("email").trim(), true) && it.str("password") == c.param("password") }
                ?: throw Failure(400, "Wrong email or password")
        return signIn(user, ex)
    }

    private fun account(c: Call): JsonObject {
        val user = c.signedIn()
        if (c.method == "POST") {
            val email = c.param("email").trim()
            if (email.isNotEmpty() && users.any { it !== user && it.str("email").equals(email, true) }) {
                throw Failure(400, "An account with that email already exists.")
            }
            if (email.isNotEmpty()) user.addProperty("email", email)
            if (c.param("password").isNotEmpty()) user.addProperty("password", c.param("password"))
        }
        return result(JsonObject().apply {
            addProperty("userId", user.int("userId"))
            addProperty("email", user.str("email"))
        })
    }

    private fun image(ex: HttpExchange, name: String, size: Pair<Int, Int>?) {
        val file = File(imageDir, name.substringBefore('?'))
        if (!file.isFile || file.parentFile.canonicalFile != imageDir.canonicalFile) throw Failure(404, "No image $name")
        if (size == null) return send(ex, 200, "image/png", file.readBytes())
        val scaled = BufferedImage(size.first.coerceIn(1, 2560), size.second.coerceIn(1, 2560), BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(ImageIO.read(file), 0, 0, scaled.width, scaled.height, null); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(scaled, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** Looks up by id, or by slug where the list has slugs. */
    private fun find(list: List<JsonObject>, idKey: String, key: String) =
            list.firstOrNull { it.str(idKey) == key || it.has("slug") && it.str("slug") == key } ?: throw Failure(404, "Not found: $key")

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun JsonObject.int(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asInt ?: 0

    private fun JsonObject.list(key: String) = list(key) { it.asJsonObject }

    private fun <T> JsonObject.list(key: String, item: (JsonElement) -> T) = getAsJsonArray(key)?.map(item) ?: listOf()
}

fun main(args: Array<String>) {
    val server = ApiServer(args.getOrNull(0)?.toInt() ?: 8765).start()
    println("API replacement listening on http://localhost:${server.port}/api/ (Ctrl-C stops it)")
}
