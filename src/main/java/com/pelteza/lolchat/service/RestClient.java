package com.pelteza.lolchat.service;

import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCContent;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The app's REST API at the rest_api_url setting. Callbacks run on the UI thread.
 */
public enum RestClient {
    INSTANCE;

    private final ApiService apiService = new RestAdapter.Builder()
            .setEndpoint(ChatApp.getInstance().getString(R.string.rest_api_url))
            .build().create(ApiService.class);

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Lists come a page at a time from offset; an empty page means there is no more. contentLiked
     * in them is for the user named by userId (the asking user). The like calls answer the ids the
     * user has pinned.
     */
    public interface ApiService {
        @GET("/channels/{sourceId}/items")
        void getChannelItems(@Path("sourceId") String sourceId, @Query("userId") String userId,
                             @Query("offset") int offset, Callback<List<TCContent>> callback);

        @GET("/users/{pinnerId}/pins")
        void getPinnedItems(@Path("pinnerId") String pinnerId, @Query("userId") String userId,
                            @Query("offset") int offset, Callback<List<TCContent>> callback);

        @FormUrlEncoded
        @POST("/users/{userId}/likes")
        void setLike(@Path("userId") String userId, @Field("contentId") String contentId, Callback<String[]> callback);

        @DELETE("/users/{userId}/likes/{contentId}")
        void removeLike(@Path("userId") String userId, @Path("contentId") String contentId, Callback<Object> callback);
    }
}
