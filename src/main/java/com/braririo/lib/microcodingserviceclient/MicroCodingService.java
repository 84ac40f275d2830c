/*
 * Wraps the Retrofit interface with argument checks and converts the query and upload model
 * objects into path, query and multipart values. Each public method first rejects a null or empty
 * token. It then converts the token with AuthHelper.toAuthorization, delegates to the matching
 * interface method held in the inherited service field, and returns that Observable unchanged. The
 * nested Factory builds instances by handing the interface class and configuration to ApiClient.
 */
package com.braririo.lib.microcodingserviceclient;

import android.text.TextUtils;

import com.braririo.lib.api.ApiClient;
import com.braririo.lib.api.ApiConfig;
import com.braririo.lib.microcodingserviceclient.model.ItemDetail;
import com.braririo.lib.microcodingserviceclient.model.ItemList;
import com.braririo.lib.microcodingserviceclient.model.ItemQuery;
import com.braririo.lib.microcodingserviceclient.model.ItemUpload;
import com.braririo.lib.microcodingserviceclient.model.SubjectList;
import com.braririo.lib.microcodingserviceclient.model.SubjectQuery;
import com.braririo.lib.microcodingserviceclient.model.UserRequest;
import com.braririo.lib.microcodingserviceclient.model.UserResponse;
import com.braririo.lib.microcodingserviceclient.util.AuthHelper;
import com.braririo.lib.microcodingserviceclient.util.FormParams;

import io.reactivex.Observable;

import java.io.File;

public class MicroCodingService extends ApiClient<MicroCodingApi> {

    protected MicroCodingService(Class<MicroCodingApi> apiInterface, ApiConfig mClient) {
        super(apiInterface, mClient);
    }

    /**
     * The token check throws IllegalArgumentException synchronously from this method, before any
     * Observable exists, so callers must catch it rather than expect it in onError; the same holds
     * for every method below.
     */
    public Observable<UserResponse> getUser(String token, UserRequest userInfo) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }

        return service.getUser(AuthHelper.toAuthorization(token));
    }

    /**
     * Argument order must match the interface: avatar part, then the name field (taken from
     * getNickName), gender and birthday.
     */
    public Observable<UserResponse> createUser(String token, UserRequest userInfo) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }

        return service.createUser(AuthHelper.toAuthorization(token),
                FormParams.avatarPart(userInfo.getAvatar()),
                FormParams.textBody(userInfo.getNickName()),
                FormParams.textBody(userInfo.getGender()),
                FormParams.textBody(userInfo.getBirthday()));
    }

    /**
     * Builds exactly the same form as createUser; only the HTTP method differs.
     */
    public Observable<UserResponse> updateUser(String token, UserRequest userInfo) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }

        return service.updateUser(AuthHelper.toAuthorization(token),
                FormParams.avatarPart(userInfo.getAvatar()),
                FormParams.textBody(userInfo.getNickName()),
                FormParams.textBody(userInfo.getGender()),
                FormParams.textBody(userInfo.getBirthday()));
    }

    public Observable<ItemList> getUserItems(String token, ItemQuery query, String userId) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }
        // ItemQuery supplies limit and page as Strings, which are parsed here: "20" becomes 20,
        // while null or a non-numeric value such as "ten" throws NumberFormatException before any
        // request is built.
        return service.getUserItems(AuthHelper.toAuthorization(token), userId, query.getType(),
                Integer.valueOf(query.getLimit()), Integer.valueOf(query.getPage()));
    }

    public Observable<DeleteResult> deleteItem(String token, String microCodingId) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }
        return service.deleteItem(AuthHelper.toAuthorization(token), microCodingId);
    }

    /**
     * The parameter order differs from the interface: containOtherMicroCoding comes second here
     * but is passed last, after microCodingId, so callers must not match arguments by position
     * across the two.
     */
    public Observable<ItemDetail> getItem(String token, String containOtherMicroCoding, String microCodingId) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }
        return service.getItem(AuthHelper.toAuthorization(token), microCodingId, containOtherMicroCoding);
    }

    public Observable<ItemList> getItems(String token, ItemQuery itemQuery) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }
        // limit and page are passed through as Strings without parsing, unlike getUserItems, which
        // converts them to Integer.
        return service.getItems(AuthHelper.toAuthorization(token), itemQuery.getSubjectId(), itemQuery.getSort(),
                itemQuery.getLimit(), itemQuery.getPage());
    }

    public Observable<SubjectList> getSubjects(String token, SubjectQuery subjectQuery) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }

        return service.getSubjects(AuthHelper.toAuthorization(token), Integer.valueOf(subjectQuery.getLimit()),
                Integer.valueOf(subjectQuery.getPage()));
    }

    /**
     * packageWithFile selects the interface method. true adds a part built by FormParams.iconPart
     * from item.getIconFile ahead of the text fields, while false sends only the text icon value.
     * In both cases file goes through FormParams.filePart with "codePackage". The userId argument
     * fills the URL path while item.getUserId is sent separately as a form field, and the text
     * parts follow the interface's parameter order.
     */
    public Observable<ItemUploadResult> createItem(String token, String userId, ItemUpload item, boolean packageWithFile, File file) {
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Access token cannot be empty");
        }

        if (packageWithFile) {
            return service.createItemWithFile(
                    AuthHelper.toAuthorization(token),
                    userId,
                    FormParams.iconPart(item.getIconFile()),
                    FormParams.textBody(item.getIcon()),
                    FormParams.textBody(item.getUserId()),
                    FormParams.filePart("codePackage", file),
                    FormParams.textBody(item.getUseIn()),
                    FormParams.textBody(item.getEditor()),
                    FormParams.textBody(item.getTitle()),
                    FormParams.textBody(item.getVersion()),
                    FormParams.textBody(item.getDesc()),
                    FormParams.textBody(item.getType()),
                    FormParams.textBody(item.getSubjectId()));
        } else {
            return service.createItem(
                    AuthHelper.toAuthorization(token),
                    userId,
                    FormParams.textBody(item.getIcon()),
                    FormParams.textBody(item.getUserId()),
                    FormParams.filePart("codePackage", file),
                    FormParams.textBody(item.getUseIn()),
                    FormParams.textBody(item.getEditor()),
                    FormParams.textBody(item.getTitle()),
                    FormParams.textBody(item.getVersion()),
                    FormParams.textBody(item.getDesc()),
                    FormParams.textBody(item.getType()),
                    FormParams.textBody(item.getSubjectId()));
        }
    }

    /**
     * Builder's create returns Object. This override routes through createService, which returns
     * the concrete type, so a subclass can override createService to construct a
     * MicroCodingService subclass.
     */
    public static class Factory extends Builder {
        @Override
        protected Object create(ApiConfig client) {
            return createService(client);
        }

        protected MicroCodingService createService(ApiConfig client) {
            return new MicroCodingService(MicroCodingApi.class, client);
        }
    }
}
