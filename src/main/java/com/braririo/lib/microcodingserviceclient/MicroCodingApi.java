package com.braririo.lib.microcodingserviceclient;

import com.braririo.lib.microcodingserviceclient.model.ItemDetail;
import com.braririo.lib.microcodingserviceclient.model.ItemList;
import com.braririo.lib.microcodingserviceclient.model.SubjectList;
import com.braririo.lib.microcodingserviceclient.model.User;

import io.reactivex.h;

import okhttp3.ab;
import okhttp3.w;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths are relative, so each one resolves against the base URL configured for the client. Every
 * call sends the caller-built value in the authorization header.
 */
public interface MicroCodingApi {

    @GET("microCodings/user")
    h<User> getUser(@Header("authorization") String authorization);

    @GET("microCodings/subject")
    h<SubjectList> getSubjects(@Header("authorization") String authorization, @Query("limit") Integer limit, @Query("page") Integer page);

    @DELETE("microCodings/items/{microCodingId}")
    h<DeleteResult> deleteItem(@Header("authorization") String authorization, @Path("microCodingId") String microCodingId);

    /**
     * containOtherMicroCoding is sent verbatim as a query string.
     */
    @GET("microCodings/items/{microCodingId}")
    h<ItemDetail> getItem(@Header("authorization") String authorization, @Path("microCodingId") String microCodingId, @Query("containOtherMicroCoding") String containOtherMicroCoding);

    @GET("microCodings/{userId}/items")
    h<ItemList> getUserItems(@Header("authorization") String authorization, @Path("userId") String userId, @Query("type") String type, @Query("limit") Integer limit, @Query("page") Integer page);

    /**
     * limit and page are strings here, unlike getUserItems and getSubjects, because the service
     * passes ItemQuery values through unconverted.
     */
    @GET("microCodings/items")
    h<ItemList> getItems(@Header("authorization") String authorization, @Query("subjectId") String subjectId, @Query("sort") String sort, @Query("limit") String limit, @Query("page") String page);

    /**
     * Same endpoint as createItemWithFile, but this variant sends no iconFile part, only the icon
     * text part. Parts are sent in parameter order.
     */
    @Multipart
    @POST("microCodings/{paramUserId}/item")
    h<ItemUploadResult> createItem(@Header("authorization") String authorization, @Path("paramUserId") String paramUserId, @Part("icon") ab icon, @Part("userId") ab userId, @Part w.b file, @Part("useIn") ab useIn, @Part("editor") ab editor, @Part("title") ab title, @Part("version") ab version, @Part("desc") ab desc, @Part("type") ab type, @Part("subjectId") ab subjectId);

    @Multipart
    @POST("microCodings/{paramUserId}/item")
    h<ItemUploadResult> createItemWithFile(@Header("authorization") String authorization, @Path("paramUserId") String paramUserId, @Part w.b iconFile, @Part("icon") ab icon, @Part("userId") ab userId, @Part w.b file, @Part("useIn") ab useIn, @Part("editor") ab editor, @Part("title") ab title, @Part("version") ab version, @Part("desc") ab desc, @Part("type") ab type, @Part("subjectId") ab subjectId);

    @Multipart
    @POST("microCodings/user")
    h<User> createUser(@Header("authorization") String authorization, @Part w.b avatar, @Part("name") ab name, @Part("gender") ab gender, @Part("birthday") ab birthday);

    /**
     * Same path and parts as createUser; only the HTTP method differs.
     */
    @Multipart
    @PUT("microCodings/user")
    h<User> updateUser(@Header("authorization") String authorization, @Part w.b avatar, @Part("name") ab name, @Part("gender") ab gender, @Part("birthday") ab birthday);
}
