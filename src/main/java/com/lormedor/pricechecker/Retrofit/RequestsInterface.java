/*
 * Retrofit GET endpoints that each take their URL at call time through @Url, so callers build the
 * path and query string. Each returns a Call whose body Gson maps to the named type.
 */
package com.lormedor.pricechecker.Retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RequestsInterface {

    @GET()
    Call<Result> getConnection(@Url String url);

    @GET
    Call<CloseSessionClass> closeConnection(@Url String url);


    @GET()
    Call<CompaniyResult> getCompanies(@Url String url);

    @GET()
    Call<BranchesResult> getBranches(@Url String url);

    @GET()
    Call<ITemPrice> getItemResult(@Url String url);


    @GET()
    Call<ImageResult> getImageResult(@Url String url);

    /**
     * Register and unregister share the RegisterationResult reply type.
     */
    @GET()
    Call<RegisterationResult> RegisterUser(@Url String url);

    @GET()
    Call<RegisterationResult> UnRegisterUser(@Url String url);



}
