/*
 * Wraps the backend's REST interface and the one shared HTTP stack that all calls go through.
 * Screens call the suspend functions on `api`; Retrofit builds each request from the annotations,
 * OkHttp sends it, and Gson turns the JSON reply into the model classes. The token is state shared
 * with SessionManager's flow: setToken stores it, and the interceptor reads it fresh on every
 * request. A 401 on a call that carried the token is passed back to SessionManager.
 */
package com.tornelia.app.data.remote

import com.tornelia.app.data.SessionManager
import com.tornelia.app.data.model.AuthResponse
import com.tornelia.app.data.model.CollectResult
import com.tornelia.app.data.model.CommentObj
import com.tornelia.app.data.model.CommentRequest
import com.tornelia.app.data.model.CreatePostRequest
import com.tornelia.app.data.model.LikeResult
import com.tornelia.app.data.model.LoginRequest
import com.tornelia.app.data.model.Page
import com.tornelia.app.data.model.PostCard
import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.data.model.PresignRequest
import com.tornelia.app.data.model.PresignResponse
import com.tornelia.app.data.model.RegisterRequest
import com.tornelia.app.data.model.UpdateMeRequest
import com.tornelia.app.data.model.UserObj
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** 后端接口。The backend's REST calls, one per use in the app. */
interface Api {
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): AuthResponse
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): AuthResponse
    @GET("users/me") suspend fun me(): UserObj
    @PATCH("users/me") suspend fun updateMe(@Body body: UpdateMeRequest): UserObj
    /**
     * A null cursor is left out of the query by Retrofit, which asks for the first page; later
     * pages pass the cursor the previous Page returned.
     */
    @GET("users/me/collects") suspend fun myCollects(@Query("cursor") cursor: String?, @Query("limit") limit: Int): Page<PostCard>
    @GET("users/{id}/posts") suspend fun userPosts(@Path("id") userId: Long, @Query("cursor") cursor: String?, @Query("limit") limit: Int): Page<PostCard>
    @POST("users/{id}/follow") suspend fun follow(@Path("id") userId: Long)
    @DELETE("users/{id}/follow") suspend fun unfollow(@Path("id") userId: Long)

    @GET("posts/feed") suspend fun feed(@Query("cursor") cursor: String?, @Query("limit") limit: Int): Page<PostCard>
    @POST("posts") suspend fun createPost(@Body body: CreatePostRequest): PostDetail
    @GET("posts/{id}") suspend fun postDetail(@Path("id") id: Long): PostDetail
    @DELETE("posts/{id}") suspend fun deletePost(@Path("id") id: Long)
    @POST("posts/{id}/like") suspend fun like(@Path("id") id: Long): LikeResult
    @DELETE("posts/{id}/like") suspend fun unlike(@Path("id") id: Long): LikeResult
    @POST("posts/{id}/collect") suspend fun collect(@Path("id") id: Long): CollectResult
    @DELETE("posts/{id}/collect") suspend fun uncollect(@Path("id") id: Long): CollectResult
    @GET("posts/{id}/comments") suspend fun comments(@Path("id") postId: Long, @Query("cursor") cursor: String?, @Query("limit") limit: Int): Page<CommentObj>
    @POST("posts/{id}/comments") suspend fun addComment(@Path("id") postId: Long, @Body body: CommentRequest): CommentObj
    @DELETE("comments/{id}") suspend fun deleteComment(@Path("id") id: Long)

    @POST("uploads/presign") suspend fun presign(@Body body: PresignRequest): PresignResponse
}

object ApiClient {
    /** The backend's base URL: the one setting, system property `tornelia.api` (pom.xml points it at this machine). */
    val baseUrl: String = System.getProperty("tornelia.api") ?: "http://127.0.0.1:8000/"

    /**
     * Volatile because setToken runs on the caller's thread while the interceptor reads the value
     * on OkHttp's threads.
     */
    @Volatile private var token: String? = null

    /** Sends `Authorization: Bearer` to the backend from now on; null stops it. */
    fun setToken(t: String?) { token = t }

    /**
     * Shared client. Only calls to the backend carry the token (a presigned upload URL carries its
     * own auth); a 401 on such a call ends the session.
     */
    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val t = token
            val req = chain.request()
            // The token is read once into `t` so a concurrent setToken can't change it
            // mid-request. Example with the default base: a request to the base plus `posts/feed`
            // gets the header, while an upload URL on another host goes out untouched. With no
            // token nothing is added and a 401 is not reported.
            if (t == null || !req.url.toString().startsWith(baseUrl)) return@addInterceptor chain.proceed(req)
            val resp = chain.proceed(req.newBuilder().header("Authorization", "Bearer $t").build())
            // The response is still returned after reporting, so the calling code also sees the
            // 401 as a failed call.
            if (resp.code == 401) SessionManager.onUnauthorized()
            resp
        }
        .build()

    /**
     * Retrofit requires the base URL to end in "/"; the endpoint paths have no leading slash, so
     * they resolve under the base URL's own path.
     */
    val api: Api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}
