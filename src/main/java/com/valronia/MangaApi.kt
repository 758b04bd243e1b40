package com.valronia

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Manga endpoints, relative to [Config.MANGA_BASE]. */
interface MangaApi {
    @GET("manga")
    suspend fun list(@Query("limit") limit: Int, @Query("offset") offset: Int): MangaListResponse

    @GET("manga/{id}/feed")
    suspend fun chapters(@Path("id") mangaId: String): MangaChapterResponse

    /** Where a chapter's page images are served from. */
    @GET("at-home/server/{chapterId}")
    suspend fun pages(@Path("chapterId") chapterId: String): MangaPagesResponse
}
