// Stand-in for the Shopify buy SDK's BuyClient: reads the shop's catalogue and creates checkouts over HTTP.
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Collection;
import com.shopify.buy.model.Product;
import com.shopify.buy.utils.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks JSON to the shop at {base}/api/...: collections and products a page (of PAGE_SIZE) at a
 * time, an empty page past the end; checkouts are posted. Requests run on OkHttp's threads and the
 * callbacks on the main thread.
 */
public class BuyClient {

    public static final int PAGE_SIZE = 25;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpUrl mBase;
    private final String mApplicationName;
    private final OkHttpClient mHttp = new OkHttpClient();
    private final Handler mMainThread = new Handler(Looper.getMainLooper());

    BuyClient(String shopDomain, String applicationName) {
        String base = shopDomain.contains("://") ? shopDomain : "https://" + shopDomain;
        mBase = HttpUrl.get(base.endsWith("/") ? base : base + "/");
        mApplicationName = applicationName;
    }

    /** One page (from 1) of the shop's collections. */
    public void getCollections(int page, Callback<List<Collection>> callback) {
        HttpUrl url = page("api/collections", page).build();
        get(url, "collections", new TypeToken<List<Collection>>() {
        }.getType(), callback);
    }

    /** One page (from 1) of all the shop's products. */
    public void getProducts(int page, Callback<List<Product>> callback) {
        getProducts(page, null, null, null, callback);
    }

    /** One page (from 1) of products, only those of the collection when given, in the shop's order. */
    public void getProducts(int page, Long collectionId, Set<String> tags, String sortOrder,
                            Callback<List<Product>> callback) {
        HttpUrl.Builder url = page("api/products", page);
        // Only the collection narrows the request: tags and sortOrder are ignored in this stub,
        // whereas the SDK's client uses them to filter and order the products.
        if (collectionId != null) {
            url.addQueryParameter("collection_id", String.valueOf(collectionId));
        }
        get(url.build(), "products", new TypeToken<List<Product>>() {
        }.getType(), callback);
    }

    /** Sends the checkout; the answer is the shop's checkout, with its web URL. */
    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        JsonObject body = new JsonObject();
        body.add("checkout", JsonUtils.GSON.toJsonTree(checkout));
        Request request = request(mBase.resolve("api/checkouts"))
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        send(request, "checkout", Checkout.class, callback);
    }

    private HttpUrl.Builder page(String path, int page) {
        return mBase.resolve(path).newBuilder()
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("limit", String.valueOf(PAGE_SIZE));
    }

    private Request.Builder request(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (mApplicationName != null) {
            builder.header("User-Agent", mApplicationName);
        }
        return builder;
    }

    private <T> void get(HttpUrl url, String key, Type type, Callback<T> callback) {
        send(request(url).get().build(), key, type, callback);
    }

    /** Runs the request and hands the body's member named key, read as type, to the callback. */
    private <T> void send(Request request, final String key, final Type type, final Callback<T> callback) {
        mHttp.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, new BuyClientError(-1, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String body;
                try {
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    fail(callback, new BuyClientError(response.code(), null, e));
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    fail(callback, new BuyClientError(response.code(), body, null));
                    return;
                }
                final T result;
                try {
                    JsonObject json = JsonUtils.GSON.fromJson(body, JsonObject.class);
                    result = JsonUtils.GSON.fromJson(json.get(key), type);
                } catch (RuntimeException e) {
                    fail(callback, new BuyClientError(response.code(), body, e));
                    return;
                }
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(result);
                    }
                });
            }
        });
    }

    private static <T> void fail(final Callback<T> callback, final BuyClientError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(error);
            }
        });
    }
}
