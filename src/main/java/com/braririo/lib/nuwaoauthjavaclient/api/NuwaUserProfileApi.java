/*
 * Retrofit turns getUserProfile into a GET of the user's profile with the given authorization
 * header, and emits the parsed NuwaUserProfile.
 */
package com.braririo.lib.nuwaoauthjavaclient.api;

import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaUserProfile;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * The account API's user profile, relative to the account base URL.
 */
public interface NuwaUserProfileApi {

    /**
     * The path has no leading slash, so it is appended to the base URL's path, which Retrofit
     * requires to end in "/".
     */
    @GET("users/{userId}/profile")
    Observable<NuwaUserProfile> getUserProfile(@Header("authorization") String authorization, @Path("userId") String userId);
}
