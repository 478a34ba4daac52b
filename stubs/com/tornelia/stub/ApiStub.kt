/*
 * Stand-in for the backend TorneLia calls (no real one can be had here): a small working API server
 * on the JDK's built-in HTTP server, holding its data in memory. It serves what the app's Retrofit
 * interface (data/remote/ApiClient.kt) and Uploader call, nothing more, and listens on the app's own
 * setting, system property `tornelia.api` (127.0.0.1 only). Compiled with the tests; the tests and the
 * start (StartApp) run it in-process.
 */
package com.tornelia.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tornelia.app.data.model.AuthResponse
import com.tornelia.app.data.model.AuthorObj
import com.tornelia.app.data.model.CollectResult
import com.tornelia.app.data.model.CommentObj
import com.tornelia.app.data.model.CommentRequest
import com.tornelia.app.data.model.CreatePostRequest
import com.tornelia.app.data.model.ErrorBody
import com.tornelia.app.data.model.LikeResult
import com.tornelia.app.data.model.LoginRequest
import com.tornelia.app.data.model.MediaObj
import com.tornelia.app.data.model.Page
import com.tornelia.app.data.model.PostCard
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.data.model.PresignRequest
import com.tornelia.app.data.model.PresignResponse
import com.tornelia.app.data.model.RegisterRequest
import com.tornelia.app.data.model.UpdateMeRequest
import com.tornelia.app.data.model.UserObj
import com.tornelia.app.data.remote.ApiClient
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID

object ApiStub {
    private class Fail(val code: Int, msg: String) : Exception(msg)
    private class User(val id: Long, val username: String, val password: String, var nickname: String, var bio: String? = null, var avatarUrl: String? = null)
    private class Post(val id: Long, val authorId: Long, val type: String, val title: String, val content: String?, val media: List<MediaObj>,
                       val coverUrl: String, val coverW: Int, val coverH: Int, val createdAt: String, var views: Int = 0)
    private class Comment(val id: Long, val postId: Long, val authorId: Long, val content: String, val parentId: Long?, val replyTo: String?, val createdAt: String)
    private class Blob(val contentType: String, var bytes: ByteArray? = null)

    private val gson = Gson()
    private val base: String = ApiClient.baseUrl
    private var seq = 0L
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Long>()
    private val posts = mutableListOf<Post>()
    private val comments = mutableListOf<Comment>()
    private val likes = mutableSetOf<Pair<Long, Long>>()            // user, post
    private val collects = mutableMapOf<Pair<Long, Long>, Long>()   // user, post -> order
    private val follows = mutableSetOf<Pair<Long, Long>>()          // follower, followee
    private val blobs = mutableMapOf<String, Blob>()
    private var server: HttpServer? = null

    /** Starts the server once per process; a second call, or a server already on the port, is left as it is. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val port = URI(base).port
            server = try {
                HttpServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
                    createContext("/") { ex -> synchronized(this@ApiStub) { handle(ex) } }
                    start()
                }
            } catch (_: BindException) { null }
        }
        return base
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex, ex.requestMethod, ex.requestURI.path.trim('/').split('/'))
        } catch (f: Fail) {
            f.code to ErrorBody(f.message)
        } catch (e: Exception) {
            400 to ErrorBody(e.message ?: "请求无效")
        }
        if (body is Blob) {
            ex.responseHeaders.add("Content-Type", body.contentType)
            ex.sendResponseHeaders(200, body.bytes!!.size.toLong())
            ex.responseBody.use { it.write(body.bytes) }
            return
        }
        val out = (if (body == Unit) "{}" else gson.toJson(body)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(ex: HttpExchange, m: String, p: List<String>): Any {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val cursor = q["cursor"]?.toLongOrNull()
        val limit = q["limit"]?.toIntOrNull() ?: 20
        fun <T> read(type: Class<T>): T = gson.fromJson(ex.requestBody.reader(Charsets.UTF_8), type) ?: throw Fail(400, "请求体为空")
        // Upload and media URLs carry no token: the key is the permission, as with a presigned URL.
        when {
            m == "PUT" && p.size == 2 && p[0] == "uploads" -> {
                val blob = blobs[p[1]] ?: throw Fail(403, "上传地址无效")
                blob.bytes = ex.requestBody.readBytes()
                return Unit
            }
            m == "GET" && p.size == 2 && p[0] == "media" -> return blobs[p[1]]?.takeIf { it.bytes != null } ?: throw Fail(404, "文件不存在")
            m == "POST" && p == listOf("auth", "register") -> {
                val r = read(RegisterRequest::class.java)
                if (r.username.isBlank() || r.password.isEmpty()) throw Fail(400, "用户名和密码不能为空")
                if (users.any { it.username == r.username }) throw Fail(409, "用户名已被注册")
                val u = User(++seq, r.username, r.password, r.nickname?.takeIf { it.isNotBlank() } ?: r.username)
                users += u
                return session(u)
            }
            m == "POST" && p == listOf("auth", "login") -> {
                val r = read(LoginRequest::class.java)
                val u = users.firstOrNull { it.username == r.account && it.password == r.password } ?: throw Fail(401, "账号或密码错误")
                return session(u)
            }
        }
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.let { id -> users.first { it.id == id } } ?: throw Fail(401, "未登录或登录已过期")
        val id = p.getOrNull(1)?.toLongOrNull()
        return when {
            p == listOf("users", "me") && m == "GET" -> userObj(me)
            p == listOf("users", "me") && m == "PATCH" -> {
                val r = read(UpdateMeRequest::class.java)
                r.nickname?.takeIf { it.isNotBlank() }?.let { me.nickname = it }
                r.bio?.let { me.bio = it }
                r.avatar_key?.let { me.avatarUrl = uploaded(it) }
                userObj(me)
            }
            p == listOf("users", "me", "collects") -> {
                val mine = collects.filterKeys { it.first == me.id }.entries.sortedByDescending { it.value }
                page(mine.filter { cursor == null || it.value < cursor }, limit, { it.value }) { card(post(it.key.second)) }
            }
            p.size == 3 && p[0] == "users" && p[2] == "posts" -> {
                val list = posts.filter { it.authorId == id && (cursor == null || it.id < cursor) }.sortedByDescending { it.id }
                page(list, limit, { it.id }, ::card)
            }
            p.size == 3 && p[0] == "users" && p[2] == "follow" -> {
                val other = users.firstOrNull { it.id == id } ?: throw Fail(404, "用户不存在")
                if (other.id == me.id) throw Fail(400, "不能关注自己")
                if (m == "POST") follows += me.id to other.id else follows -= me.id to other.id
                Unit
            }
            p == listOf("posts", "feed") -> page(posts.filter { cursor == null || it.id < cursor }.sortedByDescending { it.id }, limit, { it.id }, ::card)
            p == listOf("posts") && m == "POST" -> detail(createPost(me, read(CreatePostRequest::class.java)), me)
            p == listOf("uploads", "presign") -> {
                val r = read(PresignRequest::class.java)
                if (r.kind !in setOf("image", "video", "cover", "avatar")) throw Fail(400, "不支持的上传类型")
                if (r.size <= 0) throw Fail(400, "文件为空")
                val key = "${r.kind}-${UUID.randomUUID()}.${r.filename.substringAfterLast('.', "bin")}"
                blobs[key] = Blob(r.content_type)
                PresignResponse(key, "${base}uploads/$key", "${base}media/$key", "PUT", mapOf("Content-Type" to r.content_type))
            }
            p.size == 2 && p[0] == "posts" && m == "GET" -> detail(post(id).also { it.views++ }, me)
            p.size == 2 && p[0] == "posts" && m == "DELETE" -> {
                val post = post(id)
                if (post.authorId != me.id) throw Fail(403, "只能删除自己的笔记")
                posts -= post
                comments.removeAll { it.postId == post.id }
                likes.removeAll { it.second == post.id }
                collects.keys.removeAll { it.second == post.id }
                Unit
            }
            p.size == 3 && p[0] == "posts" && p[2] == "like" -> {
                val post = post(id)
                if (m == "POST") likes += me.id to post.id else likes -= me.id to post.id
                LikeResult(likes.count { it.second == post.id }, (me.id to post.id) in likes)
            }
            p.size == 3 && p[0] == "posts" && p[2] == "collect" -> {
                val post = post(id)
                if (m == "POST") collects.getOrPut(me.id to post.id) { ++seq } else collects -= me.id to post.id
                CollectResult(collects.keys.count { it.second == post.id }, (me.id to post.id) in collects)
            }
            p.size == 3 && p[0] == "posts" && p[2] == "comments" && m == "GET" -> {
                val post = post(id)
                page(comments.filter { it.postId == post.id && (cursor == null || it.id > cursor) }, limit, { it.id }, ::commentObj)
            }
            p.size == 3 && p[0] == "posts" && p[2] == "comments" && m == "POST" -> {
                val post = post(id)
                val r = read(CommentRequest::class.java)
                if (r.content.isBlank()) throw Fail(400, "评论不能为空")
                val parent = r.parent_id?.let { pid -> comments.firstOrNull { it.id == pid && it.postId == post.id } ?: throw Fail(404, "回复的评论不存在") }
                val c = Comment(++seq, post.id, me.id, r.content, parent?.id, parent?.let { user(it.authorId).nickname }, now())
                comments += c
                commentObj(c)
            }
            p.size == 2 && p[0] == "comments" && m == "DELETE" -> {
                val c = comments.firstOrNull { it.id == id } ?: throw Fail(404, "评论不存在")
                if (c.authorId != me.id) throw Fail(403, "只能删除自己的评论")
                comments -= c
                Unit
            }
            else -> throw Fail(404, "接口不存在")
        }
    }

    private fun session(u: User): AuthResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return AuthResponse(token, userObj(u))
    }

    /** The public URL of an uploaded key; a key that was never presigned or PUT is refused. */
    private fun uploaded(key: String): String {
        if (blobs[key]?.bytes == null) throw Fail(400, "文件未上传：$key")
        return "${base}media/$key"
    }

    private fun createPost(me: User, r: CreatePostRequest): Post {
        if (r.title.isBlank()) throw Fail(400, "标题不能为空")
        if (r.type !in setOf("image", "video")) throw Fail(400, "不支持的笔记类型")
        if (r.media.isEmpty() || r.media.any { it.kind != r.type }) throw Fail(400, "媒体与笔记类型不符")
        val media = r.media.map { MediaObj(it.key, uploaded(it.key), it.kind, it.width, it.height, it.duration, it.cover_key?.let(::uploaded)) }
        val first = media.first()
        val post = Post(++seq, me.id, r.type, r.title, r.content, media, first.cover_url ?: first.url,
            first.width ?: 1080, first.height ?: 1440, now())
        posts += post
        return post
    }

    private fun <T, R> page(all: List<T>, limit: Int, cursorOf: (T) -> Long, map: (T) -> R): Page<R> {
        val items = all.take(limit)
        val more = all.size > limit
        return Page(items.map(map), if (more) cursorOf(items.last()).toString() else null, more)
    }

    private fun now() = OffsetDateTime.now().toString()
    private fun user(id: Long) = users.first { it.id == id }
    private fun post(id: Long?) = posts.firstOrNull { it.id == id } ?: throw Fail(404, "笔记不存在")
    private fun userObj(u: User) = UserObj(u.id, u.username, u.nickname, u.avatarUrl, u.bio)
    private fun author(id: Long) = user(id).let { AuthorObj(it.id, it.nickname, it.avatarUrl) }
    private fun commentObj(c: Comment) = CommentObj(c.id, c.content, c.createdAt, author(c.authorId), c.parentId, c.replyTo)

    private fun card(p: Post) = PostCard(p.id, p.type, p.title, p.coverUrl, p.coverW, p.coverH, author(p.authorId),
        likes.count { it.second == p.id }, collects.keys.count { it.second == p.id }, comments.count { it.postId == p.id }, p.createdAt)

    private fun detail(p: Post, me: User) = PostDetail(
        p.id, p.type, p.title, p.coverUrl, p.coverW, p.coverH, author(p.authorId),
        likes.count { it.second == p.id }, collects.keys.count { it.second == p.id }, comments.count { it.postId == p.id },
        p.createdAt, p.content, p.media, (me.id to p.id) in likes, (me.id to p.id) in collects,
        (me.id to p.authorId) in follows, null, p.views, "published",
    )
}
