package com.callanex.manage;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit endpoints. Paths are relative to the base URL of the Retrofit instance, and every call
 * sends the customer key as the "customer" query parameter.
 */
public interface ClientApi
{
    /**
     * Returns ApiRegisterResponse rather than ApiResponse, like setFCM.
     */
    @GET("whatchdog/DB_SetReviewedAddCredits.php")
    public Call<ApiRegisterResponse> DB_SetReviewedAddCredits(@Query("customer") String hkey);

    @GET("whatchdog/DB_BuyCredits.php")
    public Call<ApiResponse> _buyCredits(@Query("customer") String hkey,
                                         @Query("buy") String n,
                                         @Query("oid") String service);

    @GET("whatchdog/DB_AddNumberj.php")
    public Call<ApiResponse> addNumber(@Query("customer") String hkey,
                                       @Query("name") String name,
                                       @Query("number") String number,
                                       @Query("dura") String duration,
                                       @Query("engine") String engine);

    @GET("whatchdog/DB_BillingReq.php")
    public Call<ApiResponse> billingFlowReq(@Query("customer") String hkey,
                                            @Query("sku") String sku,
                                            @Query("ver") String ver);

    /**
     * The data and sign values travel as URL query parameters, which Retrofit URL-encodes.
     */
    @GET("whatchdog/DB_BuyCreditss.php")
    public Call<ApiResponse> buyCreditsSign(@Query("customer") String hkey,
                                            @Query("buy") String n,
                                            @Query("oid") String service,
                                            @Query("data") String data,
                                            @Query("sign") String sign);

    @GET("whatchdog/DB_Delete.php")
    public Call<ApiResponse> deleteUser(@Query("customer") String hkey,
                                        @Query("number") String number,
                                        @Query("engine") String engine);

    @GET("whatchdog/DB_ExtendDurationj.php")
    public Call<ApiResponse> extendDuration(@Query("customer") String hkey,
                                            @Query("name") String name,
                                            @Query("number") String number,
                                            @Query("extend") String extend,
                                            @Query("engine") String engine);

    /**
     * Lives under a different path root than the whatchdog scripts.
     */
    @GET("yimg/gets.php")
    public Call<ImagesApiResponse> getImages(@Query("imgs") String imgs,
                                             @Query("engine") String engine);

    @GET("whatchdog/DB_GMS_Lastsj.php?")
    public Call<UsersApiResponse> getSubscriptions(@Query("customer") String hkey,
                                                   @Query("tz") String timezone);

    @GET("whatchdog/DB_GetUserActivityj.php")
    public Call<ActivitiesApiResponse> getUserActivity(@Query("customer") String hkey,
                                                       @Query("tz") String timezone,
                                                       @Query("number") String number,
                                                       @Query("date") String date,
                                                       @Query("engine") String engine);

    @GET("whatchdog/DB_PreOrder.php")
    public Call<ApiResponse> preOrder(@Query("customer") String hkey,
                                      @Query("sku") String sku,
                                      @Query("action") String action);

    @GET("whatchdog/DB_RegisterEmailj.php")
    public Call<ApiResponse> registerEMail(@Query("customer") String hkey,
                                           @Query("email") String email,
                                           @Query("challenge") String challenge,
                                           @Query("lang") String lang);

    /**
     * Only msg goes in the form-encoded body. The customer key and version stay in the query
     * string, and FormUrlEncoded needs at least one Field.
     */
    @POST("whatchdog/DB_SendHealth.php")
    @FormUrlEncoded
    public Call<ApiResponse> postHealth(@Query("customer") String hkey,
                                        @Query("ver") String version,
                                        @Field("msg") String health);

    @POST("whatchdog/DB_SendComments.php")
    @FormUrlEncoded
    public Call<ApiResponse> postComments(@Query("customer") String hkey,
                                          @Query("ver") String version,
                                          @Field("msg") String comments);

    @GET("whatchdog/DB_UpdateFCM_11.php?")
    public Call<ApiRegisterResponse> setFCM(@Query("customer") String hkey,
                                        @Query("fcm") String fcmToken,
                                        @Query("lang") String lang,
                                        @Query("ver") String ver,
                                        @Query("hw") String hw);
}
