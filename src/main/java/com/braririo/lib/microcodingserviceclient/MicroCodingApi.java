/*
 * Declares the HTTP endpoints of the micro coding service as a Retrofit interface, from which
 * Retrofit builds a working client using the annotations. Every method sends the caller-built
 * value as the authorization header and returns an RxJava Observable of the decoded response body.
 * Read calls carry paging and filtering as query parameters. Item creation and user creation or
 * update send multipart forms whose named text parts and unnamed file parts the caller assembles.
 */
package com.braririo.lib.microcodingserviceclient;

import com.braririo.lib.microcodingserviceclient.model.ItemDetail;
import com.braririo.lib.microcodingserviceclient.model.ItemList;
import com.braririo.lib.microcodingserviceclient.model.SubjectList;
import com.braririo.lib.microcodingserviceclient.model.UserResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MicroCodingApi {

    @GET("microCodings/user")
    Observable<UserResponse> getUser(@Header("authorization") String authorization);

    /**
     * limit and page are boxed Integers, so a null value can be passed; Retrofit leaves a null
     * query parameter out of the URL.
     */
    @GET("microCodings/subject")
    Observable<SubjectList> getSubjects(@Header("authorization") String authorization, @Query("limit") Integer limit, @Query("page") Integer page);

    @DELETE("microCodings/items/{microCodingId}")
    Observable<DeleteResult> deleteItem(@Header("authorization") String authorization, @Path("microCodingId") String microCodingId);

    @GET("microCodings/items/{microCodingId}")
    Observable<ItemDetail> getItem(@Header("authorization") String authorization, @Path("microCodingId") String microCodingId, @Query("containOtherMicroCoding") String containOtherMicroCoding);

    /**
     * userId fills the path segment and is independent of the authorization header; type, limit
     * and page are query parameters.
     */
    @GET("microCodings/{userId}/items")
    Observable<ItemList> getUserItems(@Header("authorization") String authorization, @Path("userId") String userId, @Query("type") String type, @Query("limit") Integer limit, @Query("page") Integer page);

    /**
     * Unlike getSubjects and getUserItems, limit and page are declared as Strings here, so the
     * value is sent as given with no numeric conversion.
     */
    @GET("microCodings/items")
    Observable<ItemList> getItems(@Header("authorization") String authorization, @Query("subjectId") String subjectId, @Query("sort") String sort, @Query("limit") String limit, @Query("page") String page);

    /**
     * Sends a multipart form: the code file goes as an unnamed MultipartBody.Part, which must
     * carry its own part name, while every other field is a named text part.
     */
    @Multipart
    @POST("microCodings/{paramUserId}/item")
    Observable<ItemUploadResult> createItem(@Header("authorization") String authorization, @Path("paramUserId") String paramUserId, @Part("icon") RequestBody icon, @Part("userId") RequestBody userId, @Part MultipartBody.Part file, @Part("useIn") RequestBody useIn, @Part("editor") RequestBody editor, @Part("title") RequestBody title, @Part("version") RequestBody version, @Part("desc") RequestBody desc, @Part("type") RequestBody type, @Part("subjectId") RequestBody subjectId);

    /**
     * Posts to the same path as createItem. The only difference is the extra unnamed iconFile part
     * placed before the icon text part.
     */
    @Multipart
    @POST("microCodings/{paramUserId}/item")
    Observable<ItemUploadResult> createItemWithFile(@Header("authorization") String authorization, @Path("paramUserId") String paramUserId, @Part MultipartBody.Part iconFile, @Part("icon") RequestBody icon, @Part("userId") RequestBody userId, @Part MultipartBody.Part file, @Part("useIn") RequestBody useIn, @Part("editor") RequestBody editor, @Part("title") RequestBody title, @Part("version") RequestBody version, @Part("desc") RequestBody desc, @Part("type") RequestBody type, @Part("subjectId") RequestBody subjectId);

    /**
     * createUser and updateUser send the same form fields to the same path and differ only in HTTP
     * method, POST versus PUT.
     */
    @Multipart
    @POST("microCodings/user")
    Observable<UserResponse> createUser(@Header("authorization") String authorization, @Part MultipartBody.Part avatar, @Part("name") RequestBody name, @Part("gender") RequestBody gender, @Part("birthday") RequestBody birthday);

    @Multipart
    @PUT("microCodings/user")
    Observable<UserResponse> updateUser(@Header("authorization") String authorization, @Part MultipartBody.Part avatar, @Part("name") RequestBody name, @Part("gender") RequestBody gender, @Part("birthday") RequestBody birthday);
}
